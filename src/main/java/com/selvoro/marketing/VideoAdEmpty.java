/*
 * Has no layout. onCreate hands over at once to VideoAd.checkout with the same true flag that
 * VideoAdDefault passes.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.os.Bundle;

/**
 * The slot the ad server leaves empty: goes on to the target at once.
 */
public class VideoAdEmpty extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoAd.checkout(this, true);
	}
}
