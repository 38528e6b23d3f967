/*
 * Shows a loading screen and asks the ad server which video ad providers to try, then launches
 * them one after another as separate activities. The chain runs only when ads are enabled, a
 * supported network is connected and the static lock time timeLocked has passed. Otherwise it goes
 * straight to the target activity named in the launching intent. The server's comma-separated
 * answer fills the static providerPool, and the static index provider walks it through checkout().
 * Provider activities such as Vungle call the public checkout() again, passing whether a video was
 * played. A played video sends a tracking request and opens the target, while an exhausted pool
 * opens VideoAdDefault. Static fields carry the state between these activities.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selvoro.settings.AdCode;
import com.selvoro.settings.MyApplication;
import com.selvoro.util.AgeGate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

/**
 * Main class for the video ad chain
 *
 */
public class VideoAd extends Activity {

    // globale Konstanten
    private static final boolean TEST = false;
    /**
     * Posted to by DownloadFileAsync. Its body is the comma-separated provider list, optionally
     * with the ",timelocked:" marker.
     */
    public static final String   VIDEO_URL = "https://ads.example/android/ad/videoad/videoad.pl";
    /**
     * Posted to by Tracking after a played video. The answer body is read as the new lock time in
     * seconds.
     */
    public static final String   TRACKING_URL = "https://ads.example/android/ad/videoad/adnw.pl";
    /**
     * Milliseconds the startTimeout() timer waits for the provider list before it gives up on the
     * server.
     */
    private static final long  TIMEOUT = 5000;          // Server Timeout 5 Sekunden
    /**
     * onBackPressed() ignores Back until this many milliseconds after onCreate() stored time.
     */
    private static final long  TIME_BACK_BUTTON_LOCKED = 5000;  // Lock Back-Button 5 Sekunden
    /**
     * Sent as the "version" field in both the provider request and the tracking request.
     */
    private static final int     VERSION = 7;           // videoad-Version, nicht mit App-Version verwechseln!
    /**
     * Seconds, turned into milliseconds by setTimeLocked(). 30 gives a lock 30 000 ms from now.
     */
    private static final long  defaultTimeLocked = 30;

    /**
     * Class name of the activity to open when the chain ends. The value "*TERMINATE*", in any
     * case, or a missing extra means nothing is opened.
     */
    public static final String EXTRA_ACTIVITY_TARGET = "ExtraActivityTarget";
    /**
     * Sent to the server as show_type. An empty string is used when the extra is missing.
     */
    public static final String EXTRA_TYPE = "ExtraType";
    public static final String EXTRA_TOP_BUTTONS = "ExtraTopButtons";   // Modifier; setzt topButtonsOverride (default: false)
    public static final String EXTRA_TIME_OVERRIDE = "time_override";   // Modifier; Sperrzeit in Millisekunden

    
    /**
     * Zeitpunkt (in Millisekunden), bis zu dem keine Video-Ads gezeigt werden
     */
    private static long  timeLocked = 0;    

    // lokal verfügbare Provider-Activities
    private static final String[] VIDEOAD_PROVIDER_LOCAL = {
        AdXInterstitial.class.getName(),
        YuMe.class.getName(),
        AdMobInterstitial.class.getName(),
        AdColony.class.getName(),
        Kaufcom.class.getName(),
        VideoAdEmpty.class.getName(),
        KaufcomAdActivity.class.getName(), 
        AmazonActivity.class.getName(), 
        FlurryInterstitial.class.getName(),
        AdX1Interstitial.class.getName(), 
        AdX2Interstitial.class.getName(), 
        AdX3Interstitial.class.getName() 
    };  

    /**
     * Fallback order used instead of VIDEOAD_PROVIDER_SORT when the server answer is empty and
     * AgeGate reports a child user.
     */
    private static final String[] VIDEOAD_PROVIDER_KIDS = {
        AdXInterstitial.class.getName(), 
        AdX1Interstitial.class.getName(), 
        AdX2Interstitial.class.getName(), 
        AdX3Interstitial.class.getName(), 
        AdMobInterstitial.class.getName(), 
        Kaufcom.class.getName(), 
        VideoAdEmpty.class.getName(), 
        KaufcomAdActivity.class.getName()
    };

