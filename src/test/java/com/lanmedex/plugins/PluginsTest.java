/*
 * Calls the plugins registered with LanmeDexActivity the way the page does, through the
 * cordovaBridge JavaScript interface, and checks the JSON each call returns along with its effects
 * on the activity, the system services and the page. The static exec is shared with
 * FileUploaderTest. Some plugins answer by loading javascript: URLs into the main page, so several
 * asserts read the page's last loaded URL right after the call or after idling the main looper.
 */
package com.lanmedex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;

import com.lanmedex.LanmeDexActivity;

import java.time.Duration;

import org.apache.cordova.DroidGap;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	/**
	 * These equal the ordinals of PluginResult.Status, because toJSONString writes
	 * status.ordinal(); reordering that enum would break every status assert.
	 */
	static final int NO_RESULT = 0, OK = 1, ERROR = 2, INVALID_ACTION = 3, JSON_EXCEPTION = 4;

	private LanmeDexActivity activity;
	private ShadowWebView page;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(LanmeDexActivity.class).setup().get();
		page = shadowOf(activity.appView);
	}

	/** A call from the page, as cordova.js makes it. */
	static JSONObject exec(LanmeDexActivity activity, String service, String action, String args) throws Exception {
		// cordovaBridge is the name that DroidGap.init gives the bridge object.
		DroidGap.PluginBridge bridge = (DroidGap.PluginBridge) shadowOf(activity.appView).getJavascriptInterface("cordovaBridge");
		// The callback id is the service name plus "0", for example "FileUploader0"; no test
		// asserts on it.
		return new JSONObject(bridge.exec(service, action, service + "0", args));
	}

	private JSONObject exec(String service, String action, String args) throws Exception {
		return exec(activity, service, action, args);
	}

	@Test
	public void capabilitiesComeFromTheCameraAndTheInstalledApps() throws Exception {
		JSONObject result = exec("Capabilities", "setCapabilities", "[]");
		assertEquals(OK, result.getInt("status"));
		// getString on the nested object gives its JSON text, so this comparison also fixes the
		// key order.
		assertEquals("{\"hasCamera\":true,\"canMakeCall\":false,\"canSendSMS\":false}", result.getString("message"));

		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.example.dialer";
		dialer.activityInfo.name = "Dialer";
		// Registering any activity for ACTION_DIAL is enough to turn canMakeCall on.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
		assertTrue(exec("Capabilities", "setCapabilities", "[]").getJSONObject("message").getBoolean("canMakeCall"));
	}

	@Test
	public void keyboardShowsThenHidesAndThePageScrollsBack() throws Exception {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertEquals(OK, exec("KeyboardControl", "showKeyboard", "[]").getInt("status"));
		assertTrue(shadowOf(imm).isSoftInputVisible());

		// The page is scrolled first so that the test can see hideKeyboard bring it back to the
		// top.
		activity.appView.scrollTo(0, 300);
		assertEquals(OK, exec("KeyboardControl", "hideKeyboard", "[]").getInt("status"));
		assertFalse(shadowOf(imm).isSoftInputVisible());
		// Advances the main looper by one second of simulated time, enough for the scroll back to
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, activity.appView.getScrollY());
	}

	@Test
	public void singlePageShowsTheUrlWithItsButtonsAndCloses() throws Exception {
		JSONObject result = exec("SinglePageBrowser", "showWebPage",
			"['file:///android_asset/help.html', {buttons: [{title: 'Done'}, {title: 'Print'}]}]");
		assertEquals(OK, result.getInt("status"));
		// keepCallback leaves the page's callback for this call registered after this first
		// result.
		assertTrue(result.getBoolean("keepCallback"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's WebView is found by id 5.
		WebView browser = (WebView) dialog.findViewById(5);
		ShadowWebView shadow = shadowOf(browser);
		assertEquals("file:///android_asset/help.html", shadow.getLastLoadedUrl());

		// The browser's parent holds the toolbar as its second child, with one button per buttons
		// entry, so index 1 is the Print button.
		ViewGroup toolbar = (ViewGroup) ((ViewGroup) browser.getParent()).getChildAt(1);
		assertEquals(2, toolbar.getChildCount());
		assertEquals("Print", ((Button) toolbar.getChildAt(1)).getText().toString());
		toolbar.getChildAt(1).performClick();
		// A click reports the button's index to the page's script.
		assertEquals("javascript:window.plugins.singlePage._onButtonClicked(1);", page.getLastLoadedUrl());

		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(browser, "file:///android_asset/help.html"));
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(browser, "tel:5551234"));
		assertEquals("javascript:window.plugins.linkHandler.openLink(\"tel:5551234\")", page.getLastLoadedUrl());
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(browser, "http://example.com/"));
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(browser, "mailto:a@b.c"));
		assertEquals("javascript:window.plugins.linkHandler.openLink(\"mailto:a@b.c\")", page.getLastLoadedUrl());

		result = exec("SinglePageBrowser", "showWebPage", "['file:///other.html', {}]");
		assertEquals(ERROR, result.getInt("status"));

		assertEquals(OK, exec("SinglePageBrowser", "close", "[]").getInt("status"));
		// Idling lets the queued dismissal and the _onClose call run before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("javascript:window.plugins.singlePage._onClose();", page.getLastLoadedUrl());

		// The options argument may be left out, and the dialog can be shown again after a close.
		assertEquals(OK, exec("SinglePageBrowser", "showWebPage", "['file:///android_asset/help.html']").getInt("status"));
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(5)).getLastLoadedUrl());
	}

	@Implements(Camera.class)
	public static class CameraInUse {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = CameraInUse.class)
	public void capabilitiesReportNoCameraWhenItCantBeOpened() throws Exception {
		JSONObject result = exec("Capabilities", "setCapabilities", "[]");
		assertEquals(OK, result.getInt("status"));
		assertFalse(result.getJSONObject("message").getBoolean("hasCamera"));
	}

	@Test
	public void singlePageShowsAnImage() throws Exception {
		exec("SinglePageBrowser", "showWebPage", "['file:///sdcard/scan.png', {showImage: true}]");
		WebView browser = (WebView) ShadowDialog.getLatestDialog().findViewById(5);
		// With showImage the dialog loads generated HTML that uses the file as a CSS url() instead
		// of loading the file URL. No toolbar is added, so the parent has a single child.
		assertTrue(shadowOf(browser).getLastLoadDataWithBaseURL().data.contains("url(file:///sdcard/scan.png)"));
		assertEquals(1, ((ViewGroup) browser.getParent()).getChildCount());
	}

	@Test
	public void backButtonFinishesTheActivity() throws Exception {
		// finishActivity finishes the host activity straight away.
		assertEquals(OK, exec("BackButton", "finishActivity", "[]").getInt("status"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unknownActionsAndServicesAreRefused() throws Exception {
		for (String service : new String[] { "BackButton", "Capabilities", "FileUploader", "KeyboardControl", "SinglePageBrowser" })
			assertEquals(service, INVALID_ACTION, exec(service, "fly", "['', '', '', '', '', '', '', '', {}]").getInt("status"));
		// An unregistered service gets ERROR from the bridge itself, not INVALID_ACTION from a
		// plugin.
		assertEquals(ERROR, exec("Camera", "takePicture", "[]").getInt("status"));
		// None of the refused calls closes the activity.
		assertFalse(activity.isFinishing());
	}
}
