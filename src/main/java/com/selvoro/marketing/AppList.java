/*
 * Shows the ad server's app-list page and passes the CallBy extra of the launching intent on as
 * call_by.
 */
package com.selvoro.marketing;

/**
 * The ad server's list of apps, for the screen named by the extra CallBy.
 */
public class AppList extends AppPreview {

	@Override
	protected String getPageUrl(StringBuilder params) {
		return "http://" + appNameUrl + ".android.adserver.example/android/ad/applist/applist.pl?call_by="
				+ getIntent().getStringExtra("CallBy") + "&" + params;
	}
}
