/*
 * Ads is static, so it keeps its value for the life of the process and is true again after every
 * start.
 */
package com.selvoro.settings;

import android.app.Application;

/**
 * The app's Application. Ads is read by every marketing part; the app is ad-supported.
 */
public class MyApplication extends Application {

	public static boolean Ads = true;
}
