/*
 * Tests the VideoAd chain under Robolectric. Each provider activity hands on to the next until the
 * house ad, VideoAdDefault, which goes on to the caller's target. VideoAd keeps its lock time,
 * provider index and pool in static fields. reset therefore sets them back by reflection before
 * each test, along with the VideoInit singleton and an adult age-gate year. The static helpers are
 * shared with VideoAdRulesTest; toHouseAd follows started intents one activity at a time and
 * records each class it meets.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvoro.settings.MyApplication;
import com.selvoro.talking.baum.TalkingJoeOstrich.R;
import com.selvoro.util.AgeGate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

	static final String TARGET = AgeGate.class.getName();

	/**
	 * This works for static fields only, since the null receiver is valid just for those.
	 */
	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static long lockLeft() throws Exception {
		Field f = VideoAd.class.getDeclaredField("timeLocked");
		f.setAccessible(true);
		// The result is negative once the lock time has passed.
		return f.getLong(null) - System.currentTimeMillis();
	}

	@Before
	public void reset() throws Exception {
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		MyApplication.Ads = true;
		set(VideoAd.class, "timeLocked", 0L);
		set(VideoAd.class, "provider", 0);
		set(VideoAd.class, "providerPool", new ArrayList<String>());
		set(VideoInit.class, "videoInit", null);
		VideoInit.familyAppCategory = false;
		VideoInit.familyAppDelay = 0;
		// an adult user: the gate stored a year of birth
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("agegate_year", 1980).commit();
	}

	static Intent videoAd(String target) {
		return new Intent(RuntimeEnvironment.getApplication(), VideoAd.class).putExtra(VideoAd.EXTRA_ACTIVITY_TARGET, target);
	}

	// the next started activity; real threads (server call, timers) must post first
	static Intent next(Activity a) throws InterruptedException {
		// Polls for up to 10 s and returns null if nothing was started by then.
		long end = System.currentTimeMillis() + 10000;
		Intent n;
		while ((n = shadowOf(a).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return n;
	}

	static String name(Intent i) {
		return i.getComponent().getClassName();
	}

	private final List<String> seen = new ArrayList<String>();

	private VideoAdDefault toHouseAd(Intent start) throws Exception {
		Activity a = Robolectric.buildActivity(VideoAd.class, start).setup().get();
		// Each found intent is built into its own activity, which then hands on in turn.
		while (!(a instanceof VideoAdDefault)) {
			Intent n = next(a);
			seen.add(name(n).replace("com.selvoro.marketing.", ""));
			a = Robolectric.buildActivity(Class.forName(name(n)).asSubclass(Activity.class), n).setup().get();
		}
		return (VideoAdDefault) a;
	}

	@Test
	public void chainEndsInHouseAdThenTargetGetsExtrasAndVideoAdsLock30s() throws Exception {
		Intent start = videoAd(TARGET).putExtra("Extra", "x");
		long before = System.currentTimeMillis();
		VideoAdDefault ad = toHouseAd(start);
		// This is the absolute lock time: it must be set after the chain began and no later than
		// 30 s past now.
		long lock = lockLeft() + System.currentTimeMillis();
		assertTrue(lock >= before + 30000 && lock <= System.currentTimeMillis() + 30000);
		// The full order the chain takes here, ending at the house ad.
		assertEquals("[YuMe, AdXInterstitial, AdX1Interstitial, AdX2Interstitial, AdX3Interstitial, AdMobInterstitial, AdColony,"
				+ " AmazonActivity, FlurryInterstitial, KaufcomAdActivity, Kaufcom, VideoAdDefault]", seen.toString());
		// Child 1 of the frame holds the house image.
		ImageView image = (ImageView) ((FrameLayout) ad.findViewById(R.id.FrameLayoutVideoAd)).getChildAt(1);
		assertNotNull(image.getDrawable());

		AdTest.installBrowser();
		image.performClick();
		// The click starts the target first and the redirect second.
		Intent target = shadowOf(ad).getNextStartedActivity();
		Intent redirect = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, redirect.getAction());
		assertTrue(redirect.getDataString().matches("https://ads.example/android/ad/banner/house_redirect_banner.pl\\?package=.+&redirect_id=com.example.interstitialapp"));
		assertEquals(TARGET, name(target));
		// Extras given to VideoAd reach the target unchanged.
		assertEquals("x", Robolectric.buildActivity(AgeGate.class, target).setup().get().getIntent().getStringExtra("Extra"));

		Activity again = Robolectric.buildActivity(VideoAd.class, start).setup().get();
		// Inside the 30 s lock, VideoAd starts the target directly and finishes.
		assertEquals(TARGET, name(shadowOf(again).getNextStartedActivity()));
		assertTrue(again.isFinishing());
	}

	@Test
	public void houseAdGoesOnOnceOnBackOrAfter5sAndAtOnceWithoutImage() throws Exception {
		VideoAdDefault ad = toHouseAd(videoAd(TARGET));
		ad.onBackPressed();
		// Two back presses give only one start.
		ad.onBackPressed();
		assertEquals(TARGET, name(shadowOf(ad).getNextStartedActivity()));
		assertNull(shadowOf(ad).getNextStartedActivity());

		set(VideoAd.class, "timeLocked", 0L);
		ad = toHouseAd(videoAd(TARGET));
		long shown = System.currentTimeMillis();
		assertEquals(TARGET, name(next(ad)));
		// Waiting for the timer shows that the house ad moves on by itself after about 5 s; 4900
		// allows 100 ms of clock slack.
		assertTrue(System.currentTimeMillis() - shown >= 4900);

		// Emptying the cached interstitial images leaves the house ad with no image to show.
		for (File f : new File(Environment.getExternalStorageDirectory(), "Android/data/kc_sys_media1/it").listFiles())
			f.delete();
		Activity empty = Robolectric.buildActivity(VideoAdDefault.class).setup().get();
		// With no image, it starts the target at once.
		assertEquals(TARGET, name(shadowOf(empty).getNextStartedActivity()));
	}

	@Test
	public void terminateOrNoTargetStartsNothingAndOnlyFinishes() throws Exception {
		// Passing *TERMINATE* as the target ends the chain without starting anything.
		Intent terminate = videoAd("*TERMINATE*");
		VideoAdDefault ad = toHouseAd(terminate);
		ad.onBackPressed();
		assertTrue(ad.isFinishing());
		assertNull(shadowOf(ad).getNextStartedActivity());
		// now inside the lock: VideoAd itself ends the chain
		for (Intent i : new Intent[] { terminate, new Intent(ad, VideoAd.class) }) {
			// Both the terminate target and an intent with no target finish without starting
			// anything.
			Activity a = Robolectric.buildActivity(VideoAd.class, i).setup().get();
			assertTrue(a.isFinishing());
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void vungleWithoutVideoHandsTheChainOnOnce() throws Exception {
		ActivityController<Vungle> vungle = Robolectric.buildActivity(Vungle.class).setup();
		// Without a video ready, this provider hands on to the house ad at once.
		assertEquals(VideoAdDefault.class.getName(), name(shadowOf(vungle.get()).getNextStartedActivity()));
		vungle.pause().resume();
		// Pausing and resuming must not hand on a second time.
		assertNull(shadowOf(vungle.get()).getNextStartedActivity());
	}
}
