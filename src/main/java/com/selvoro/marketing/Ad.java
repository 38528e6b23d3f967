/*
 * Fills a LinearLayout with a rotating banner. It posts the app version and user parameters to an
 * ad server, splits the reply into an ordered list of network class names, and starts one network
 * wrapper at a time until one reports an ad. Wrappers report back through OnAdListener into
 * processAdAvailability, which either marks the ad as found or calls getBanner for the next entry;
 * past the end of the list the cached house banner is shown. The caller drives start, resume,
 * pause, stop and destroy from its activity lifecycle: start schedules refreshBanner every minute
 * on a Handler, and destroy sets stopBanners to halt polling and rotation.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvoro.settings.MyApplication;
import com.selvoro.util.Device;
import com.selvoro.util.QualityAssurance;
import com.selvoro.util.ServerComm;

/*
 * Banner rotation: the server returns a comma separated list of ad networks,
 * which are tried in order until one delivers a banner. If none does, the
 * cached house banner is shown.
 */
public class Ad {

	/**
	 * Callback each network wrapper fires with whether it got an ad; every listener here forwards
	 * to processAdAvailability along with its network name.
	 */
	interface OnAdListener {
		public void isAdAvailable(boolean adAvailable);
	}


	public static final String TAG = "AdBanner";
	public static final long DELAY_DEFAULT = 60L;
	public static final boolean SYNCHRONOUS_POLLING = false;

	private static final int VERSION = 5;
	/**
	 * Shared by all instances; each constructor overwrites it, and a true value makes the
	 * constructor return before any field is set.
	 */
	public static boolean familyAppCategory;

	/**
	 * Refresh period in milliseconds, set by start; it stays 0 until start runs, which disables
	 * the retry in the empty-reply path.
	 */
	private long delay;

	private Activity activity;
	private LinearLayout linearLayoutParent;

	private Adshandy adshandy;
	private AdMob adMob;
	private AdX adX;
	private Amazon amazon;
	private Flurry flurry;
	private InMobiAd inmobi;

	/**
	 * Set only when ads are enabled; the static list is polled first, and the dynamic one only
	 * after an [UPDATE_DATA] marker.
	 */
	private String STATIC_URL;
	private String DYNAMIC_URL;

	/**
	 * Static, so every instance shares the URL of the pending poll; each reply resets it to
	 * STATIC_URL.
	 */
	private static String serverUrl;

	/**
	 * Network names from the last non-empty reply, tried in order; bannerIndex is the entry now
	 * running, -1 before the first.
	 */
	private String[] netList;
	private int[] netAvailibilityList;
	private int bannerIndex;
	/**
	 * Set by the first success of a rotation; while it is true, later reports from any wrapper are
	 * ignored until pollServer clears it.
	 */
	private boolean adFound; 
	private LinearLayout linearLayout;
	/**
	 * True from construction until the first resume, which only clears it; start acts only while
	 * it is true.
	 */
	private boolean initRun;

	private Handler refreshHandler;
	private Runnable refreshRunnable;
	/**
	 * Time of the last success or failure report; refreshBanner reruns the rotation only after a
	 * full delay has passed since then.
	 */
	private long lastRefresh;
	private boolean stopBanners;
	private ImageView imageViewDefaultBanner;
	/**
	 * Network on screen now: null before any success or house banner, AdNet.DEFAULT while the
	 * house banner is shown.
	 */
	private String currentNetwork;

	public Ad(Activity activity, boolean familyAppCategory) {
		this(activity, null, familyAppCategory);
	}

	public Ad(Activity activity, LinearLayout parent) {
		// Passes the flag last stored by any instance, so a previous family-app setting carries
		// over.
		this(activity, parent, familyAppCategory);
	} 

	public Ad(Activity activity, LinearLayout parent, boolean familyAppCategory) {
		Ad.familyAppCategory = familyAppCategory;
		logMessage("Family", "Ad.familyAppCategory: " + Ad.familyAppCategory);

		if (MyApplication.Ads == false || Ad.familyAppCategory == true) {
			return;
		}

		this.activity = activity;
		this.linearLayoutParent = parent;

		stopBanners = false; 

		initRun = true;

		STATIC_URL = "https://ads.example/android/ad/talking/ad_top_v"+VERSION+".txt";
		serverUrl = STATIC_URL;

		DYNAMIC_URL = "https://ads.example/android/ad/talking/ad_top.pl"; 

		// Offline, the cached house banner is shown at once; online, an invisible placeholder
		// holds the space until a network answers.
		if (this.linearLayoutParent != null) {
			linearLayout = setDefaultBanner(parent, isNetworkAvailable() ? false : true);
		}
	}

