/*
 * Checks the banner ad on the text viewer detail screen under Robolectric. When every request
 * fails, the banner falls back to a cached house banner whose click opens a redirect. A local HTTP
 * server records which files the ad code asks for, and a family app gets no banner at all. route
 * points the app's https calls at that server, and house waits until the fallback image shows.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.inapp.textviewer.TextViewerDetailActivity;
import com.selvoro.settings.MyApplication;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

	private TextViewerDetailActivity open(boolean familyApp) {
		MyApplication.Ads = true;
		Ad.familyAppCategory = familyApp;
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		Intent intent = new Intent().putExtra("ExtraCategory", "jokes").putExtra("ExtraSubCategory", "School").putExtra("ExtraLanguage", "en");
		return Robolectric.buildActivity(TextViewerDetailActivity.class, intent).setup().get();
	}

	// the house banner, once every network has failed
	private static ImageView house(LinearLayout banner) throws InterruptedException {
		ImageView house = null;
		// Waits up to 20 s of real time. Background threads run on the wall clock, while posted
		// callbacks run only when the main looper is idled, so each round does both.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline && (house == null || house.getDrawable() == null || house.getVisibility() != View.VISIBLE)) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The house view is the first child of the banner's first child, a FrameLayout. The
			// loop ends once that view has a drawable and is visible.
			house = (ImageView) ((FrameLayout) banner.getChildAt(0)).getChildAt(0);
		}
		return house;
	}

	@Test
	public void everyNetworkFailsSoTheCachedHouseBannerShowsAndOpensItsRedirect() throws Exception {
		TextViewerDetailActivity detail = open(false);
		LinearLayout banner = detail.findViewById(com.selvoro.inapp.textviewer.R.id.LinearLayoutTextViewerDetailAd);
		ImageView house = house(banner);
		assertEquals(1, banner.getChildCount());
		assertEquals(View.VISIBLE, house.getVisibility());
		assertNotNull(house.getDrawable());

		installBrowser();
		house.performClick();
		Intent redirect = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, redirect.getAction());
		String url = redirect.getDataString();
		assertTrue(url, url.startsWith("https://ads.example/android/ad/banner/house_redirect_banner.pl?package="));
		// The redirect ends with the id of the banner that AdSelect seeds into its cache.
		assertTrue(url, url.endsWith("&redirect_id=com.example.bannerapp"));
	}

	@Test
	public void theUpdateMarkerFetchesTheDynamicListOnceAndItsNetworksAreTried() throws Exception {
		// The server handler adds to the list from its own thread while the test reads it, so the
		// list must be thread-safe.
		List<String> asked = new CopyOnWriteArrayList<>();
		// Port 0 asks for a free port on the loopback address; getAddress returns the one chosen.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/android/ad/talking/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			// Paths ending in .txt get the update marker; any other path gets a single class name
			// as the network list.
			byte[] out = (exchange.getRequestURI().getPath().endsWith(".txt") ? "[UPDATE_DATA]" : "com.selvoro.marketing.AdMob").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream o = exchange.getResponseBody()) {
				o.write(out);
			}
		});
		server.start();
		route(server.getAddress().getPort());
		try {
			LinearLayout banner = open(false).findViewById(com.selvoro.inapp.textviewer.R.id.LinearLayoutTextViewerDetailAd);
			assertEquals(View.VISIBLE, house(banner).getVisibility());
			// Exactly two requests arrive, in this order: the marker file, then the list once,
			// with no repeat while the house banner is awaited.
			assertEquals("[/android/ad/talking/ad_top_v5.txt, /android/ad/talking/ad_top.pl]", asked.toString());
		} finally {
			// Setting the port back to 0 makes every https call fail again for later tests in the
			// same JVM.
			route(0);
			server.stop(0);
		}
	}

	@Test
	public void anAdWithoutALayoutStartsAndStops() {
		MyApplication.Ads = true;
		Ad ad = new Ad(Robolectric.setupActivity(Activity.class), false);
		// start(0) and destroy(true) run without any banner layout and must not throw.
		ad.start(0);
		shadowOf(Looper.getMainLooper()).idle();
		ad.destroy(true);
	}

	private static volatile int port;

	// sends the app's https calls to a local server on that port; with 0 they fail, as offline
	private static void route(int to) {
		port = to;
		// setURLStreamHandlerFactory can be called only once per JVM and throws an Error after
		// that. The catch keeps the first factory, which reads port on every open, so later routes
		// still take effect.
		try {
			// Only https is taken over; returning null leaves every other scheme, including the
			// local http call, to the default handlers.
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				protected URLConnection openConnection(URL u) throws IOException {
					if (port == 0) throw new IOException("offline");
					// getFile keeps the path and query, so the request reaches the server's
					// context path unchanged.
					return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	@Test
	public void anAdForAFamilyAppShowsNothing() {
		TextViewerDetailActivity detail = open(true);
		// Sixty-one seconds of looper time lets any timed ad step run; the banner must still have
		// no children.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(0, ((LinearLayout) detail.findViewById(com.selvoro.inapp.textviewer.R.id.LinearLayoutTextViewerDetailAd)).getChildCount());
	}

	// a browser for https links, so that QualityAssurance.isIntentAvailable finds one
	public static void installBrowser() {
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
	}
}
