/*
 * Lets page JavaScript close the app. The "finishActivity" action finishes the hosting activity
 * and reports OK; any other action yields INVALID_ACTION.
 */
package com.lanmedex.plugins;

import android.app.Activity;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class BackButtonPlugin extends Plugin {
	
	private static final String LOG_TAG = "Web Console Back Button Plugin";
	
	private static final String FINISH_ACTIVITY = "finishActivity";
	
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result = null;
		// The comparison is made on the constant, so a null action falls through to
		// INVALID_ACTION.
		if (FINISH_ACTIVITY.equals(action)) {
			finishActivity();
			result = new PluginResult(PluginResult.Status.OK);
		}
		else
			result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		
		return result;
	}
	
	protected void finishActivity() {
		Activity soapnote_app = (Activity) ctx.getContext();
		soapnote_app.finish();
	}
}
