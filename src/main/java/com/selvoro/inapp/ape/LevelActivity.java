package com.selvoro.inapp.ape;

import android.app.Activity;

/**
 * An add-on of the game hub whose code is not part of this app: an activity declared in the
 * manifest with its own label, nothing more.
 */
public class LevelActivity extends Activity {
}
