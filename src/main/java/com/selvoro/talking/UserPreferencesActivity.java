/*
 * Fills the screen from the preferences XML. The values go into the default shared preferences,
 * where Voice and Vibration read them in readPreferences.
 */
package com.selvoro.talking;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.selvoro.talking.baum.TalkingJoeOstrich.R;

/**
 * The user's settings: voice sensitivity, listen time and vibration.
 */
public class UserPreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
