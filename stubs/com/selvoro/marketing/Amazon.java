// Stand-in for the Amazon banner network wrapper: no ad network is reachable, so start() reports no banner.
package com.selvoro.marketing;

import android.app.Activity;
import android.widget.LinearLayout;

public class Amazon {

	private Ad.OnAdListener listener;

	public Amazon(Activity activity, LinearLayout parent) {
	}

	public void setOnAmazonListener(Ad.OnAdListener listener) {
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
