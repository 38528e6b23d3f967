/*
 * Loads one server page into a WebView in onCreate, and keeps navigation on the app's own host
 * inside that view.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a page of the ad server in a WebView, as Exit does: the page is on the app's own ad host
 * ("http://" + appNameUrl + ".android.adserver.example/android/ad/...", with the UserInfos
 * parameters), and links outside that host are opened externally with ACTION_VIEW.
 *
 * AppList and TubeOverviewActivity share this code: they extend AppPreview and override only
 * getPageUrl(params) to return their own page (appNameUrl is set before it is called); the layout,
 * the WebView settings and the link handling stay as they are here.
 */
public class AppPreview extends Activity {

	protected String appNameUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apppreview);

		// Derives the host label from the app name: it is lowercased and every character outside
		// a-z and 0-9 is dropped, so "Talking Joe!" gives "talkingjoe". The label is set before
		// getPageUrl runs, which the overrides rely on.
		appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]", "");

		WebView webView = (WebView) findViewById(R.id.WebViewAppPreview);
		webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// The user parameters are built once here, so every page variant gets the same query.
		webView.loadUrl(getPageUrl(UserInfos.UserParams(this)));
	}

	/**
	 * The page this screen shows. Subclasses override it with their own page.
	 */
	protected String getPageUrl(StringBuilder params) {
		return "http://" + appNameUrl + ".android.adserver.example/android/ad/apppreview/apppreview.pl?" + params;
	}

	public class LinkWebViewClient extends WebViewClient {
		// Links outside the app's own ad host are opened externally
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith("http://" + appNameUrl + "."))
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			else
				view.loadUrl(url);
			// Returning true in both branches tells the WebView this code handled the URL itself.
			return true;
		}
	}
}
