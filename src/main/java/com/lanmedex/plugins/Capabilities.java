/*
 * Reports device features to page JavaScript. The "setCapabilities" action returns a JSON object
 * with the booleans hasCamera, canMakeCall and canSendSMS. The camera is probed by opening it and
 * releasing it. Calling and SMS are probed by asking the package manager whether any activity
 * handles a test intent.
 */
package com.lanmedex.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;

import java.util.List;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Capabilities extends Plugin {
	
	private static final String SET_CAPABILITIES = "setCapabilities";
	
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		return SET_CAPABILITIES.equals(action)
			? setCapabilities()
			: new PluginResult(PluginResult.Status.INVALID_ACTION);
	}
	
	private PluginResult setCapabilities() {
		JSONObject capabilities = new JSONObject();

		try {
			Camera cam;
			try {
				// Opening the camera is the probe itself; it is released right after so other code
				// can open it.
				cam = Camera.open();
			} catch(RuntimeException e) {
				cam = null; // in use by another app, or the camera service can't be reached
			}
			capabilities.put("hasCamera", cam != null);
			if (cam != null)
				cam.release();
			
			Intent call_test_intent = new Intent(Intent.ACTION_DIAL);
			capabilities.put("canMakeCall", intentHandlerExists(call_test_intent));
			
			Intent sms_test_intent = new Intent(Intent.ACTION_VIEW);
			sms_test_intent.putExtra("sms_body", "The SMS text");
			sms_test_intent.setType("vnd.android-dir/mms-sms");
			capabilities.put("canSendSMS", intentHandlerExists(sms_test_intent));
		} catch(JSONException e) {
			// Any failed put turns the whole reply into JSON_EXCEPTION, with no partial object.
			return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		
		return new PluginResult(PluginResult.Status.OK, capabilities);
	}
	
	private boolean intentHandlerExists(Intent intent) {
		boolean is_handler_defined = true;
		
		PackageManager pm = this.ctx.getContext().getPackageManager();
		List<ResolveInfo> resolve_info_list = pm.queryIntentActivities(intent,
																	   PackageManager.MATCH_DEFAULT_ONLY);
		// Only activities that accept the DEFAULT category count; zero matches gives false.
		is_handler_defined = resolve_info_list.size() > 0;
		
		return is_handler_defined;
	}
}
