/*
 * Builds and runs a single HTTP request for an activity. Callers set the URL, an optional scheme,
 * the method and the listener, then call connect. Each connect starts its own thread, so several
 * calls can run at once and answer in any order. The worker reads the fields only when it runs,
 * builds the final URL, reads the whole body and passes the result to deliver, which posts it
 * through the activity.
 */
package com.selvoro.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One asynchronous HTTP call. The answer reaches the listener on the UI thread: an image as a
 * Bitmap, anything else as text, and "" when the call fails.
 */
public class ServerComm {

	public enum Protocol {
		PROTOCOL_HTTP, PROTOCOL_HTTPS
	}

	public enum Method {
		METHOD_GET, METHOD_POST
	}

	public interface OnServerCommListener {
		public void onServerAsciiResponse(String serverResponse);

		public void onServerBitmapResponse(Bitmap serverResponse);
	}

	private static final int TIMEOUT = 5000;

	private Activity activity;
	private String serverUrl;
	private Protocol protocol;
	private Method method = Method.METHOD_POST;
	private OnServerCommListener listener;

	public ServerComm(Activity activity) {
		this.activity = activity;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * Sets the scheme of the server URL.
	 */
	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public void setServerCommListener(OnServerCommListener listener) {
		this.listener = listener;
	}

	/**
	 * Calls the server off the UI thread. GET appends params as the query, POST sends them as a
	 * form body; null sends none.
	 */
	public void connect(final String params) {
		new Thread() {
			public void run() {
				String text = "";
				Bitmap bitmap = null;
				try {
					String url = serverUrl;
					if (protocol != null) {
						url = (protocol == Protocol.PROTOCOL_HTTPS ? "https" : "http") + url.substring(url.indexOf("://"));
					}
					if (method == Method.METHOD_GET && params != null) {
						// For example, params "x=1" turn "/a.pl" into "/a.pl?x=1" and "/a.pl?p=2"
						// into "/a.pl?p=2&x=1".
						url += (url.indexOf("?") > -1 ? "&" : "?") + params;
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// The 5000 ms limit applies to connecting and to each read; a timeout lands in
					// the catch.
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					// With null params nothing is written, and the request method stays at
					// HttpURLConnection's default, GET.
					if (method == Method.METHOD_POST && params != null) {
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write(params.getBytes("UTF-8"));
						out.close();
					}
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						body.write(buffer, 0, read);
					}
					in.close();
					String type = connection.getContentType();
					if (type != null && type.startsWith("image/")) {
						// decodeByteArray gives null for bytes it cannot decode, and the listener
						// then gets the empty text instead.
						bitmap = BitmapFactory.decodeByteArray(body.toByteArray(), 0, body.size());
					} else {
						text = body.toString("UTF-8");
					}
					connection.disconnect();
				} catch (Exception e) {
					text = "";
					bitmap = null;
				}
				deliver(text, bitmap);
			}
		}.start();
	}

	private void deliver(final String text, final Bitmap bitmap) {
		// The listener is read on the worker thread; if none is set, the result is dropped.
		if (listener == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (bitmap != null) {
					listener.onServerBitmapResponse(bitmap);
				} else {
					listener.onServerAsciiResponse(text);
				}
			}
		});
	}
}
