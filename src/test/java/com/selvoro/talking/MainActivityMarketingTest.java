/*
 * Robolectric tests of MainActivity's marketing side: the banner with its house fallback, the two
 * app spots, the icons that open the video overview, app list and hub, the back dialog's three
 * buttons, the Quit form post and the age gate. start() builds each screen and records its
 * controller so tearDown can destroy it. main() also stores a birth year and consumes the age-gate
 * intent, so later getNextStartedActivity calls see only what the test itself triggers. waitFor()
 * sleeps in real time while idling the main looper, because background threads post their results
 * to it.
 */
package com.selvoro.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.marketing.Ad;
import com.selvoro.marketing.AdTest;
import com.selvoro.marketing.AppList;
import com.selvoro.marketing.Rating;
import com.selvoro.marketing.TubeOverviewActivity;
import com.selvoro.marketing.VideoAd;
import com.selvoro.settings.MyApplication;
import com.selvoro.talking.baum.TalkingJoeOstrich.Exit;
import com.selvoro.talking.baum.TalkingJoeOstrich.R;
import com.selvoro.util.AgeGate;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMarketingTest {

	@Before
	public void setUp() {
		// Makes sure the external Android/data directory exists before any screen is built.
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		MyApplication.Ads = true;
		Ad.familyAppCategory = false;
	}

	/**
	 * Every controller start() builds, kept so tearDown can destroy them all.
	 */
	private final List<ActivityController<MainActivity>> started = new ArrayList<>();

	@After
	public void tearDown() { // ends the screens' recorder threads, which would read on into the next test
		for (ActivityController<MainActivity> c : started) c.destroy();
	}

	/**
	 * With yearStored the birth year is committed synchronously before the build, so the screen's
	 * age gate finds it; see the last test.
	 */
	private ActivityController<MainActivity> start(boolean yearStored) {
		if (yearStored) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("agegate_year", 1990).commit();
		}
		started.add(Robolectric.buildActivity(MainActivity.class).setup());
		return started.get(started.size() - 1);
	}

	/**
	 * The first intent of a started screen must be the age gate; taking it off the queue leaves
	 * the queue empty for the test.
	 */
	private MainActivity main() {
		MainActivity a = start(true).get();
		assertEquals(AgeGate.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		return a;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Polls every 50 ms of real time for at most 20 s and fails once the deadline passes. Between
	 * checks, idle(0) runs whatever the background threads have posted to the main looper by then.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end);
			idle(0);
		}
	}

	private static void assertTarget(Intent intent, String target) {
		assertEquals(VideoAd.class.getName(), intent.getComponent().getClassName());
		assertEquals(target, intent.getStringExtra("ExtraActivityTarget"));
	}

	@Test
	public void bannerFallsBackToHouseBannerAndSpotsShowAfterTheDelay() throws Exception {
		AdTest.installBrowser();
		MainActivity a = main();
		ImageView spot = a.findViewById(R.id.ImageViewMainAppSpot), intern = a.findViewById(R.id.ImageViewMainAppSpotIntern);

		LinearLayout banner = a.findViewById(R.id.LinearLayoutMainAd);
		waitFor(() -> ((FrameLayout) banner.getChildAt(0)).getChildAt(0).hasOnClickListeners()); // only the house banner has one
		assertTrue(((ImageView) ((FrameLayout) banner.getChildAt(0)).getChildAt(0)).getDrawable() instanceof BitmapDrawable);

		// The outer spot stays empty until 500 ms of main-looper time have passed.
		assertNull(spot.getDrawable());
		idle(500);
		assertTrue(spot.getDrawable() instanceof BitmapDrawable);
		spot.performClick();
		String url = shadowOf(a).getNextStartedActivity().getDataString();
		// The spot's click opens a redirect URL naming the package, the spot and the advertised
		// app.
		assertTrue(url, url.startsWith("https://ads.example/android/ad/appspot/house_redirect_appspot.pl?package="));
		assertTrue(url, url.endsWith("&spot=TalkingMain1&redirect_id=com.example.spotapp"));

		// Finds the tile index by matching the resource the inner spot was drawn from against
		// Hub.IMAGE_POOL. A drawable not in the pool runs the loop off the array, which fails the
		// test.
		int tile = shadowOf(intern.getDrawable()).getCreatedFromResId(), i = 0;
		while (Hub.IMAGE_POOL[i] != tile) i++;
		intern.performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertTarget(intent, Hub.INTENT_POOL[i]);
		// Only pool entries holding a key/value pair carry an extra to check.
		if (Hub.INTENT_EXTRA_POOL[i].length == 2) assertEquals(Hub.INTENT_EXTRA_POOL[i][1], intent.getStringExtra(Hub.INTENT_EXTRA_POOL[i][0]));

		// A screen paused and stopped right after setup shows neither spot, even after the delay
		// has passed.
		MainActivity b = start(true).pause().stop().get();
		idle(1000);
		assertNull(((ImageView) b.findViewById(R.id.ImageViewMainAppSpot)).getDrawable());
		assertNull(((ImageView) b.findViewById(R.id.ImageViewMainAppSpotIntern)).getDrawable());
	}

	@Test
	public void iconsOpenVideoOverviewAppListAndHub() {
		MainActivity a = main();
		a.findViewById(R.id.ImageViewMainVideoList).performClick();
		assertTarget(shadowOf(a).getNextStartedActivity(), TubeOverviewActivity.class.getName());
		// This icon reacts to a raw ACTION_DOWN touch rather than to a click.
		a.findViewById(R.id.ImageViewMainTouchIcon2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent tube = shadowOf(a).getNextStartedActivity();
		assertTarget(tube, TubeOverviewActivity.class.getName());
		// Building the overview from the captured intent checks which page its WebView loads.
		assertTrue(page(Robolectric.buildActivity(TubeOverviewActivity.class, tube).setup().get()).contains("/tubeoverview/tubeoverview.pl?package="));

		a.findViewById(R.id.ImageViewMainAppList).performClick();
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(AppList.class.getName(), list.getComponent().getClassName());
		assertTrue(page(Robolectric.buildActivity(AppList.class, list).setup().get()).contains("/applist/applist.pl?call_by=Talking&package="));

		a.findViewById(R.id.ImageViewMainGameHub).performClick();
		assertEquals(Hub.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Reads the last URL loaded into the WebView that uses the marketing library's id.
	 */
	private static String page(Activity screen) {
		return shadowOf((WebView) screen.findViewById(com.selvoro.marketing.R.id.WebViewAppPreview)).getLastLoadedUrl();
	}

	@Test
	public void backDialogQuitsThroughRatingThenExitMoreAppsPostsAndStays() throws Exception {
		MainActivity a = main();
		a.onBackPressed();
		// The negative button only closes the dialog: the screen stays and starts nothing.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());

		List<URI> asked = new CopyOnWriteArrayList<>();
		ProxySelector system = ProxySelector.getDefault();
		// Every URI that Java networking is about to connect to passes through this selector and
		// is recorded; NO_PROXY lets the connection go direct. This lets the test see the neutral
		// button's request to the more-apps address without a server.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) { asked.add(uri); return List.of(Proxy.NO_PROXY); }
			public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		try {
			a.onBackPressed();
			click(AlertDialog.BUTTON_NEUTRAL);
			waitFor(() -> asked.contains(URI.create("https://apps.example/android/ad/quit/more_apps.pl")));
		} finally {
			// Restored in finally so a timeout cannot leave the recording selector in place for
			// other tests.
			ProxySelector.setDefault(system);
		}
		assertFalse(a.isFinishing());

		a.onBackPressed();
		// On this screen the positive button finishes it and starts Rating; on the second screen
		// below, the same button starts Exit.
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		Intent rating = shadowOf(a).getNextStartedActivity();
		assertEquals(Rating.class.getName(), rating.getComponent().getClassName());
		Rating rate = Robolectric.buildActivity(Rating.class, rating).setup().get();
		rate.findViewById(com.selvoro.marketing.R.id.ButtonRatingRate).performClick();
		// Rate opens the store page for this package and finishes; Later finishes without starting
		// anything.
		assertEquals("market://details?id=" + a.getPackageName(), shadowOf(rate).getNextStartedActivity().getDataString());
		assertTrue(rate.isFinishing());
		Rating later = Robolectric.buildActivity(Rating.class, rating).setup().get();
		later.findViewById(com.selvoro.marketing.R.id.ButtonRatingLater).performClick();
		assertNull(shadowOf(later).getNextStartedActivity());
		assertTrue(later.isFinishing());

		MainActivity b = main();
		b.onBackPressed();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(b.isFinishing());
		assertEquals(Exit.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Clicks a button of the newest dialog and idles so its posted work runs. The dialog must then
	 * be gone.
	 */
	private static void click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle(0);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void quitPostsTheFormOpensTheAnswerAndFinishes() throws Exception {
		StringBuilder body = new StringBuilder();
		// Port 0 takes any free local port. The handler keeps the posted body and answers with a
		// URL followed by a line break.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			body.append(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] answer = "https://store.example/more\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			Activity a = Robolectric.buildActivity(Activity.class).setup().get();
			// get() blocks until the background work is done; idle(0) then runs the part posted
			// back to the main looper.
			new Quit(a, true).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/", "pl=y&a=b").get();
			idle(0);
			assertEquals("pl=y&a=b", body.toString());
			Intent intent = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			// The answer's line break is gone from the opened URL.
			assertEquals("https://store.example/more", intent.getDataString());
			assertTrue(a.isFinishing());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void firstStartShowsAgeGateAStoredYearReturnsAtOnce() {
		// Without a stored year the gate is started for a result with AGEGATE_REQUEST and stays
		// open.
		MainActivity a = start(false).get();
		ShadowActivity.IntentForResult gate = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AgeGate.class.getName(), gate.intent.getComponent().getClassName());
		assertEquals(AgeGate.AGEGATE_REQUEST, gate.requestCode);
		assertFalse(Robolectric.buildActivity(AgeGate.class, gate.intent).setup().get().isFinishing());

		// With a stored year the gate finishes at once, and its result code is the year itself,
		// 1990.
		gate = shadowOf(start(true).get()).getNextStartedActivityForResult();
		AgeGate stored = Robolectric.buildActivity(AgeGate.class, gate.intent).setup().get();
		assertTrue(stored.isFinishing());
		assertEquals(1990, shadowOf(stored).getResultCode());
	}
}
