package com.selvoro.inapp.imagefaker;

import android.app.Activity;

/**
 * An add-on of the game hub whose code the first commit does not hold: an activity declared in the
 * manifest with its own label, nothing more.
 */
public class StartActivity extends Activity {
}
