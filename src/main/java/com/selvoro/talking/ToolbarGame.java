/*
 * Looks up the scroll view at construction, so the activity's content view must already be set.
 * scrollBottomAndTop queues a scroll down and, one second later, a scroll back up.
 */
package com.selvoro.talking;

import android.app.Activity;
import android.view.View;
import android.widget.ScrollView;

import com.selvoro.talking.baum.TalkingJoeOstrich.R;

/**
 * The game toolbar: a vertical scroll view holding the touch icons.
 */
public class ToolbarGame {

	private static final int SCROLL_BACK_DELAY = 1000; // ms at the bottom

	private ScrollView scrollView;

	public ToolbarGame(Activity activity) {
		scrollView = (ScrollView) activity.findViewById(R.id.ScrollViewMainToolbarGame);
	}

	/**
	 * Scrolls to the bottom and back to the top, showing that the toolbar scrolls.
	 */
	public void scrollBottomAndTop() {
		// Posted rather than called directly, so the scroll runs after layout has given the
		// content its height.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
		// Both runnables are queued at the same time, so the bottom stays in view for about
		// SCROLL_BACK_DELAY.
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_UP);
			}
		}, SCROLL_BACK_DELAY);
	}
}
