/*
 * Plays one Vungle video as a link of the VideoAd provider chain. onResume() shows an ad when one
 * is available and otherwise moves on. A 5 s timer started in onStart() moves on if no video
 * starts. The SDK's start and end events set the played flag and move on. nextActivity() passes
 * that flag to VideoAd.checkout() once, whichever of these triggers comes first.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

import com.selvoro.settings.AdCode;
import com.selvoro.settings.User;
import com.vungle.sdk.VunglePub;

import java.util.Timer;
import java.util.TimerTask;

public class Vungle extends Activity implements VunglePub.EventListener {

	/**
	 * Time allowed for a video to start. The timer is cancelled in onAdStart and onStop.
	 */
	private static final long TIMEOUT = 5000; // Server Timeout 5 Sekunden
	private static final long TIME_BACK_BUTTON_LOCKED = 5000; // Lock Back-Button 5 Sekunden

	/**
	 * Set when the video starts, not when it ends, so checkout() counts a started video as played.
	 */
	private boolean videoPlayed = false;

	/**
	 * Stays 0 until the video starts, which keeps Back disabled until then.
	 */
	private long videoStarted;

	private Timer timer;

	private final Handler handler = new Handler();

	/**
	 * Makes nextActivity() act only once, even when the end event, the timeout and Back all fire.
	 */
	private boolean checkout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoad);

		VunglePub.setEventListener(this);
		VunglePub.setAutoRotation(true);
		// Keeps the screen on during playback and routes the volume keys to the music stream.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Started here and stopped in onStop(), so leaving the activity cancels the pending
		// fallback.
		startTimeout();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Notify Vungle of the onResume.
		VunglePub.onResume();

		// Show a Vungle video ad if the flag is false
		if (!videoPlayed) {
			// After an ad returns, videoPlayed is already true, so a later resume does not show
			// another ad.
			if (VunglePub.isVideoAvailable()) {
				VunglePub.displayAdvert();
			} else {
				nextActivity();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Notify Vungle of the onPause.
		VunglePub.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopTimeout();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Initializes the Vungle SDK with the app's key, the user's age and a gender code: 0 for male,
	 * 1 otherwise.
	 */
	static void init(Activity activity) {
		
		int gender = User.isMale() ? 0 : 1;
		VunglePub.init(activity
				, AdCode.VUNGLE
				, User.AGE, gender);

	}

	  /** Method allowing to handle event "VUNGLE Video Start" */
	  public void onVungleAdStart() {

			// The timeout is cancelled once playback starts, so a long video is not cut off.
			videoPlayed = true;
			stopTimeout();

			videoStarted = System.currentTimeMillis();
	  }

	  /** Method allowing to handle event "VUNGLE Video End" */
	  public void onVungleAdEnd() {
		  // Moves on with videoPlayed still true from the start event.
		  nextActivity();
	  }

	  public void onVungleView(double watchedMillis, double totalMillis) {
	  }

	/**
	 * The timer thread posts through handler, so nextActivity() runs on the UI thread.
	 */
	private void startTimeout() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						nextActivity();
					}
				});
			}
		}, TIMEOUT);

	}

	private void stopTimeout() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Cancels the timer first, then lets only the first call through to VideoAd.checkout().
	 */
	private void nextActivity() {
		stopTimeout();
		
		if (checkout) {
			return;
		} else {
			checkout = true;
			VideoAd.checkout(this, videoPlayed);
		}
	}

	// Zurück erst TIME_BACK_BUTTON_LOCKED nach Videostart erlaubt
	@Override
	public void onBackPressed() {
		// For example, with the video started at time t, Back at t + 3 s is ignored and Back at t
		// + 6 s moves on. Before any start, Back does nothing.
		if (videoStarted > 0 && System.currentTimeMillis() > (videoStarted + TIME_BACK_BUTTON_LOCKED)) {
			nextActivity();
		}
	}

}