	public void start(long delay) {
		if (MyApplication.Ads == false || initRun == false) {
			return;
		}

		// The delay argument is ignored; banners refresh once a minute
		this.delay = 1 * 60 * 1000;

		if (this.delay == 0) { 
			logMessage("RefreshTimerFlag 1");
			pollServer();
			// No refresh

		} else { // Refresh every delay millis

			logMessage("RefreshTimerFlag 2");

			if (refreshHandler == null) {
				refreshHandler = new Handler();
			}

			if (refreshRunnable == null) {
				refreshRunnable = new Runnable() {
					@Override
					public void run() {
						refreshBanner();
					}
				};
			}

			// Posted with no delay, so refreshBanner runs right away; with currentNetwork null and
			// lastRefresh 0 that first run polls the server if the device is online.
			refreshHandler.post(refreshRunnable);

		}
	}

	public void resume() {

		if (Ad.familyAppCategory == true) {
			return;
		}

		// The first resume after construction only clears initRun, since start's loop makes the
		// first poll; later resumes rebuild the banner frame and poll at once.
		if (MyApplication.Ads == false || initRun == true) {
			initRun = false;
			return;
		}

		if (adMob != null)
			adMob.resume();

		if (adX != null) {
			adX.resume();
		}

		linearLayout = setDefaultBanner(linearLayoutParent, isNetworkAvailable() ? false : true);

		pollServer();

	}

	public void pause() {

		if (Ad.familyAppCategory == true) {
			return;
		}

		if (adMob != null)
			adMob.pause();

		if (adX != null) {
			adX.pause();
		}

	}

	public void stop() {

		if (Ad.familyAppCategory == true) {
			return;
		}

		if (adshandy != null) {
			adshandy.stop();
		}

		if (adMob != null) {
			adMob.stop();
		}

		if (amazon != null) {
			amazon.stop(); 
		}

		if (adX != null) {
			adX.stop();
		}

		if (flurry != null) {
			flurry.stop();
		}
	}

	public void destroy(boolean finishing) {

		if (Ad.familyAppCategory == true) {
			return;
		}

		// Makes pollServer and getBanner return early for any reply or callback still pending.
		stopBanners = true;

		if (adshandy != null) {
			adshandy.destroy(true);
		}

		if (adMob != null) { 
			adMob.destroy();
		}

		if (adX != null) {
			adX.destroy();
		}

		if (amazon != null) {
			amazon.destroy();
		}

		if (flurry != null) {
			flurry.destroy();
		}

		// Removing the runnable ends the one-minute loop; both are nulled so the empty-reply path
		// can no longer reschedule it.
		if (refreshHandler != null && refreshRunnable != null) {
			refreshHandler.removeCallbacks(refreshRunnable);
			refreshHandler = null;
			refreshRunnable = null;
		}
	}

