/*
 * Shows or hides the soft keyboard for the Cordova WebView at the request of page JavaScript.
 * After a hide, it waits 500 ms and then polls every 100 ms until the WebView nearly fills its
 * root view. It then scrolls the WebView back to the top.
 */
package com.lanmedex.plugins;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class KeyboardControlPlugin extends Plugin {
	
	private static final String LOG_TAG = "Web Console Keyboard Plugin";
	
	private static final String SHOW_KEYBOARD = "showKeyboard";
	
	private static final String HIDE_KEYBOARD = "hideKeyboard";
	
	private InputMethodManager imm;
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		// Looked up on every call, so the field is set before showKeyboard or hideKeyboard uses
		// it.
		imm = (InputMethodManager) this.ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		PluginResult result;
		
		if (SHOW_KEYBOARD.equals(action)) {
			showKeyboard();
			result = new PluginResult(PluginResult.Status.OK);
		}
		else if (HIDE_KEYBOARD.equals(action)) {
			hideKeyboard();
			result = new PluginResult(PluginResult.Status.OK);
		}
		else
			result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		
		return result;
	}
	
	protected void hideKeyboard() {
		// The ResultReceiver has a null handler, so onReceiveResult may run off the UI thread;
		// that is why the scroller is posted through runOnUiThread.
		imm.hideSoftInputFromWindow(webView.getWindowToken(), 0, new ResultReceiver(null) {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				ctx.runOnUiThread(new Runnable() {
					public void run() {
						Handler handler = new Handler();
						handler.postDelayed(new ViewScroller(handler), 500);
					}
				});
			}
		});
	}
	
	protected void showKeyboard() {
		imm.showSoftInput(webView, 0);
	}
	
	protected class ViewScroller implements Runnable {
		private Handler handler;
		
		public ViewScroller(Handler handler) {
			this.handler = handler;
		}
		
		public void run() {
			int webview_height = webView.getMeasuredHeight();
			int root_height = webView.getRootView().getMeasuredHeight();
			// A gap of less than 100 pixels between the root and WebView heights counts as the
			// keyboard being gone. Otherwise it checks again in 100 ms.
			if (root_height - webview_height < 100)
				webView.scrollTo(0, 0);
			else
				handler.postDelayed(new ViewScroller(handler), 100);
		}
	}
}
