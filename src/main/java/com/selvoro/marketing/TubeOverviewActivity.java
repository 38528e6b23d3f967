/*
 * Shows the ad server's video overview page; everything else comes from AppPreview.
 */
package com.selvoro.marketing;

/**
 * The ad server's overview of videos.
 */
public class TubeOverviewActivity extends AppPreview {

	@Override
	protected String getPageUrl(StringBuilder params) {
		return "http://" + appNameUrl + ".android.adserver.example/android/ad/tubeoverview/tubeoverview.pl?" + params;
	}
}