	private void pollServer()
	{
		logMessage("pollServer()");

		if (stopBanners == true) {
			return;
		}

		// Cleared so that the first result of the coming rotation is taken.
		adFound = false;

		ServerComm serverComm = new ServerComm(activity);
		serverComm.setServerUrl(serverUrl);
		serverComm.setProtocol(ServerComm.Protocol.PROTOCOL_HTTPS);
		serverComm.setMethod(ServerComm.Method.METHOD_POST);
		ServerComm.OnServerCommListener serverCommListener = new ServerComm.OnServerCommListener() {

			@Override
			public void onServerAsciiResponse(String serverResponse) {

				if (serverResponse == null) {
					serverResponse = "";
				}

				// Fall back to the cached network list if the server returned nothing while online
				if (serverResponse.length() == 0 && isNetworkAvailable() == true) {
					// An online empty reply is replaced here, so only an offline empty reply
					// reaches the retry branch below.
					StringBuffer cachedResponse = new StringBuffer();

					for (int i = 0; i < AdNet.CACHE.length; i++) {
						// Every name is followed by a comma, so the list becomes the AdX and AdMob
						// names with a trailing comma; the split below drops the empty last entry.
						cachedResponse.append(AdNet.CACHE[i]);
						cachedResponse.append((i < AdNet.CACHE.length ? "," : ""));
					}

					serverResponse = cachedResponse.toString();
					logMessage("cachedResponse Enabled");
				}

				logMessage("serverUrl: " + serverUrl);
				logMessage("serverResponse: " + serverResponse);

				// The [UPDATE_DATA] marker redirects to the dynamic URL. This happens only once
				// per poll, because the second response no longer comes from STATIC_URL. The
				// next poll starts from STATIC_URL again.
				String polledUrl = serverUrl;
				serverUrl = STATIC_URL;
				if (serverResponse.toUpperCase().contains("[UPDATE_DATA]") && polledUrl.equals(STATIC_URL)) {
					serverUrl = DYNAMIC_URL;
					pollServer();

				} else if (serverResponse.length() == 0 && serverResponse.toUpperCase().contains("[UPDATE_DATA]") == false) {
					// Empty response: try again on the next refresh

					logMessage("NOOP");

					// A retry happens only if the refresh loop from start() exists.
					// A pending run is replaced, so only one refresh loop goes on.
					if (delay > 0 && refreshHandler != null && refreshRunnable != null) {
						refreshHandler.removeCallbacks(refreshRunnable);
						refreshHandler.postDelayed(refreshRunnable, delay);
					}

				} else {
					// -1 lets getBanner's increment start at entry 0.
					bannerIndex = -1;
					// Entries are trimmed and compared case-insensitively with full class names.
					// An entry matching no name is skipped.
					netList = serverResponse.trim().split("\\s*,\\s*");
					netAvailibilityList = new int[netList.length];
					getBanner();
				}
			}

			@Override
			public void onServerBitmapResponse(Bitmap serverResponse) {
			}
		};
		serverComm.setServerCommListener(serverCommListener);

		// Example: with VERSION 5 the body begins with version=5, followed by the parameters from
		// UserInfos.
		String params = "version="+VERSION+"&"+UserInfos.UserParams(activity);
		serverComm.connect(params);
	}

	private void getBanner() {
		logMessage("getBanner(): " + bannerIndex);

		if (stopBanners == true) {
			return;
		}

		// Each call moves one entry on; unknown names recurse straight to the next, so a list of
		// only unknown names ends with the house banner.
		bannerIndex++;
		if (bannerIndex < netList.length) {
			if (netList[bannerIndex].equalsIgnoreCase(AdNet.ADMOB)) {
				logMessage("runAdmob");
				runAdmob();

			} else if (netList[bannerIndex].equalsIgnoreCase(AdNet.ADX)) {
				logMessage("runAdX");
				runAdX();

			} else if (netList[bannerIndex].equalsIgnoreCase(AdNet.AMAZON)) {
				logMessage("runAmazon");
				runAmazon();

			} else if (netList[bannerIndex].equalsIgnoreCase(AdNet.ADSHANDY)) {
				logMessage("runAdsHandy");
				runAdsHandy();

			} else if (netList[bannerIndex].equalsIgnoreCase(AdNet.FLURRY)) {
				logMessage("runFlurry");
				runFlurry();
				
			} else if (netList[bannerIndex].equalsIgnoreCase(AdNet.INMOBI)) {
				logMessage("runInMobi");
				runInMobi();

			} else if (netList[bannerIndex].equalsIgnoreCase(AdNet.DEFAULT)) {
				logMessage("runDefault");
				// A Default entry ends the rotation with the house banner; later entries are not
				// tried.
				setDefaultBanner(linearLayoutParent, true);

			} else {
				getBanner();
			}
		} else {
			// No network left to try: show the cached house banner
			setDefaultBanner(linearLayoutParent, true);
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Having no active network, or one that is not connected, counts as offline.
		return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}

	/**
	 * Clears the parent and adds a frame holding the house or placeholder image plus an empty
	 * inner layout, which is returned. The image views go into linearLayoutParent, if there is one.
	 */
	private LinearLayout setDefaultBanner(LinearLayout linearLayout, boolean showAd) {
		FrameLayout frameLayout = new FrameLayout(activity);
		frameLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// Everything in the parent is removed, so each call replaces the whole banner.
		if (linearLayoutParent != null) {
			linearLayoutParent.removeAllViews();	
		}

		imageViewDefaultBanner = new ImageView(activity);
		imageViewDefaultBanner.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		imageViewDefaultBanner.setScaleType(ScaleType.FIT_CENTER);

		if (showAd == true) {
			final AdSelect ads = new AdSelect(activity);
			Bitmap cachedAd = ads.getCachedAd("bn");

			if (cachedAd != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// Phones: scale the cached banner by 32/60
				int w = (int) Math.ceil(cachedAd.getWidth()*32/60*metrics.density);
				// Width and height use int math before density: a 100 px wide banner gives
				// 100*32/60 = 53, times density 1.5 = 79.5, rounded up to 80.
				int h = (int) Math.ceil(cachedAd.getHeight()*32/60*metrics.density);

				// Tablets: keep the original size
				if (Device.isTablet(activity)) {
					w = (int) Math.ceil(cachedAd.getWidth()*metrics.density);
					h = (int) Math.ceil(cachedAd.getHeight()*metrics.density);
				}

				// filter false scales without bilinear filtering.
				cachedAd = Bitmap.createScaledBitmap(cachedAd, w, h, false);
			}

			imageViewDefaultBanner.setImageBitmap(cachedAd);
			imageViewDefaultBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the house redirect with the user parameters and the cached ad's name;
					// the intent is sent only if some app can handle it.
					StringBuffer urlString = new StringBuffer("https://ads.example/android/ad/banner/house_redirect_banner.pl");
					urlString.append("?" + UserInfos.UserParams(activity).toString());
					urlString.append("&redirect_id=" + ads.getAdName());
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString.toString()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (QualityAssurance.isIntentAvailable(activity, intent)) {
						activity.startActivity(intent);
					}
				}
			});

