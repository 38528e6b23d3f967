/*
 * enabled stays true until readPreferences is called, so call it again after the settings change.
 * vibrate skips ids the user did not start, and stop cancels a vibration in progress.
 */
package com.selvoro.talking;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;

/**
 * A short vibration for each animation the user starts, unless the preference Vibration is off.
 */
public class Vibration {

	private static final int DURATION = 50; // ms

	private Activity activity;
	private Vibrator vibrator;
	private boolean enabled = true;

	public Vibration(Activity activity) {
		this.activity = activity;
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void readPreferences() {
		// A missing key counts as on.
		enabled = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("Vibration", true);
	}

	public void vibrate(int id) {
		// Wait, listen, talk and random idle animations are not started by the user.
		if (enabled && !Animations.isWaitAnimation(id) && !Animations.isListenAnimation(id)
				&& !Animations.isTalkAnimation(id) && !Animations.contains(Animations.ANIMATION_RANDOM, id)) {
			// A 50 ms pulse.
			vibrator.vibrate(DURATION);
		}
	}

	public void stop() {
		// Cancels any vibration still running.
		vibrator.cancel();
	}
}
