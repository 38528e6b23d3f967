/*
 * Checks ServerComm against a local HttpServer on a free loopback port that echoes each request as
 * method|query|body. call() builds a ServerComm for a fresh activity, sends one request and idles
 * the main looper for up to 10 s until the listener has set answer, so a missing answer shows as
 * null. onUiThread records whether the listener ran on the main looper.
 */
package com.selvoro.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ServerCommTest {

	private HttpServer server;
	private String url;
	private String answer;
	private boolean onUiThread;

	@Before
	public void startServer() throws Exception {
		// answers with the method, the query and the body it was sent
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The \A delimiter lets the match run over the whole stream, but . stops at a line
			// break, so only the body's first line is echoed.
			String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").findWithinHorizon(".*", 0);
			// getQuery is null when the URI has no query, so a request that carries its parameters
			// in the body shows null in the middle field.
			byte[] out = (exchange.getRequestMethod() + "|" + exchange.getRequestURI().getQuery() + "|" + body).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream o = exchange.getResponseBody()) {
				o.write(out);
			}
		});
		server.start();
		// Port 0 had the system choose a port; it is read back after start, so url holds the real
		// one.
		url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/call";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String call(ServerComm.Method method, String params) throws InterruptedException {
		ServerComm comm = new ServerComm(Robolectric.setupActivity(Activity.class));
		comm.setServerUrl(url);
		if (method != null) {
			comm.setMethod(method);
		}
		answer = null;
		comm.setServerCommListener(new ServerComm.OnServerCommListener() {
			public void onServerAsciiResponse(String serverResponse) {
				onUiThread = Looper.myLooper() == Looper.getMainLooper();
				answer = serverResponse;
			}

			public void onServerBitmapResponse(Bitmap serverResponse) {
			}
		});
		comm.connect(params);
		// The listener's call comes through the main looper, so it has to be idled for answer to
		// be set.
		for (long end = System.currentTimeMillis() + 10000; answer == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return answer;
	}

	@Test
	public void postSendsAFormBodyAndGetAQueryAndTheAnswerArrivesOnTheUiThread() throws Exception {
		// With no method set, ServerComm posts: the parameters travel as the body exactly as
		// given, and the query is null.
		assertEquals("POST|null|a=1&b=x%26y", call(null, "a=1&b=x%26y"));
		assertEquals(true, onUiThread);
		assertEquals("GET|a=1&b=2|", call(ServerComm.Method.METHOD_GET, "a=1&b=2"));
	}

	@Test
	public void aFailedCallHandsOnAnEmptyAnswer() throws Exception {
		server.stop(0);
		// With the server stopped the connection fails, yet the listener is still called, with an
		// empty string rather than null.
		assertEquals("", call(ServerComm.Method.METHOD_POST, "a=1"));
	}
}
