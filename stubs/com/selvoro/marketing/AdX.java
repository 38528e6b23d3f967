// Stand-in for the AdX banner network wrapper: no ad network is reachable, so start() reports no banner.
package com.selvoro.marketing;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdX {

	private Ad.OnAdListener listener;

	public AdX(Activity activity, LinearLayout parent) {
	}

	public void setOnAdXListener(Ad.OnAdListener listener) {
		this.listener = listener;
	}

	public void start() {
		listener.isAdAvailable(false);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void stop() {
	}

	public void destroy() {
	}
}
