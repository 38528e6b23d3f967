/*
 * Runs the request off the main thread; onPostExecute then runs on the main thread. execute takes
 * the URL and an already encoded form body. Any failure turns into an empty answer, which only
 * finishes the activity when asked to.
 */
package com.selvoro.talking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Posts params[1] as a form body to params[0]; the answer, when there is one, is a URL that is
 * opened. Finishes the activity afterwards if asked to.
 */
public class Quit extends AsyncTask<String, Void, String> {

	private Activity activity;
	private boolean finish;

	public Quit(Activity activity, boolean finish) {
		this.activity = activity;
		this.finish = finish;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
			// Enabling output makes HttpURLConnection send the request as a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.getOutputStream().write(params[1].getBytes("UTF-8"));
			// Reads the whole response through the \A delimiter and trims it. An empty body makes
			// next() throw NoSuchElementException, which is caught below.
			return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next().trim();
		} catch (IOException | NoSuchElementException e) {
			System.out.println("[Quit] " + e);
			// An empty string tells onPostExecute there is no URL to open.
			return "";
		}
	}

	@Override
	protected void onPostExecute(String url) {
		// Any non-empty answer is parsed as a URI and opened.
		if (url.length() > 0) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		if (finish) {
			activity.finish();
		}
	}
}
