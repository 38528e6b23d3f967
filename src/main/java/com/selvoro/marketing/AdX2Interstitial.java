/*
 * Interstitial activity with its own static InterstitialAd and a fixed ad unit id, showing a
 * preloaded ad before handing over to VideoAd.checkout. onCreate creates the ad through init when
 * needed, shows it if loaded or leaves at once, then sets a listener and starts loading the next
 * ad. Ad close, a 5000 ms timer armed in onStart and cancelled in onStop, and a late back press
 * all lead to nextActivity. There the checkout flag lets only the first call act.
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
import com.selvoro.util.AgeGate;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a cached interstitial ad when the activity starts and moves on as soon as the ad is
 * dismissed or the timeout expires.
 */
public class AdX2Interstitial extends Activity {

    /**
     * Milliseconds the activity waits after onStart before checking out by itself.
     */
    private static final long TIMEOUT = 5000;
    /**
     * Milliseconds after show() before the back key is honoured.
     */
    private static final long TIME_BACK_BUTTON_LOCKED = 5000;

    private static final boolean TEST = false;
    private static final boolean PRECACHE = true;
    
    /**
     * Static and held by this class alone, so an ad loaded by one instance can be shown by the
     * next.
     */
    static InterstitialAd interstitialAd;
    /**
     * Becomes true on the first nextActivity call, so VideoAd.checkout runs once per instance.
     */
    private boolean checkout = false;
    private boolean videoPlayed = false;

    /**
     * Bound to the main thread so the Timer thread can hand nextActivity back to the UI thread.
     */
    private final Handler handler = new Handler();
    private Timer timer;

    /**
     * Zero until an ad is shown; onBackPressed ignores the key while it is zero.
     */
    private long videoStarted;


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoad);

        VideoAd.setLoadingImage(this);
        
        logMessage("onCreate");
        if (interstitialAd == null) {
            init(this);
        }

        // Drops any timer left from before; onStart arms the timeout after creation.
        stopTimeout();
        // Check if an advertising is available.
        logMessage("cachedVideoPlay1");
        // A finishing activity or an unloaded ad skips showing and checks out immediately,
        // reporting no video played.
        if (interstitialAd.isLoaded() && !isFinishing()) {
            logMessage("cachedVideoPlay2");
            interstitialAd.show();
            videoPlayed = true;
            videoStarted = System.currentTimeMillis();
        } else {
            nextActivity();
        }

        // Register AdListener to receive notification for ad events.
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

            // Move on once the ad is dismissed.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                nextActivity();
            }
        });

        // Loads the next ad on each creation, so a following instance can show it.
        adRequest(this);

        // Keep screen on
        getWindow().
                addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Volume Control Stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (interstitialAd != null) {
            startTimeout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (interstitialAd != null) {
            stopTimeout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Creates the shared ad once, then requests a load whenever the ad is not loaded at the time
     * of the call.
     */
    static void init(Activity activity) {
        logMessage("init");
        logMessage("AdV", "ADX2_INTERSTITIAL");
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId("ca-mb-app-pub-0000000000000000/0000000002");
        }

        // Preload an ad if none is ready yet.
        if (!interstitialAd.isLoaded()) {
            adRequest(activity);
        }

    }
    
    private static void adRequest(Activity activity) {
        logMessage("adRequest");

        AdRequest.Builder builder = new AdRequest.Builder();
        
        // The family extra and child-directed tag are applied only if the family flag is set and
        // the age gate reports a child.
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
        // Builds a fresh Timer each time; onStop cancels it before the activity can start again.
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
     * Cancels the timeout; only the first call requests a new ad and hands off to VideoAd.checkout
     * with whether an ad played.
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
        // No ad shown, or a press within 5000 ms of show(), leaves back inert: shown at t, a press
        // at t+2000 ms is ignored and one at t+7000 ms checks out. super is not called, so back
        // alone does not finish the activity.
        if (videoStarted > 0) {
            if (System.currentTimeMillis() > videoStarted + TIME_BACK_BUTTON_LOCKED) {
                nextActivity();
            }
        }
    }

    private static void logMessage(String message) {
        logMessage("AdX2I", message);
    }

    /**
     * Each line of a multi-line message is printed separately with a plus after the tag, so "a\nb"
     * under AdX2I prints [AdX2I+] a and [AdX2I+] b.
     */
    private static void logMessage(String title, String message) {
        if (message.indexOf("\n") > -1) {
            String val[] = message.split("\n");
            for (int i = 0; i < val.length; i++) {
                System.out.println("[" + title + "+] " + val[i]);
            }
        } else {
            System.out.println("[" + title + "] " + message);
        }
    }
}
