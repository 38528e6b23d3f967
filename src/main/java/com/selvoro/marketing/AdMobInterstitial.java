/*
 * Full-screen activity that shows a preloaded interstitial from one static InterstitialAd shared
 * by every instance of the class, then hands control to VideoAd.checkout. onCreate creates the ad
 * through init if needed. It then shows the ad when one is loaded, or checks out at once,
 * registers a listener and requests the next ad. Every exit goes through nextActivity, reached
 * from the ad closing, a 5000 ms timer armed in onStart and cancelled in onStop, or a back press
 * after the lock period. The checkout flag lets only the first of these act.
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

public class AdMobInterstitial extends Activity {
	
	/**
	 * Milliseconds from onStart until the activity leaves on its own, unless onStop cancels the
	 * timer first.
	 */
	private static final long TIMEOUT = 5000;
	/**
	 * Milliseconds after show() during which back presses are ignored.
	 */
	private static final long TIME_BACK_BUTTON_LOCKED = 5000;
	
	private static final boolean TEST = false;
	private static final boolean PRECACHE = true;
	
	/**
	 * Static, so a loaded ad outlives the activity; each onCreate replaces its listener, so ad
	 * callbacks reach the most recently created instance.
	 */
	static InterstitialAd interstitialAd;
	/**
	 * Set by the first nextActivity call so later close, timeout or back events do not check out a
	 * second time.
	 */
	private boolean checkout = false;
	private boolean videoPlayed = false;
	
	/**
	 * Created with the activity on the main thread, so timer callbacks posted here run
	 * nextActivity on the UI thread.
	 */
	private final Handler handler = new Handler();
        private Timer timer;
        
        /**
         * Stays zero until an ad is shown; onBackPressed treats zero as no ad shown.
         */
        private long videoStarted;

        @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoad);
		VideoAd.setLoadingImage(this);
                
                if (interstitialAd == null) {
                    init(this);
                }
		
		// Clears any earlier timer before deciding; onStart arms a fresh one after onCreate.
		stopTimeout();		
		
		// Check if an advertising is available.
		logMessage("cachedVideoPlay1");
		// When no ad is ready or the activity is already finishing, it checks out immediately with
		// videoPlayed still false.
		if (interstitialAd.isLoaded() && !isFinishing()) {
			logMessage("cachedVideoPlay2");
			logMessage("show");
			interstitialAd.show();
			videoPlayed = true;
			videoStarted = System.currentTimeMillis();
		} else {
			nextActivity();
		}
		
                // Register AdListener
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
				logMessage("errorCode: " + errorCode);
			}
			
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				nextActivity();
			}
		});
                
		// Starts loading the next ad so a later instance can find one ready.
		if (PRECACHE) {
			adRequest(this);
		}
		
		getWindow().
		        addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
        
	@Override
	protected void onStart() {
		super.onStart();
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
         * Creates the shared ad once with the configured unit id and starts its first load; later
         * calls do nothing.
         */
        static void init(Activity activity) {
                
                if (interstitialAd == null) {
			interstitialAd = new InterstitialAd(activity);
			interstitialAd.setAdUnitId(AdCode.ADMOB_INTERSTITIAL);
                        logMessage("AdV", "ADMOB_INTERSTITIAL");
			if (PRECACHE) {
				adRequest(activity);
			}
		}
	}
	
	private static void adRequest(Activity activity) {
		logMessage("adRequest");
		AdRequest.Builder builder = new AdRequest.Builder();
		logMessage("familyAppCategory: " + VideoInit.familyAppCategory);
                logMessage("isForKids: " + AgeGate.isForKids(activity));
		// Child-directed tagging and the family extra are added only when both the app-wide family
		// flag and the age gate hold.
		if (VideoInit.familyAppCategory && AgeGate.isForKids(activity)) {
			Bundle extras = new Bundle();
			extras.putBoolean("is_designed_for_families", true);
	        
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			builder.tagForChildDirectedTreatment(true);
		}
		interstitialAd.loadAd(builder.build());
		logMessage("loadAd");
	}
	
	private void startTimeout() {
		// Each call builds a new Timer and does not cancel an older one; onStop and nextActivity
		// do that through stopTimeout.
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
	 * Cancels the timeout, then on the first call only requests a fresh ad, sets checkout and
	 * passes whether an ad was shown.
	 */
	private void nextActivity() {
            // Next Activity
            stopTimeout();
            if (!checkout) {
                adRequest(this);
                checkout = true;
                VideoAd.checkout(this, videoPlayed);
            }
	}
	
	@Override
	public void onBackPressed()
	{
		// With no ad shown, or within the lock, back does nothing: an ad shown at t ignores a
		// press at t+3000 ms and checks out on one at t+6000 ms. super is not called, so back
		// alone does not finish the activity.
		if (videoStarted > 0) {
			if (System.currentTimeMillis() > videoStarted + TIME_BACK_BUTTON_LOCKED) {
				nextActivity();
			}
		}
	}
	
	private static void logMessage(String message) {
		logMessage("AdMob", message);
	}
	
	/**
	 * Multi-line messages print one line each with a plus after the tag, so "a\nb" under AdMob
	 * prints [AdMob+] a and [AdMob+] b.
	 */
	private static void logMessage(String caller, String message) {
		if (message.indexOf("\n") > -1) {
			String val[] = message.split("\n");
			for (int i = 0; i < val.length; i++) {
				System.out.println("[" + caller + "+] " + val[i]);
			}
		} else {
			System.out.println("[" + caller + "] " + message);
		}
	}
	
}