    /**
     *  Standard-Reihenfolge der Provider, falls der Server keine Liste liefert
     */
    private final static String  VIDEOAD_PROVIDER_SORT = 
            YuMe.class.getName() + "," + 
            AdXInterstitial.class.getName() + "," + 
            AdX1Interstitial.class.getName() + "," + 
            AdX2Interstitial.class.getName() + "," + 
            AdX3Interstitial.class.getName() + "," +
            AdMobInterstitial.class.getName() + "," + 
            AdColony.class.getName() + "," + 
            AmazonActivity.class.getName() + "," + 
            FlurryInterstitial.class.getName() + "," + 
            KaufcomAdActivity.class.getName() + "," + 
            Kaufcom.class.getName();

    /**
     * Created on the thread that builds the activity, so runnables posted from the timer thread
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null only while a server request is being timed. stopTimeout() cancels it and sets it
     * back to null.
     */
    private Timer timer;    
    private DownloadFileAsync downloadFileAsync;    
    /**
     * Set when the timeout fires, so a server answer that still reaches setData() afterwards is
     * ignored.
     */
    private boolean stopped = false;  
    
    /**
     * Static so that checkout() calls coming from the provider activities see the same list. It
     * keeps the server's order, duplicates included.
     */
    private static ArrayList<String> providerPool = new ArrayList<String>();    // Provider-Klassennamen, in setData() befüllt
    /**
     * Static because targetActivity() runs after this activity may be finished. Its extras travel
     * on to the target activity.
     */
    private static Intent         intent;   // Intent, der die Ziel-Activity für targetActivity() enthält
    private static long           time = 0; // Startzeitpunkt, für die Sperre des Zurück-Buttons
    private static Boolean        topButtonsOverride = false; // default: false, wechselt auf true, sobald EXTRA_TOP_BUTTONS in Intent enthalten ist
    /**
     * Reset to 0 in onCreate(). getNextProvider() moves it past every entry it checks, so each
     * pool entry is tried at most once per chain.
     */
    private static int            provider; // Index des Providers, führt ProviderPool durch
    /**
     * Read from a fresh WebView in onCreate() and sent as the User-Agent header by both background
     * requests. Tracking, a static class, reads it too.
     */
    private static String         userAgent;// Browser User Agent String
    private static int            loadingImageId; // Referenzzeiger auf/für zufällig präsentiertes Image
    /**
     * Time in milliseconds of the last random image pick. 0 means no image has been picked yet.
     */
    private static long           loadingImageTimestamp = 0;
    
    /**
     * Marker looked for in the server answer. The digits after it are the lock time in seconds.
     */
    final private String keyTimeLocked = ",timelocked:";
    
    private static long globalTimeout = 30;
    
