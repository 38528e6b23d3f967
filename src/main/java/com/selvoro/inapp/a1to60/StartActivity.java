package com.selvoro.inapp.a1to60;

import android.app.Activity;

/**
 * An add-on of the game hub whose code is not part of this app: an activity declared in the
 * manifest with its own label, nothing more.
 */
public class StartActivity extends Activity {
}
