/*
 * Robolectric test of the Hub screen with ads switched on. It walks the tile grid row by row and
 * clicks each tile. Each click must start VideoAd, carrying the tile's target class from
 * Hub.INTENT_POOL and the expected category extra. It also checks that the last row is padded to
 * five cells. Fresh Hubs then show that both the close button and the surrounding frame finish the
 * screen without starting anything.
 */
package com.selvoro.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.selvoro.inapp.slideshowviewer.SlideShowViewerActivity;
import com.selvoro.inapp.textviewer.TextViewerMenuActivity;
import com.selvoro.marketing.AppPreview;
import com.selvoro.marketing.VideoAd;
import com.selvoro.settings.MyApplication;
import com.selvoro.talking.baum.TalkingJoeOstrich.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HubTest {

	@Test
	public void tilesInRowsOfFiveStartTheirTargetThroughVideoAdAndCloseFinishes() {
		// Set before the screen is built, since every tile below is expected to start VideoAd.
		MyApplication.Ads = true;
		Hub hub = Robolectric.setupActivity(Hub.class);
		LinearLayout rows = hub.findViewById(R.id.LinearLayoutHub);
		assertEquals(4, rows.getChildCount());
		// Only the tiles with a category get an entry; the other slots stay null, so those tiles
		// must send no ExtraCategory at all.
		String[] category = new String[19];
		category[5] = "jokes"; category[6] = "knowledge"; category[8] = "Shop1"; category[9] = "Space1"; category[10] = "Comic1";
		for (int i = 0; i < 20; i++) {
			// Five cells per row: tile i sits in row i / 5, column i % 5, e.g. tile 13 is row 2,
			// column 3.
			View cell = ((LinearLayout) rows.getChildAt(i / 5)).getChildAt(i % 5);
			if (i == 19) { // the last row is padded with a blank cell
				assertEquals(5, ((LinearLayout) rows.getChildAt(3)).getChildCount());
				assertNull(cell.getTag());
				break;
			}
			assertTrue(cell.performClick());
			Intent intent = shadowOf(hub).getNextStartedActivity();
			assertEquals(VideoAd.class.getName(), intent.getComponent().getClassName());
			String target = intent.getStringExtra("ExtraActivityTarget");
			assertEquals(Hub.INTENT_POOL[i], target);
			// The target must resolve to an activity declared in the manifest, not just be a class
			// name.
			assertNotNull(hub.getPackageManager().resolveActivity(new Intent().setClassName(hub, target), 0));
			assertEquals(category[i], intent.getStringExtra("ExtraCategory"));
		}
		assertEquals(TextViewerMenuActivity.class.getName(), Hub.INTENT_POOL[5]);
		assertEquals(SlideShowViewerActivity.class.getName(), Hub.INTENT_POOL[9]);
		assertEquals(AppPreview.class.getName(), Hub.INTENT_POOL[12]);
		// After clicking the tiles, the Hub itself is finishing.
		assertTrue(hub.isFinishing());

		// Each close view gets a new Hub, because the first one is already finishing and would
		// prove nothing.
		for (int id : new int[] { R.id.ButtonHubClose, R.id.FrameLayoutHub }) {
			Hub closing = Robolectric.setupActivity(Hub.class);
			closing.findViewById(id).performClick();
			assertTrue(closing.isFinishing());
			assertNull(shadowOf(closing).getNextStartedActivity());
		}
	}
}
