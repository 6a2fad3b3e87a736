/*
 * Stand-in for the Cordova 1.x Android framework (no registry serves it): the Activity that
 * shows the page in appView and hands the page's plugin calls to the plugins that
 * res/xml/plugins.xml registers.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class DroidGap extends Activity implements CordovaInterface {
	public WebView appView;

	private final Map<String, String> pluginClasses = new HashMap<String, String>();
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

	public void init() {
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		setContentView(appView);
		readPlugins();
		// This stub hands the page's calls to plugins through an object added with
		// addJavascriptInterface, unlike Cordova 1.x, whose DroidGap catches exec calls in its
		// WebChromeClient prompt handler.
		appView.addJavascriptInterface(new PluginBridge(), "cordovaBridge");
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	public Context getContext() {
		return this;
	}

	private void readPlugins() {
		XmlResourceParser xml = getResources().getXml(
			getResources().getIdentifier("plugins", "xml", getPackageName()));
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName()))
					pluginClasses.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Can't read res/xml/plugins.xml", e);
		} finally {
			xml.close();
		}
	}

	private synchronized Plugin getPlugin(String service) throws ReflectiveOperationException {
		Plugin plugin = plugins.get(service);
		if (plugin == null && pluginClasses.containsKey(service)) {
			plugin = (Plugin) Class.forName(pluginClasses.get(service)).newInstance();
			plugin.ctx = this;
			plugin.webView = appView;
			plugins.put(service, plugin);
		}
		return plugin;
	}

	/** The page's way in: window.cordovaBridge.exec(service, action, callbackId, argsJson). */
	public class PluginBridge {
		public String exec(String service, String action, String callbackId, String args) {
			PluginResult result;
			try {
				Plugin plugin = getPlugin(service);
				result = plugin == null
					? new PluginResult(PluginResult.Status.ERROR, "Unknown service: " + service)
					: plugin.execute(action, new JSONArray(args), callbackId);
			} catch (JSONException e) {
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			} catch (ReflectiveOperationException e) {
				result = new PluginResult(PluginResult.Status.ERROR, "Can't create " + service + ": " + e);
			}
			return result.toJSONString();
		}
	}
}
