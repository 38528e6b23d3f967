// Stand-in for the InMobi banner network wrapper: no ad network is reachable, so start() reports no banner.
package com.selvoro.marketing;

import android.app.Activity;
import android.widget.LinearLayout;

public class InMobiAd {

	private Ad.OnAdListener listener;

	public InMobiAd(Activity activity, LinearLayout parent) {
	}

	public void setOnInMobiListener(Ad.OnAdListener listener) {
		this.listener = listener;
	}

	public void start() {
		listener.isAdAvailable(false);
	}
}
