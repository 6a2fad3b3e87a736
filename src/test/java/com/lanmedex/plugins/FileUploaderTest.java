/*
 * Drives the FileUploader plugin end to end through the page bridge, against a local HTTP server
 * that each test starts on a free loopback port. The server's /upload handler stores the request
 * body and Cookie header in fields and replies with the status held in answer and the body
 * "stored". The upload finishes on another thread and reports back through loadUrl on the main
 * looper. So tests poll with sentUntil, which idles the looper until the expected callback
 * statement appears among the URLs that PageShadow logged.
 */
package com.lanmedex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.lanmedex.LanmeDexActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileUploaderTest.PageShadow.class)
public class FileUploaderTest {
	/** Keeps every statement sent to the page, not just the last. */
	@Implements(WebView.class)
	public static class PageShadow extends ShadowWebView {
		/**
		 * ShadowWebView keeps only the last loaded URL. This list keeps every one in order, so
		 * progress calls that are later overwritten can still be checked.
		 */
		final List<String> sent = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			sent.add(url);
			// Calling through keeps getLastLoadedUrl working for tests that read it.
			super.loadUrl(url);
		}
	}

	private LanmeDexActivity activity;
	private HttpServer server;
	private String url;
	/**
	 * The status the server replies with. Tests change it before uploading to pick the success or
	 * the failure callback.
	 */
	private int answer = 201;
	private String received;
	private String cookie;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, which the url line reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) != -1; )
				body.write(b);
			// The whole body is read before any response is sent. The fields are written on the
			// server's thread and read by the test after sentUntil.
			received = body.toString("UTF-8");
			cookie = exchange.getRequestHeaders().getFirst("Cookie");
			// The length 6 is the byte count of "stored", so the two must change together.
			exchange.sendResponseHeaders(answer, 6);
			exchange.getResponseBody().write("stored".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
		activity = Robolectric.buildActivity(LanmeDexActivity.class).setup().get();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private JSONObject upload(String action, String file) throws Exception {
		// The arguments come in the order the test's asserts tie to them: the success, failure and
		// progress callback names, the target URL, the file path or URI, the form field name, the
		// file name, the MIME type, and then an object of extra form fields.
		JSONArray args = new JSONArray().put("done").put("failed").put("progress").put(url).put(file)
			.put("scan").put("scan.txt").put("text/plain")
			.put(new JSONObject().put("patient", "p-17").put("visit", "2026-12-16"));
		return PluginsTest.exec(activity, "FileUploader", action, args.toString());
	}

	/** What the page got, once the upload has sent it the given statement. */
	private List<String> sentUntil(String statement) throws Exception {
		List<String> sent = ((PageShadow) Shadow.extract(activity.appView)).sent;
		// 500 tries with 20 ms sleeps give the upload roughly ten seconds before the test fails.
		for (int tries = 0; tries < 500; tries++) {
			// Runs queued main-thread tasks, so statements posted through runOnUiThread reach
			// loadUrl and land in the list.
			shadowOf(Looper.getMainLooper()).idle();
			if (sent.contains("javascript:" + statement))
				return sent;
			Thread.sleep(20);
		}
		fail("no " + statement + " in " + sent);
		return null;
	}

	private static String content(int size) {
		StringBuilder text = new StringBuilder();
		// Cycles through a to z, so content(3000) is 3000 ASCII bytes and the same size always
		// gives the same text, which lets the asserts rebuild the expected body.
		while (text.length() < size)
			text.append((char) ('a' + text.length() % 26));
		return text.toString();
	}

	@Test
	public void uploadSendsTheFileAndParamsAndReportsProgress() throws Exception {
		// The cookie is set for the target URL and is expected back in the request's Cookie
		// header.
		CookieManager.getInstance().setCookie(url, "session=abc");
		File file = File.createTempFile("scan", ".txt");
		Files.write(file.toPath(), content(3000).getBytes(StandardCharsets.UTF_8));

		// NO_RESULT means the call returned at once and the outcome arrives later through the
		// named callbacks.
		assertEquals(PluginsTest.NO_RESULT, upload("upload", file.getPath()).getInt("status"));
		List<String> sent = sentUntil("done(201, \"Created\", \"stored\");");
		// Progress is checked at 1024 bytes and at the full 3000; any steps in between are not
		// asserted.
		assertTrue(sent.contains("javascript:progress(1024, 3000)"));
		assertTrue(sent.contains("javascript:progress(3000, 3000)"));
		// The expected part headers must match the written bytes exactly, including the "; " after
		// a parameter's name.
		assertTrue(received.contains("name=\"patient\"; \r\n\r\np-17\r\n"));
		assertTrue(received.contains("name=\"visit\"; \r\n\r\n2026-12-16\r\n"));
		assertTrue(received.contains("name=\"scan\";filename=\"scan.txt\"\r\nContent-Type: text/plain\r\n\r\n" + content(3000) + "\r\n"));
		// The body must finish with the closing boundary line and its trailing CRLF.
		assertTrue(received.endsWith("--*****com.soapnote.formBoundary--\r\n"));
		assertEquals("session=abc", cookie);
	}

	@Test
	public void uploadByUriReadsThroughTheContentResolver() throws Exception {
		Uri uri = Uri.parse("content://com.lanmedex.test/scans/7");
		// Robolectric's content resolver serves this stream for the URI, so no real provider is
		// involved.
		shadowOf(activity.getContentResolver()).registerInputStream(uri,
			new ByteArrayInputStream(content(10).getBytes(StandardCharsets.UTF_8)));
		answer = 200;

		assertEquals(PluginsTest.NO_RESULT, upload("uploadByUri", uri.toString()).getInt("status"));
		sentUntil("done(200, \"OK\", \"stored\");");
		assertTrue(received.contains("Content-Type: text/plain\r\n\r\n" + content(10) + "\r\n"));
	}

	@Test
	public void failuresReachTheFailCallback() throws Exception {
		// A missing file fails at once: the call returns ERROR, and failed(1, 'Bad file url') is
		// already the last loaded URL with no looper idling.
		JSONObject result = upload("upload", "/no/such/scan.txt");
		assertEquals(PluginsTest.ERROR, result.getInt("status"));
		assertEquals("javascript:failed(1, 'Bad file url');", shadowOf(activity.appView).getLastLoadedUrl());

		// With only two arguments, reading the missing ones throws JSONException, which the bridge
		// turns into JSON_EXCEPTION.
		assertEquals(PluginsTest.JSON_EXCEPTION, PluginsTest.exec(activity, "FileUploader", "upload", "['done', 'failed']").getInt("status"));

		answer = 500;
		File file = File.createTempFile("scan", ".txt");
		Files.write(file.toPath(), content(5).getBytes(StandardCharsets.UTF_8));
		upload("upload", file.getPath());
		// A 500 reply reaches the failure callback with the status text and server body, in the
		// same form as a success.
		sentUntil("failed(500, \"Internal Server Error\", \"stored\");");
	}
}
