// Stand-in for the Adshandy banner network wrapper: no ad network is reachable, so start() reports no banner.
package com.selvoro.marketing;

import android.app.Activity;
import android.widget.LinearLayout;

public class Adshandy {

	private Ad.OnAdListener listener;

	public Adshandy(Activity activity, LinearLayout parent) {
	}

	public void setOnAdshandyListener(Ad.OnAdListener listener) {
		this.listener = listener;
	}

	public void start() {
		listener.isAdAvailable(false);
	}

	public void stop() {
	}

	public void destroy(boolean finishing) {
	}
}
