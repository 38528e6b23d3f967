// Stand-in for the Vungle SDK's VunglePub: no ad server is reachable, so no video is ever available.
package com.vungle.sdk;

import android.content.Context;

public class VunglePub {

	public interface EventListener {
		void onVungleAdStart();
		void onVungleAdEnd();
		void onVungleView(double watchedMillis, double totalMillis);
	}

	public static void init(Context context, String appId, int age, int gender) {
	}

	public static void setEventListener(EventListener listener) {
	}

	public static void setAutoRotation(boolean autoRotation) {
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static boolean isVideoAvailable() {
		return false;
	}

	// No video is ever available, so there is nothing to display.
	public static void displayAdvert() {
	}
}
