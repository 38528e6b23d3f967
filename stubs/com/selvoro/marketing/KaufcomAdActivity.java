// Stand-in for the Kaufcom ad video ad activity: no ad network is reachable, so it has no video and hands the chain on.
package com.selvoro.marketing;

import android.app.Activity;
import android.os.Bundle;

public class KaufcomAdActivity extends Activity {

	static void init(Activity activity) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoAd.checkout(this, false);
	}
}