    /**
     * Stores the launch data, applies any lock from the intent extra or the family delay, then
     * either starts the chain or forwards to the target. The lock must be set before the check,
     * because the check compares against it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Initialize Timestamp
        time = System.currentTimeMillis();
        // Stored before the checks so targetActivity() in the else branch can read the target
        // extra.
        intent = getIntent();
        
        // Any value of the extra, even an empty one, turns the override on. From then on
        // setTimeLocked() uses a fixed 10 s.
        topButtonsOverride = 
                (intent.getStringExtra(EXTRA_TOP_BUTTONS) != null)
                ? true
                : false;
        // DELAY EXTRA: Bundle Value in Millisekunden
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getLong returns -10 when the key is missing or not a long, so only a real
            // long value counts. A value of 60000 gives a lock of now + 59 999 ms, and the check
            // below then sends this start straight to the target. A value of 0 puts the lock 1 ms
            // in the past, so ads are allowed.
            if (extras.getLong(EXTRA_TIME_OVERRIDE, -10) > -10) {
                timeLocked = System.currentTimeMillis() + extras.getLong(EXTRA_TIME_OVERRIDE, 30000) - 1;
            }
        }
        
        // Verzögerung für Family-Apps (in Sekunden)
        if (VideoInit.familyAppDelay > 0) {
            // VideoInit.getInstance(act, true) sets familyAppDelay to 30, which gives a lock of 30
            // 000 ms here. The delay is used once, because it is reset to 0 right after.
            timeLocked = System.currentTimeMillis() + (VideoInit.familyAppDelay * 1000);
            VideoInit.familyAppDelay = 0;
        }
        
        // alle Checks am Anfang
        if (MyApplication.Ads 
                && isNetworkAvailable() 
                && isNetworkSupported() 
                && (System.currentTimeMillis() > timeLocked)
        ) {
            
            // The layout must be set before setLoadingImage(), which looks up views inside it.
            setContentView(R.layout.videoad);
            
            // Loading-Image aus dem "loading"-Folder in "assets"
            setLoadingImage(this);
            
            // Only the first call in the process creates VideoInit and initializes the networks.
            // Later calls just store this activity.
            VideoInit.getInstance(this);    // Aktivierung der Werbenetzwerke
            
            // Every new chain starts at the first pool entry.
            provider = 0; // Start beim ersten Provider
            // Must be set before connect(), because the background request reads it as its
            // User-Agent.
            userAgent = (new WebView(this)).getSettings().getUserAgentString();

            // timeLocked auf Standardwert setzen
            setTimeLocked(defaultTimeLocked);
            // The default lock of 30 s, or 10 s with top buttons, is set before the request, so a
            // new start during the chain is skipped. A ",timelocked:" value or a tracking answer
            // can replace it later.
            connect();

        } else {
            // keine Werbung möglich: direkt zur Ziel-Activity
            targetActivity(this);
        }
        
    } // end of onCreate
    
    
    /**
     * Runs TIMEOUT ms after the request starts, on the UI thread through handler. providerPool was
     * cleared in connect(), so it is normally still empty and checkout() ends at the offline ad.
     * onPostExecute() cancels the timer when the answer comes first.
     */
    private void startTimeout() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopped = true;
                        downloadFileAsync.cancel(true);
                        checkout(VideoAd.this, false);
                    }

                });
            }
        }, TIMEOUT);
    }

    /**
     * The null check makes repeated calls harmless, for example from onPostExecute() after a
     * timeout.
     */
    private void stopTimeout() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    
    /**
     * Prüft, ob die aktive Verbindung (WLAN, Ethernet, WiMAX oder mobil) unterstützt wird
     */
    private boolean isNetworkSupported() {
        // Only Wi-Fi, Ethernet, WiMAX, mobile and mobile high-priority connections count. Any
        // other type, or no active network, gives false.
        boolean netSupported = false;
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = conMan.getActiveNetworkInfo();
        if (net != null) {
            if (   (net.getType() == ConnectivityManager.TYPE_WIFI)
                || (net.getType() == ConnectivityManager.TYPE_ETHERNET)
                || (net.getType() == ConnectivityManager.TYPE_WIMAX)
            ) {
                netSupported = true;
            } else if ((net.getType() == ConnectivityManager.TYPE_MOBILE) || (net.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI)) {
                netSupported = true;
            }
        }
        return netSupported;
    }



    /**
     * Stellt Verbindung zu VideoAd-Server und ruft Provider ab
     *          connect()
     */
    private void connect() {
        
        // The timer starts before the request is built, so the whole round trip has to finish
        // within TIMEOUT.
        startTimeout();

        // clear provider list:
        providerPool.clear();

        // The show type comes from the stored launch intent. It falls back to an empty string when
        // the intent or the extra is missing.
        String showType = 
            ( (intent != null) && (intent.getStringExtra(EXTRA_TYPE) != null) )
            ? intent.getStringExtra(EXTRA_TYPE)
            : "";         

        downloadFileAsync = new DownloadFileAsync();
        // Built as a query string that DownloadFileAsync splits back into form fields on "&" and
        // "=". An empty show type gives "show_type=", which splits into one part and is not sent.
        StringBuffer params = new StringBuffer(
            "version=" + VERSION
            + "&" + UserInfos.UserParams(this).toString()
            + "&show_type=" + showType /* EXTRA_TYPE */
        );
        
        // The year of birth is always read, but it is sent as "y" only for family apps.
        int yob = AgeGate.getYearOfBirth(this);
        // Geburtsjahr nur bei Family-Apps mitschicken
        if (VideoInit.familyAppCategory) {
            params.append("&y="+yob);
        }
        
        // doInBackground() posts off the UI thread. onPostExecute() then stops the timer and calls
        // setData() on the UI thread.
        downloadFileAsync.execute(params.toString());

    }


    
    /**
     * Server results with ",timelocked:<INT>"
     * Where <INT> is supposed to be in seconds.
     * 
     * @param data == videoad-server 200 (OK) data Response
     */
    private void setData(String data) {

        // Guards against an answer that arrives after the timeout has already moved the chain on
        // through checkout().
        if (stopped) {
            return;
        }
        
        // optionale Sperrzeit auslesen

        if (data.contains(keyTimeLocked)) {
            // Only the digits right after the key count. For example, "...,timelocked:4x5" gives
            // 4 seconds, and a key with no digits gives 0. The ",timelocked:45" part also stays
            // in data and becomes a pool entry. getNextProvider() skips that entry because it is
            // not a local provider.
            long seconds = 
                Long.valueOf(
                    "0" + data.substring(
                        data.indexOf(keyTimeLocked) + keyTimeLocked.length()
                    )
                    .replaceFirst("(?s)[^0-9].*", "")
                );
            // A value of 0 keeps the lock that onCreate() already set.
            if (seconds > 0)
                setTimeLocked(seconds);
        }

        // keine Antwort: Standard-Providerliste verwenden
        if (data.equals("")) {
            // An empty answer comes from any network or read error. The built-in order (for a
            // child, the kids' order) and the default 30 s lock are then used.
            if (AgeGate.isForKids(this)) {
                data = TextUtils.join(",", VIDEOAD_PROVIDER_KIDS);
            } else {
                data = VIDEOAD_PROVIDER_SORT;
            }
            setTimeLocked(defaultTimeLocked);
        }


        if (!data.equals("")) {

            String[] s = data.split(",");
            for (String provider : s) {
                // AdColony erst ab API-Level 10
                if (!provider.equals("com.selvoro.marketing.AdColony") || Build.VERSION.SDK_INT >= 10) {
                    // AdColony is kept only on API level 10 and above, and every other entry is
                    // kept in server order. Entries that are not local providers are dropped later
                    // by getNextProvider().
                    providerPool.add(provider);
                }
            }
        }

        // Weiter zum Check!
        logMessage("AdV", data);
        // Starts the chain at pool index 0, which onCreate() set.
        checkout(this, false);
    }

    /**
     * Picks a random file from the assets "loading" folder and shows it as the background of
     * FrameLayoutVideoAd, then hides TextViewVideoAd. Within 3 s of the last pick the same index
     * is reused, so images do not flicker between quick restarts. ctx must be an Activity showing
     * the videoad layout. On any exception the loading text simply stays visible.
     */
    public static void setLoadingImage(Context ctx) {
        AssetManager assetMgr = ctx.getAssets();
        
        String[] loadingImages = null;
        String arrLoadFile = "";
        try {
            loadingImages = assetMgr.list("loading");
            // If the folder is empty, nothing changes and the loading text stays.
            if (loadingImages.length > 0) {
                // zufällige Bilddatei auswählen, höchstens alle 3 Sekunden neu
                if (loadingImageTimestamp == 0 || loadingImageTimestamp <= (System.currentTimeMillis() - 3000)) {
                    Random rnd = new Random();
                    rnd.setSeed(System.currentTimeMillis());
                    // The index is drawn within the current file count. For example, 4 files give
                    // an index from 0 to 3.
                    loadingImageId = rnd.nextInt(loadingImages.length);
                    loadingImageTimestamp = System.currentTimeMillis(); // this is our timestamp ("now")
                }
                arrLoadFile = loadingImages[loadingImageId];
                FrameLayout bg = (FrameLayout)((Activity)ctx).findViewById(R.id.FrameLayoutVideoAd);
                bg.setBackground(Drawable.createFromStream(assetMgr.open("loading/" + arrLoadFile), null));
                
                // now hide loading text
                TextView txt = ((TextView)((Activity)ctx).findViewById(R.id.TextViewVideoAd));
                txt.setVisibility(View.GONE);
            }
        } catch (IOException e) {
            // do nothing
        } catch (Exception e) {
            // do nothing
        }
        
    }
    

    /**
     * Prüfen, ob ein AdNetz lokal verfügbar und nicht auf der Blacklist ist
     */
    private static boolean hasProviderLocal(String name) {
        
        boolean found = false;
        
        // The blacklist is matched as ",name,", so every entry, the first and last included, needs
        // commas on both sides. For example, ",com.selvoro.marketing.YuMe," blocks YuMe.
        if (AdCode.VIDEOAD_PROVIDER_BLACKLIST.contains("," + name + ",")) {
            found = false;
            return found;
        }

        // A linear search over the local class names. The name must match exactly.
        for (String provider : VIDEOAD_PROVIDER_LOCAL) {
            if (name.equals(provider)) {
                found = true;
                break;
            }
        }
        
        return found;
        
    }
    
    private static String getNextProvider() {
        String nextProvider = "";
        
        // Entries that are not local providers are skipped. The first local one is returned, with
        // the index already moved past it. For example, the pool ["x",
        // "com.selvoro.marketing.YuMe"] at index 0 returns YuMe and leaves the index at 2, so the
        // next call returns "".
        if (provider < providerPool.size()) {
            while (provider < providerPool.size()) {
                if (hasProviderLocal(providerPool.get(provider))) {
                    nextProvider = providerPool.get(provider++);
                    break;
                } else {
                    provider++;
                }
            }
        }
        
        return nextProvider;
    }

    
    
    /**
     * Startet den nächsten Provider oder beendet die Kette
     *          checkout()
     */
    public static void checkout(Activity ctx, boolean videoPlayed) {

        // Called by VideoAd and by the provider activities, where ctx is the calling activity,
        // which each branch finishes. The index moves on even when a video was played, which does
        // not matter because that branch ends the chain.
        String nextProvider = getNextProvider();
        
        logMessage("AdV", "videoPlayed: " + videoPlayed);
        logMessage("AdV", "getNextProvider: " + nextProvider);

        // wenn das Video nicht zu Ende geschaut wurde, dann provider Kette durchgehen
        if (!videoPlayed && !nextProvider.equals("")) {

            logMessage("Inter", "Flag 1");
            // If the class cannot be started, the catch calls checkout() again for the next entry.
            // The recursion ends because every call moves the index forward until the pool is used
            // up.
            try {

                Intent intent = new Intent();
                intent.setClassName(ctx, nextProvider);
                ctx.startActivity(intent);
                // Finishing the current activity keeps the chain's activities from piling up on
                // the back stack.
                ctx.finish();

                logMessage("AdV", "Quitting Video Ads 1");

                // clear animation
                ctx.overridePendingTransition(0, 0);

                globalTimeout = 0; // => default

            } catch (Exception e) {
                logMessage("Inter", "Flag 2. Error: " + e.getMessage());
                checkout(ctx, false);
            }

        } else {

            // Video geschaut oder kein Provider mehr übrig
            logMessage("AdV", "Tracking initiated for: " + ctx.getClass().getName());

            // A played video ends the chain. It is tracked under the calling activity's class name
            // and then the target is opened.
            if (videoPlayed) {

                logMessage("Inter", "Flag 3");

                globalTimeout = 20;

                ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                // falls wir online sind, dann tracken, anderenfalls nicht
                if ( (activeNetworkInfo != null) && activeNetworkInfo.isConnected() ) {
                    Tracking task = new Tracking();
                    task.execute("version="+VERSION+"&ad_network=" + ctx.getClass().getName() + "&" + UserInfos.UserParams(ctx).toString());
                } else {
                    setTimeLocked(25);
                }

                // targetActivity() already finishes ctx, so the finish() that follows repeats it.
                targetActivity(ctx);
                ctx.finish();

            } else if (!videoPlayed && nextProvider.equals("")) {

                // No provider is left and nothing was played. The pool is logged and the offline
                // ad is shown.
                logMessage("Inter", "Flag 4");

                globalTimeout = 0;
                logMessage("Providers", "nextProvider: " + nextProvider);
                for (int i = 0; i < providerPool.size(); i++) {
                    logMessage("Providers", "Provider: " + providerPool.get(i));
                }

                // offline ad anzeigen, wenn kein Provider mehr in der Pool-Liste übrig ist
                showOfflineAd(ctx);

                logMessage("AdV", "Quitting Video Ads 2");
                
                // timeLocked setzen, damit User nicht gleich wieder in VideoAd landet
                setTimeLocked(defaultTimeLocked);

                return;
            }

        }

    }

    /**
     * Launches VideoAdDefault by its class name, then finishes ctx without a transition animation.
     */
    private static void showOfflineAd(Activity ctx) {
        // Default-Ad laden
        Intent intent = new Intent();
        intent.setClassName(ctx, "com.selvoro.marketing.VideoAdDefault");
        ctx.startActivity(intent);
        ctx.finish();

        // clear animation
        ctx.overridePendingTransition(0, 0);
    }




    // AsyncTask zum Ermitteln der anzuzeigenden Provider
    private final class DownloadFileAsync extends AsyncTask<String, String, String> {
        
        // AsyncTask liefert String Response an OnPostExecute, welches dann setData() aufruft
        @Override
        protected String doInBackground(String... params) {
            
            // Stays empty on any of the caught exceptions. setData() treats an empty answer as a
            // signal to use the built-in provider order.
            String strResponse = ""; /* HTTP Response vom VideoAd-Server */
            
            logMessage("NetCall", VideoAd.VIDEO_URL);
            logMessage("NetCall", params[0]);
            try {
                
                HttpParams httpParams = new BasicHttpParams();
                // Allows 3 s to connect and 5 s between reads. The outer TIMEOUT of 5 s can still
                // fire first.
                HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                HttpConnectionParams.setSoTimeout(httpParams, 5000);
                
                DefaultHttpClient httpClient= new DefaultHttpClient(httpParams);
                
                httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
                
                HttpPost httpPost = new HttpPost(VideoAd.VIDEO_URL);
                
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                String[] pairs = params[0].split("&");
                for(String pair : pairs) {
                    // Only pairs that split into exactly two parts are sent. "a=" and "a=b=c" are
                    // both dropped.
                    String[] nv = pair.split("=");
                    if (nv.length == 2) {
                        nameValuePairs.add(new BasicNameValuePair(nv[0], nv[1]));
                    }
                }
                
                // Extra "top_buttons" mitschicken
                if (topButtonsOverride) {
                    // Added when the launching intent carried EXTRA_TOP_BUTTONS.
                    nameValuePairs.add(new BasicNameValuePair("extra", "top_buttons"));
                }
                
                // The fields are form-encoded as UTF-8.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream is = httpResponse.getEntity().getContent();
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayBuffer baf = new ByteArrayBuffer(20);
                
                /* Antwort vollständig einlesen */
                int current = 0;
                // Reads byte by byte until end of stream. The buffer starts at 20 bytes and grows
                // as needed.
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
                
                bis.close();
                bis = null;
                is.close();
                is = null;
                
                // The bytes are decoded with the platform default charset.
                strResponse = new String(baf.toByteArray());
                
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            }
            return strResponse;
        }
        
        /**
         * Runs on the UI thread and only when the task was not cancelled, so a cancelled request
         * never reaches setData() from here.
         */
        @Override
        protected void onPostExecute(String result) {
            /* stop timeout */
            stopTimeout();
            // set data
            setData(result);
        }
    }


    
    /** Prüft, ob aktuell eine Internetverbindung besteht */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
        getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only for an active network that is connected. No active network gives false.
        return (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) ? false : true;
    }
        
    
    /**
     *  Startet die Ziel-Activity (targetActivity)
     * @param ctx
     */
    private static void targetActivity(Activity ctx) {
        
        // Reuses the launching intent, extras included, and retargets it to the named class. A
        // missing target or "*TERMINATE*" only finishes ctx.
        if ( (intent != null) && (intent.getStringExtra(EXTRA_ACTIVITY_TARGET) != null) && (!intent.getStringExtra(EXTRA_ACTIVITY_TARGET).equalsIgnoreCase("*TERMINATE*")) ) {
            intent.setClassName(ctx, intent.getStringExtra(EXTRA_ACTIVITY_TARGET)); // Ziel setzen
            ctx.startActivity(intent);
        }
        ctx.finish();

        // clear animation
        ctx.overridePendingTransition(0, 0);

    }


    
    /**
     * Sendet das Tracking und übernimmt die Sperrzeit (Sekunden) aus der Antwort
     */
    public static class Tracking extends AsyncTask<String, String, String> {
        
        /**
         * Posts the tracking fields and reads the whole response body as a number of seconds for
         * setTimeLocked(). For example, "120" locks for 120 s, or 10 s with top buttons. A body
         * such as " 120" with extra whitespace or text fails to parse and leaves the lock
         * unchanged. The result string is always empty.
         */
        @Override
        protected String doInBackground(String... string) {

            String responseText = ""; /* Response des Tracking-Servers */

            try {

                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                HttpConnectionParams.setSoTimeout(httpParams, 5000);

                DefaultHttpClient httpClient= new DefaultHttpClient(httpParams);
                
                httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
                
                HttpPost httpPost = new HttpPost(VideoAd.TRACKING_URL);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                String[] pairs = string[0].split("&");
                for(String pair : pairs) {
                    String[] nv = pair.split("=");
                    if (nv.length == 2) {
                        nameValuePairs.add(new BasicNameValuePair(nv[0], nv[1]));
                    }
                }

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse httpResponse = httpClient.execute(httpPost);

                try {
                    setTimeLocked(Long.valueOf(EntityUtils.toString(httpResponse.getEntity())) );
                } catch (java.lang.NumberFormatException nef) {
                    // ungültige Antwort: Sperrzeit bleibt unverändert
                } catch (ParseException pe) {
                }
                
                InputStream is = httpResponse.getEntity().getContent();
                
                //close the request
                is.close();
                is = null;
                
            } catch (UnsupportedEncodingException e) {
            } catch (ClientProtocolException e) {
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            }

            return responseText;
        }
    }



    /**
     * Sperrt Video-Ads für die angegebene Zeit (bei Top-Buttons fest 10 Sekunden)
     * @param seconds
     */
    private static void setTimeLocked(long seconds) {
        // For example, 30 seconds gives now + 30 000 ms. With top buttons the lock is always now +
        // 10 000 ms, whatever is passed.
        if (topButtonsOverride) 
            timeLocked = System.currentTimeMillis() + 10000;
        else
            timeLocked = System.currentTimeMillis() + (1000L * seconds);
    }

    // Zurück-Button erst nach TIME_BACK_BUTTON_LOCKED freigeben
    @Override
    public void onBackPressed() {
        // For example, with time set at onCreate(), a press after 3 s is ignored and a press after
        // 6 s goes back.
        if (System.currentTimeMillis() > (time + TIME_BACK_BUTTON_LOCKED)) {
            super.onBackPressed();
            overridePendingTransition(0, 0);
        }
    }

    
    /**
     * Log-Message, mehrzeilige Nachrichten werden zeilenweise ausgegeben
     */
    private static void logMessage(String label, String msg) {
        // A multi-line message is printed one line at a time, each with the same label prefix.
        if (msg.indexOf("\n") > -1) {
            String[] myStrings = msg.split("\n");
            for (int i = 0; i < myStrings.length; i++) {
                System.out.println("[" + label + "] " + myStrings[i]);
            }
        } else {
            System.out.println("[" + label + "] " + msg);
        }
    }    
    
    private void logMessageToFile(String label, String msg) {
        try {
            // Builds the path "<external storage>/logs/<package name>.txt". Only the "logs" folder
            // is created if missing.
            String mLogPath = Environment.getExternalStorageDirectory() + File.separator;
            String mLogFile = mLogPath + "logs" + File.separator + getPackageName() + ".txt";
                logMessage("logFileName", mLogFile);
                    
            String tmp = "[" + label + "] " + msg;
            
            File logPathFile = new File ( mLogPath + "logs"  ) ;
            if (!logPathFile.exists()) {
                logPathFile.mkdir();
            }
            File logFile = new File ( mLogFile ) ;
            logFile.createNewFile();
            // Opened in append mode, so earlier entries are kept. The entry is then also printed
            // through logMessage().
            FileOutputStream mFos = new FileOutputStream(logFile, true);
            mFos.write(tmp.getBytes());
            mFos.close();
            logMessage(label, msg);
        } catch (FileNotFoundException fnfe) {
            logMessage("Error", "FileNotFoundException: " + fnfe.getMessage());
        } catch (IOException ioe) {
            logMessage("Error", "IOException: " + ioe.getMessage());
        }
    }        
    
}
