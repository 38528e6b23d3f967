// Stand-in for the Google Analytics service: only logs activity start and stop.
package com.selvoro.api;

import android.app.Activity;

public class GoogleAnalytics {

	public static void activityStart(Activity activity) {
		System.out.println("[GoogleAnalytics] activityStart: " + activity.getClass().getName());
	}

	public static void activityStop(Activity activity) {
		System.out.println("[GoogleAnalytics] activityStop: " + activity.getClass().getName());
	}
}
