/*
 * Builds the query string added to ad-server page and redirect URLs. Each call makes a new builder
 * that callers may append to.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * The parameters every ad server call carries: name=value pairs joined by "&", values
 * URL-encoded so that no value holds "&" or "=".
 */
public class UserInfos {

	public static StringBuilder UserParams(Activity activity) {
		String version = "";
		try {
			// If the package lookup fails, version stays empty. A missing versionName is handled
			// by encode.
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		StringBuilder params = new StringBuilder();
		params.append("package=").append(encode(activity.getPackageName()));
		params.append("&app_version=").append(encode(version));
		params.append("&language=").append(encode(Locale.getDefault().getLanguage()));
		// The SDK level is a number, so it needs no encoding.
		params.append("&android=").append(Build.VERSION.SDK_INT);
		params.append("&device=").append(encode(Build.MODEL));
		return params;
	}

	private static String encode(String value) {
		try {
			// Null becomes an empty value, so the query gets "device=" rather than "device=null".
			// For example, "Pixel 5" encodes to "Pixel+5".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available in Java, so this branch only satisfies the checked
			// exception.
			return "";
		}
	}
}
