// Stand-in for the AdMob banner network wrapper: no ad network is reachable, so start() reports no banner.
package com.selvoro.marketing;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdMob {

	private Ad.OnAdListener listener;

	public AdMob(Activity activity, LinearLayout parent) {
	}

	public void setOnAdMobListener(Ad.OnAdListener listener) {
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
