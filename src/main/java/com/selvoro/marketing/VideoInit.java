/*
 * Initializes the ad network SDKs once per process and keeps the family-app flags that VideoAd
 * reads. The first getInstance() call creates the instance, and its constructor runs the SDK init
 * calls only when ads are enabled. Later calls only update the stored activity and the flags. For
 * family apps whose user AgeGate reports as a child, YuMe and AmazonActivity are left out.
 */
package com.selvoro.marketing;

import android.app.Activity;

import com.selvoro.settings.MyApplication;
import com.selvoro.util.AgeGate;

public class VideoInit {
    
    // constants
    private static final long  DELAY = 2000;
    
    // true, wenn als Family-App initialisiert
    public static boolean familyAppCategory = false;

    // Verzögerung (in Sekunden) bis zur ersten Video-Ad bei Family-Apps
    public static int familyAppDelay = 0;

    // class globals
    private static VideoInit videoInit = null;
    /**
     * Replaced by every getInstance() call. The init calls use the activity passed on the first
     * call.
     */
    private static Activity activity = null;
    
    /**
     * Constructor
     */
    private VideoInit() { 
        // If ads are off on the first call, the instance is still stored, so the networks are not
        // initialized later in the process.
        if (MyApplication.Ads) { 
            videoInit();
        }  
    }

    private static void videoInit() {
        videoInit(familyAppCategory);
    }
    
    private static void videoInit(boolean isFamilyApp) {
        
        boolean actViaAdX = true;
        // Family-App für Kinder: nur kindgerechte Netzwerke
        if (isFamilyApp) {
            // The age check applies only to family apps. Other apps initialize all networks.
            actViaAdX = !AgeGate.isForKids(activity);
        }
        
        if (actViaAdX) {
            // init YuMe
            YuMe.init(activity);
        }

        // init AdXInterstitial
        AdXInterstitial.init(activity);
        AdX1Interstitial.init(activity);
        AdX2Interstitial.init(activity);
        AdX3Interstitial.init(activity);

        AdMobInterstitial.init(activity);

        // init KaufcomAdActivity
        KaufcomAdActivity.init(activity);

        if (actViaAdX) {
            AmazonActivity.init(activity);
        }
    }
    
    public static VideoInit getInstance(Activity act) {
        return getInstance(act, false);
    }
    
    /**
     * The flags are set before the instance is created, so the first init already sees
     * familyAppCategory. VideoAd.onCreate() consumes familyAppDelay once by resetting it to 0.
     */
    public static VideoInit getInstance(Activity act, boolean isFamilyHead) {
        // delays the family ads:
        if (isFamilyHead) {
            familyAppDelay = 30;
            familyAppCategory = true;
        }
        activity = act;
        if (videoInit == null) {
            videoInit = new VideoInit();
        }
        
        return videoInit;
    }
    

    private static void logMessage(String msg) {
        logMessage("VideoInit", msg);
    }
    /**
     * Multi-line messages get a "+" after the label on each printed line.
     */
    private static void logMessage(String label, String msg) {
        if (msg.indexOf("\n") > -1) {
            String[] myStrings = msg.split("\n");
            for (int i = 0; i < myStrings.length; i++) {
                System.out.println("[" + label + "+] " + myStrings[i]);
            }
        } else {
            System.out.println("[" + label + "] " + msg);
        }
    }

}