			// Marks the house banner as current, so refreshBanner tries the networks again after
			// the next full delay.
			registerOfflineAd();

		} else {
			// Online placeholder: INVISIBLE keeps the image's layout space without drawing it.
			imageViewDefaultBanner.setImageResource(R.drawable.ad_banner_default_background);
			imageViewDefaultBanner.setVisibility(View.INVISIBLE);
		}

		frameLayout.addView(imageViewDefaultBanner);

		LinearLayout innerLinearLayout = new LinearLayout(activity);
		innerLinearLayout.setOrientation(LinearLayout.VERTICAL);
		innerLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		frameLayout.addView(innerLinearLayout);

		// Without a parent the frame is built but never attached; only the inner layout is
		// returned.
		if (linearLayoutParent == null) {
			return innerLinearLayout;
		}

		// The parent is laid out again at full width and wrap-content height, keeping its weight
		// or gravity where its layout params have one.
		if (linearLayoutParent.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) linearLayoutParent.getLayoutParams();
			linearLayoutParent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, lp.weight));
		} else if (linearLayoutParent.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) linearLayoutParent.getLayoutParams();
			linearLayoutParent.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, lp.gravity));
		} else if (linearLayoutParent.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			linearLayoutParent.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		} else {
			linearLayoutParent.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		linearLayoutParent.setBackgroundResource(R.drawable.ad_banner_default_background);

		// Two dp rounded to pixels: density 1.5 gives 3 + 0.5 = 3.5, cast to 3.
		int adPadding = (int)(2 * activity.getResources().getDisplayMetrics().density + 0.5f);
		linearLayoutParent.setPadding(0, adPadding, 0, adPadding);

		linearLayoutParent.addView(frameLayout);

		return innerLinearLayout;
	}

	private void runAdmob() {
		// Each run builds a fresh wrapper on the parent and replaces the field, so pause, stop and
		// destroy reach only the latest AdMob wrapper.
		adMob = new AdMob(activity, linearLayoutParent);
		adMob.setOnAdMobListener(new OnAdListener() {

			@Override
			public void isAdAvailable(boolean adAvailable) {
				processAdAvailability(adAvailable, AdNet.ADMOB);
			}
		});
		adMob.start();
	}

	private void runAdX() {
		adX = new AdX(activity, linearLayoutParent);
		adX.setOnAdXListener(new OnAdListener() {

			@Override
			public void isAdAvailable(boolean adAvailable) {
				processAdAvailability(adAvailable, AdNet.ADX);
			}
		});
		adX.start();
	}

	private void runAmazon() {
		amazon = new Amazon(activity, linearLayoutParent);
		amazon.setOnAmazonListener(new OnAdListener() {

			@Override
			public void isAdAvailable(boolean adAvailable) {
				processAdAvailability(adAvailable, AdNet.AMAZON);
			}
		});
		amazon.start();
	}

	private void runFlurry() {
		flurry = new Flurry(activity, linearLayoutParent);
		flurry.setOnFlurryListener(new OnAdListener() {

			@Override
			public void isAdAvailable(boolean adAvailable) {
				processAdAvailability(adAvailable, AdNet.FLURRY);
			}

		});
		flurry.start();
	}

	private void runInMobi() {
		inmobi = new InMobiAd(activity, linearLayoutParent);
		inmobi.setOnInMobiListener(new OnAdListener() {

			@Override
			public void isAdAvailable(boolean adAvailable) {
				processAdAvailability(adAvailable, AdNet.INMOBI);
			}

		});
		inmobi.start();
	}

	private void runAdsHandy() {
		adshandy = new Adshandy(activity, linearLayoutParent);
		adshandy.setOnAdshandyListener(new OnAdListener() {

			@Override
			public void isAdAvailable(boolean adAvailable) {
				processAdAvailability(adAvailable, AdNet.ADSHANDY);
			}

		});
		adshandy.start();
	}

	private void processAdAvailability(boolean adAvailable, String network) {
		if (adFound == false) {
			if (adAvailable) {
				logMessage("Success 2 - " + network);
				imageViewDefaultBanner.setVisibility(View.INVISIBLE);
				adFound = true;
				lastRefresh = System.currentTimeMillis();
				currentNetwork = network;
			} else {
				logMessage("Failure 2 - " + network);
				// Shows the house or placeholder image while the next entry is tried.
				imageViewDefaultBanner.setVisibility(View.VISIBLE);
				lastRefresh = System.currentTimeMillis();
				getBanner();
			}
		}
	}

	private void refreshBanner() {
		logMessage("RefreshTimerFlag 3 - " + currentNetwork);

		// Only the house banner or a state with no success yet is replaced; a network banner that
		// succeeded is left in place.
		if ((currentNetwork == null || currentNetwork.equals(AdNet.DEFAULT)) && isNetworkAvailable() == true) {
			// Example: with a delay of 60000 and a report at time T, the rotation reruns on the
			// first tick after T + 60000.
			if (lastRefresh + delay < System.currentTimeMillis()) {
				logMessage("RefreshTimerFlag 4");
				// The network is known to be up here, so this builds the invisible placeholder.
				linearLayout = setDefaultBanner(linearLayoutParent, !isNetworkAvailable());

				// A known list is reused without a new request; the server is polled only while no
				// reply has been parsed yet.
				if (netList != null) {
					logMessage("RefreshTimerFlag 5");

					logMessage("netList: " + netList.length);

					bannerIndex = -1;
					netAvailibilityList = new int[netList.length];
					getBanner();

				} else {
					logMessage("RefreshTimerFlag 6");
					pollServer();
				}

			}
		}

		logMessage("RefreshTimerFlag 7 - " + delay);
		// Reschedules on every tick, whichever branch ran, so the loop goes on until destroy
		// removes it.
		refreshHandler.postDelayed(refreshRunnable, delay);
	}

	private void registerOfflineAd() {
		currentNetwork = AdNet.DEFAULT;
	}

	/**
	 * Full class names that reply entries are matched against; CACHE is the order used when an
	 * online poll returns nothing.
	 */
	private static class AdNet {
		public static final String ADMOB = "com.selvoro.marketing.AdMob";
		public static final String ADX = "com.selvoro.marketing.AdX";
		public static final String ADSHANDY = "com.selvoro.marketing.Adshandy";
		public static final String AMAZON = "com.selvoro.marketing.Amazon";
		public static final String FLURRY = "com.selvoro.marketing.Flurry";
		public static final String SMAATO = "com.selvoro.marketing.Smaato";
		public static final String INMOBI = "com.selvoro.marketing.InMobi";
		public static final String DEFAULT = "com.selvoro.marketing.Default";

		public static final String[] CACHE = {ADX, ADMOB};
	}

	private static void logMessage(String msg) {
		logMessage(TAG, msg);
	}

	private static void logMessage(String name, String msg) {
		// Multi-line messages print one line each, with a plus after the tag, to standard output.
		if (msg.indexOf("\n") > -1) {
			String[] split = msg.split("\n");
			for (int i = 0; i < split.length; i++) {
				System.out.println("[" + name + "+] " + split[i]);
			}
		} else {
			System.out.println("[" + name + "] " + msg);
		}
	}

}
