/*
 * Stand-in for the Cordova 1.x Android framework (no registry serves it): what a plugin
 * reaches of its host Activity through Plugin.ctx. DroidGap implements it.
 */
package org.apache.cordova.api;

import android.content.ContentResolver;
import android.content.Context;

public interface CordovaInterface {
	Context getContext();

	void runOnUiThread(Runnable action);

	Object getSystemService(String name);

	ContentResolver getContentResolver();
}
