/*
 * Drives the Exit activity under Robolectric. One test checks that both ad web views were loaded
 * with their ad_type and package parameters, and that exiting with the box ticked starts a store
 * search and finishes. The other checks that exiting unticked, by button or by the back key, only
 * finishes and starts nothing.
 */
package com.selvoro.talking.baum.TalkingJoeOstrich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Test
	public void loadsBothAdPagesAndTheTickedBoxOpensTheStoreSearch() {
		Exit exit = Robolectric.setupActivity(Exit.class);
		String page = "http://talkingjoeostrich.android.adserver.example/android/ad/intro/ad_inside.pl?ad_type=";
		String params = "&package=com.selvoro.talking.baum.TalkingJoeOstrich&app_version=1.0&";
		String first = shadowOf((WebView) exit.findViewById(R.id.WebViewAdExit1)).getLastLoadedUrl();
		String second = shadowOf((WebView) exit.findViewById(R.id.WebViewAdExit2)).getLastLoadedUrl();
		// startsWith rather than equals, so whatever Exit appends after the fixed parameters is
		// not pinned; the URL doubles as the failure message.
		assertTrue(first, first.startsWith(page + "ad1" + params));
		assertTrue(second, second.startsWith(page + "ad2" + params));

		((CheckBox) exit.findViewById(R.id.CheckBoxExit)).setChecked(true);
		exit.findViewById(R.id.ButtonExit).performClick();
		Intent store = shadowOf(exit).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pub:\"Example Publisher\"", store.getData().toString());
		assertTrue(exit.isFinishing());
	}

	@Test
	public void untickedExitAndBackOnlyFinish() {
		Exit exit = Robolectric.setupActivity(Exit.class);
		exit.findViewById(R.id.ButtonExit).performClick();
		assertNull(shadowOf(exit).getNextStartedActivity());
		assertTrue(exit.isFinishing());

		// A fresh activity is needed, since the first one is already finishing.
		Exit back = Robolectric.setupActivity(Exit.class);
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(shadowOf(back).getNextStartedActivity());
		assertTrue(back.isFinishing());
	}
}
