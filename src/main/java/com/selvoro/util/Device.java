/*
 * Decides whether a device counts as a tablet by its screen-size bucket.
 */
package com.selvoro.util;

import android.content.Context;
import android.content.res.Configuration;

public class Device {

	/**
	 * A tablet has a large or xlarge screen.
	 */
	public static boolean isTablet(Context context) {
		// Masking leaves only the size bits; undefined, small and normal sizes stay below large
		// and give false.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
