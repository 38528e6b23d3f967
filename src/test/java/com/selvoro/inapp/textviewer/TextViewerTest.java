/*
 * Drives the jokes section end to end under Robolectric: a hub tile, the subcategory menu and the
 * detail viewer. The tile click goes out as a video-ad intent. The test rebuilds the real target
 * from it and starts that itself, so no ad chain runs. The helpers read the detail text, click
 * navigation views and send a down/up touch pair that acts as a swipe; all of them work on the
 * detail field.
 */
package com.selvoro.inapp.textviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.selvoro.marketing.Ad;
import com.selvoro.marketing.VideoAd;
import com.selvoro.settings.MyApplication;
import com.selvoro.talking.Hub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TextViewerTest {

	private TextViewerDetailActivity detail;

	private String text() {
		return ((TextView) detail.findViewById(R.id.TextViewTextViewerDetailContent)).getText().toString();
	}

	private void move(int id) {
		detail.findViewById(id).performClick();
	}

	private void swipe(float fromX, float toX) {
		TextView view = detail.findViewById(R.id.TextViewTextViewerDetailContent);
		// Only the x positions differ between down and up, so the horizontal direction alone
		// decides the swipe.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	@Test
	public void jokesTileOpensMenuThenDetailWhichMovesWrapsShowsVideoAdAndReopensWhereLeft() {
		MyApplication.Ads = true;
		Ad.familyAppCategory = false;
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();

		Hub hub = Robolectric.setupActivity(Hub.class);
		hub.findViewById(R.id.LinearLayoutHub).findViewWithTag(5).performClick();
		Intent viaVideoAd = shadowOf(hub).getNextStartedActivity();
		// The class to open comes from the ExtraActivityTarget extra; putExtras carries over all
		// of the hub's extras so the menu gets what the hub sent.
		Intent toMenu = new Intent().setClassName(hub, viaVideoAd.getStringExtra("ExtraActivityTarget")).putExtras(viaVideoAd);
		TextViewerMenuActivity menu = Robolectric.buildActivity(TextViewerMenuActivity.class, toMenu).setup().get();
		ListView list = menu.findViewById(R.id.ListViewTextViewerMenu);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Animals", list.getAdapter().getItem(0));
		assertEquals("School", list.getAdapter().getItem(1));

		list.performItemClick(null, 0, 0);
		Intent toDetail = shadowOf(menu).getNextStartedActivity();
		ActivityController<TextViewerDetailActivity> controller = Robolectric.buildActivity(TextViewerDetailActivity.class, toDetail).setup();
		detail = controller.get();
		assertEquals("Animals", ((TextView) detail.findViewById(R.id.TextViewTextViewerDetailMainTitle)).getText().toString());
		String first = text();
		assertTrue(first.startsWith("Why do ostriches never play hide and seek?"));

		move(R.id.ImageViewTextViewerDetailNavPrev); // wraps back to the last of four
		String last = text();
		move(R.id.ImageViewTextViewerDetailNavNext);
		assertEquals(first, text());
		swipe(200, 50); // to the left: next
		String second = text();
		swipe(50, 200); // to the right: back
		assertEquals(first, text());
		// Counting every button press and swipe as a move, this is the fifth. The sixth lands on
		// the third text and the seventh back on the last.
		move(R.id.ImageViewTextViewerDetailNavNext);
		move(R.id.ImageViewTextViewerDetailNavNext);
		String third = text();
		move(R.id.ImageViewTextViewerDetailNavNext);
		assertEquals(last, text());
		// Comparing neighbours around the wrap shows that the four texts are distinct.
		assertFalse(first.equals(second) || second.equals(third) || third.equals(last) || last.equals(first));
		move(R.id.ImageViewTextViewerDetailNavNext); // eighth move: wraps to the first
		assertEquals(first, text());
		// No ad has started through the eighth move.
		assertNull(shadowOf(detail).getNextStartedActivity());
		move(R.id.ImageViewTextViewerDetailNavNext); // ninth move
		assertEquals(VideoAd.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		move(R.id.ImageViewTextViewerDetailNavMenu);
		assertTrue(detail.isFinishing());
		controller.pause().stop().destroy();
		// Reopening with the same intent starts at the second text, because the ninth move left
		// the viewer there before the menu button finished it.
		detail = Robolectric.buildActivity(TextViewerDetailActivity.class, toDetail).setup().get();
		assertEquals(second, text());
	}
}
