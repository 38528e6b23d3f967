package com.selvoro.inapp.duelreaction;

import android.app.Activity;

/**
 * An add-on of the game hub whose code is not part of this app: an activity declared in the
 * manifest with its own label, nothing more.
 */
public class CategoryActivity extends Activity {
}
