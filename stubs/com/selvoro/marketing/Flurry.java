// Stand-in for the Flurry banner network wrapper: no ad network is reachable, so start() reports no banner.
package com.selvoro.marketing;

import android.app.Activity;
import android.widget.LinearLayout;

public class Flurry {

	private Ad.OnAdListener listener;

	public Flurry(Activity activity, LinearLayout parent) {
	}

	public void setOnFlurryListener(Ad.OnAdListener listener) {
		this.listener = listener;
	}

	public void start() {
		listener.isAdAvailable(false);
	}

	public void stop() {
	}

	public void destroy() {
	}
}
