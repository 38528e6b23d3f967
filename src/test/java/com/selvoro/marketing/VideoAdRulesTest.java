/*
 * Checks how VideoAd reads a server answer and applies its time rules: provider order, the
 * timelocked key, the order used for a child, a time override and the family-app wait. answer
 * starts VideoAd inside a lock, then sets the lock to an old moment so that any change stands out.
 * It then feeds the text straight to the private setData. State and helpers come from VideoAdTest,
 * whose reset runs before each test.
 */
package com.selvoro.marketing;

import static com.selvoro.marketing.VideoAdTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.selvoro.util.AgeGate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class VideoAdRulesTest {

	@Before
	public void reset() throws Exception {
		new VideoAdTest().reset();
	}

	// hands a server answer to a VideoAd (started inside a lock, so it has sent nothing)
	private static Activity answer(String data) throws Exception {
		set(VideoAd.class, "timeLocked", Long.MAX_VALUE);
		VideoAd v = Robolectric.buildActivity(VideoAd.class).setup().get();
		set(VideoAd.class, "provider", 0);
		set(VideoAd.class, "providerPool", new ArrayList<String>());
		set(VideoAd.class, "timeLocked", 1234L);
		// A lock time of 1234 ms after the epoch lies long past, so a lockLeft near 1234 minus now
		// means setData left the lock alone.
		Method setData = VideoAd.class.getDeclaredMethod("setData", String.class);
		setData.setAccessible(true);
		setData.invoke(v, data);
		return v;
	}

	@Test
	public void answerSetsLockAndOrderSkippingEntriesThatAreNoLocalProvider() throws Exception {
		// The unknown class is skipped and the second entry starts first. timelocked:45 moves the
		// lock to 45 s from now, hence 40000 to 45000 ms left.
		Activity v = answer("org.example.Unknown,com.selvoro.marketing.Kaufcom,timelocked:45");
		assertTrue(lockLeft() > 40000 && lockLeft() <= 45000);
		Activity kaufcom = Robolectric.buildActivity(Kaufcom.class, shadowOf(v).getNextStartedActivity()).setup().get();
		// the ",timelocked:45" entry is no provider either: the house ad follows
		assertEquals(VideoAdDefault.class.getName(), name(shadowOf(kaufcom).getNextStartedActivity()));

		// no key: the lock stays; AdCode.VIDEOAD_PROVIDER_BLACKLIST is "," here, so it skips nothing
		v = answer("com.selvoro.marketing.YuMe");
		// The 1000 ms delta covers the time passing between the two clock reads.
		assertEquals(1234L - System.currentTimeMillis(), lockLeft(), 1000);
		assertEquals(YuMe.class.getName(), name(shadowOf(v).getNextStartedActivity()));

		// only the digits right after the key count: none keep the lock
		answer("com.selvoro.marketing.YuMe,timelocked:");
		assertEquals(1234L - System.currentTimeMillis(), lockLeft(), 1000);
		// The later entry's long run of digits is not read as a lock time; 45 still gives about 45
		// s.
		answer("com.selvoro.marketing.YuMe,timelocked:45,org.example.Ad12345678901234567890");
		assertTrue(lockLeft() > 40000 && lockLeft() <= 45000);
	}

	@Test
	public void anEmptyAnswerForAChildTakesTheKidsOrder() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		// A stored year eight years back makes the user a child, and the empty answer then starts
		// the first class of the kids order.
		PreferenceManager.getDefaultSharedPreferences(host).edit().putInt("agegate_year", Calendar.getInstance().get(Calendar.YEAR) - 8).commit();
		assertEquals(AdXInterstitial.class.getName(), name(shadowOf(answer("")).getNextStartedActivity()));
	}

	@Test
	public void timeOverrideLocksInMilliseconds() throws Exception {
		Activity a = Robolectric.buildActivity(VideoAd.class, videoAd(TARGET).putExtra(VideoAd.EXTRA_TIME_OVERRIDE, 60000L)).setup().get();
		assertEquals(TARGET, name(shadowOf(a).getNextStartedActivity()));
		// A value of 60000 in the extra gives a lock of just under 60 s, so the value is read as
		// milliseconds.
		assertTrue(lockLeft() > 55000 && lockLeft() < 60000);
	}

	@Test
	public void familyAppWaits30sThenSendsTheYearOfBirth() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		// getInstance with true turns on the family-app flag that VideoAd then reads.
		VideoInit.getInstance(host, true);
		assertTrue(VideoInit.familyAppCategory);
		Activity a = Robolectric.buildActivity(VideoAd.class, videoAd(TARGET)).setup().get();
		assertEquals(TARGET, name(shadowOf(a).getNextStartedActivity()));
		// In a family app the first call goes straight to the target and locks for 30 s.
		assertTrue(lockLeft() > 25000 && lockLeft() <= 30000);

		set(VideoAd.class, "timeLocked", 0L); // the 30 s have passed
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The request carrying the year of birth shows up on standard output, so the test captures
		// it and restores System.out in finally.
		System.setOut(new PrintStream(sent, true));
		try {
			a = Robolectric.buildActivity(VideoAd.class, videoAd(TARGET)).setup().get();
			assertEquals(YuMe.class.getName(), name(next(a)));
		} finally {
			System.setOut(out);
		}
		assertTrue(sent.toString().contains("&y=" + AgeGate.getYearOfBirth(host)));
	}
}
