/*
 * Stand-in for the Cordova 1.x Android framework (no registry serves it): the base of a
 * plugin. DroidGap creates each plugin and sets ctx and webView.
 */
package org.apache.cordova.api;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Plugin {
	public CordovaInterface ctx;
	public WebView webView;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	/** Runs a JavaScript statement in the page, on the UI thread. */
	public void sendJavascript(final String statement) {
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl("javascript:" + statement);
			}
		});
	}

	/** Hands the result to the page's callback of that id. */
	public void success(PluginResult result, String callbackId) {
		sendJavascript("cordova.callback(" + JSONObject.quote(callbackId) + ", " + result.toJSONString() + ");");
	}
}
