/*
 * Displays an AdMob interstitial that was loaded ahead of time as soon as this activity opens, and
 * hands off straight away through nextActivity if nothing is ready. One static ad object serves
 * every instance: init creates it on first use, and each hand-off requests the next ad. A
 * five-second timer started in onStart, the ad being closed and a back press after the lock all
 * end in nextActivity, which runs the hand-off a single time per instance.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selvoro.settings.AdCode;
import com.selvoro.util.AgeGate;

import java.util.Timer;
import java.util.TimerTask;

public class AdXInterstitial extends Activity {

	private static final boolean TEST = false, PRECACHE = true;

	private static final long TIME_BACK_BUTTON_LOCKED = 5000;

	private static final long TIMEOUT = 5000;
	private Timer timer;

	private final Handler handler = new Handler();

	/**
	 * One ad object for all instances; built by init and refilled after each hand-off.
	 */
	static InterstitialAd interstitialAd;

	private boolean videoPlayed = false;

	/**
	 * Guards the hand-off so that whichever of timer, ad close or back press comes first wins and
	 * the rest do nothing.
	 */
	private boolean checkout = false;

	/**
	 * Zero means no ad was shown, and onBackPressed then ignores back.
	 */
	private long videoStarted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoad);
		VideoAd.setLoadingImage(this);
		logMessage("onCreate");
		if (interstitialAd == null)
			AdXInterstitial.init(this);
		stopTimeout();
		if (PRECACHE) {
			logMessage("cachedVideoPlay1");
			if (interstitialAd.isLoaded() && !isFinishing()) {
				logMessage("cachedVideoPlay2");
				interstitialAd.show();
				videoPlayed = true;
				videoStarted = System.currentTimeMillis();
			} else {
				nextActivity();
			}

			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					logMessage("onAdLoaded");
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					logMessage("onAdFailedToLoad");
				}

				@Override
				public void onAdClosed() {
					super.onAdClosed();
					nextActivity();
				}
			});
		}
		adRequest(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new five-second timer is armed on every start and cancelled in onStop, so a stopped
		// activity is not handed off.
		if (interstitialAd != null) {
			startTimeout();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (interstitialAd != null) {
			stopTimeout();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The ad unit comes from AdCode.ADX_INTERSTITIAL; the object is built only once, and a load
	 * starts only if no ad is ready.
	 */
	static void init(Activity activity) {
		logMessage("init");
		logMessage("AdV", "ADX_INTERSTITIAL");
		if (interstitialAd == null) {
			interstitialAd = new InterstitialAd(activity);
			interstitialAd
					.setAdUnitId(AdCode.ADX_INTERSTITIAL);
		}
		if (!interstitialAd.isLoaded())
			adRequest(activity);
	}

	private static void adRequest(Activity activity) {
		logMessage("adRequest");
		AdRequest.Builder requestBuilder = new AdRequest.Builder();
		// Family and child-directed flags go on the request only when both
		// VideoInit.familyAppCategory and the age gate say so.
		if (VideoInit.familyAppCategory && AgeGate.isForKids(activity)) {
			Bundle extras = new Bundle();
			extras.putBoolean("is_designed_for_families", true);
			requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			requestBuilder.tagForChildDirectedTreatment(true);
		}
		interstitialAd.loadAd(requestBuilder.build());
		logMessage("loadAd");
	}

	private void startTimeout() {
		if (PRECACHE) {
			timer = new Timer();
			// The task runs off the main thread, so nextActivity is posted through handler back to
			// the activity's thread; a timer armed at t fires at t+5000 unless stopped.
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
	}

	private void stopTimeout() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void nextActivity() {
		stopTimeout();
		if (!checkout) {
			AdXInterstitial.adRequest(this);
			checkout = true;
			VideoAd.checkout(this, videoPlayed);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is locked until an ad has been playing for over five seconds: pressed at start+2000
		// nothing happens, at start+7000 it hands off.
		if ((videoStarted > 0)
				&& (System.currentTimeMillis() > videoStarted
						+ TIME_BACK_BUTTON_LOCKED))
			nextActivity();
	}

	private static void logMessage(String message) {
		AdXInterstitial.logMessage("AdXI", message);
	}

	private static void logMessage(String tag, String message) {
		// A message containing line breaks is printed one line per call with '+' on the tag, so
		// 'a\nb' gives '[AdXI+] a' and '[AdXI+] b'.
		if (message.indexOf("\n") > -1) {
			String[] lines = message.split("\n");
			for (int i = 0; i < lines.length; i++) {
				System.out.println("[" + tag + "+] " + lines[i]);
			}
			return;
		}
		System.out.println("[" + tag + "] " + message);
	}

}
