package com.lanmedex.plugins;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanmedex.R;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a URL, or an image at a URL, in a full-screen dialog with its own WebView and an optional
 * row of buttons, all driven from page JavaScript. "showWebPage" builds the dialog on the UI
 * thread and keeps the callback open, and "close" dismisses it. Dismissal, button taps and links
 * with other schemes are reported back by calling window.plugins functions in the main page. The
 * dialog and webview fields are shared between execute() and the UI-thread runnables.
 */
public class SinglePageBrowserPlugin extends Plugin {
	
	private static final String LOG_TAG = "Web Console SinglePageBrowserPlugin";
	
	private static final String SHOW_WEB_PAGE = "showWebPage";
	private static final String CLOSE = "close";
	
	private Dialog dialog;
	private WebView webview;
	private String browserCallbackId = null;
	
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result;
		try {
			if (SHOW_WEB_PAGE.equals(action)) {
				browserCallbackId = callbackId;
				// Only one dialog can be open at a time; a second showWebPage while one is showing
				// gets ERROR.
				if (dialog != null && dialog.isShowing())
					result = new PluginResult(PluginResult.Status.ERROR, "SinglePageBrowser is already open");
				else {
					// Argument 0 is the URL and is required. Argument 1 is an optional options
					// object and is replaced by an empty one when absent.
					JSONObject options = data.optJSONObject(1);
					showWebPage(data.getString(0), options != null ? options : new JSONObject());
					result = new PluginResult(PluginResult.Status.OK);
					result.setKeepCallback(true);
				}
			}
			else if (CLOSE.equals(action)) {
				this.closeDialog();
				this.sendJavascript("window.plugins.singlePage._onClose();");
				result = new PluginResult(PluginResult.Status.OK);
				result.setKeepCallback(false);
			}
			else
				result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		} catch(JSONException e) {
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		
		return result;
	}
	
	private void closeDialog() {
		this.ctx.runOnUiThread(new Runnable() {
			public void run() {
				// The dialog is null until the first showWebPage has run, so a close before that
				// does nothing on the native side.
				if (dialog != null) {
					webview.stopLoading();
					dialog.dismiss();
				}
			}
		});
	}
	
	public void showWebPage(final String url, final JSONObject options) {
		Log.d(LOG_TAG, "Show web page options: " + options);
		Runnable runnable = new Runnable() {
			public void run() {
				dialog = new Dialog(ctx.getContext(), android.R.style.Theme);
				
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(true);
				// Fires on every dismissal, whether through close or through the user pressing
				// back, since the dialog is cancelable.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						sendJavascript("window.plugins.singlePage._onClose();");
					}
				});
				// WebView
				LinearLayout.LayoutParams wvParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				
				LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				toolbarParams.setMargins(5, 5, 5, 5);
				
				LinearLayout main = new LinearLayout(ctx.getContext());
				main.setOrientation(LinearLayout.VERTICAL);
				
				LinearLayout toolbar = new LinearLayout(ctx.getContext());
				toolbar.setOrientation(LinearLayout.HORIZONTAL);
				toolbar.setLayoutParams(toolbarParams);
				
				webview = new WebView(ctx.getContext());
				webview.getSettings().setJavaScriptEnabled(true);
				webview.getSettings().setBuiltInZoomControls(true);
				webview.getSettings().setLoadWithOverviewMode(true);
				webview.getSettings().setUseWideViewPort(true);
				
				WebViewClient client = new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String loadUrl) {
						Log.d(LOG_TAG, "Trying to load: " + loadUrl);
						boolean handled;
						// Only the exact starting URL loads in the dialog. Every other navigation
						// is passed to handleUrl and blocked here.
						if (loadUrl.equals(url))
							handled = false;
						else {
							handleUrl(loadUrl);
							handled = true;
						}
						return handled;
					}
				};
				webview.setWebViewClient(client);
				
				// With showImage, the URL is treated as an image and shown centred and scaled over
				// black instead of being loaded directly.
				if (options.optBoolean("showImage"))
					loadImage(webview, url);
				else
					webview.loadUrl(url);
				
				webview.setId(5);
				webview.setInitialScale(0);
				webview.setLayoutParams(wvParams);
				webview.setVerticalScrollbarOverlay(true);
				webview.requestFocus();
				webview.requestFocusFromTouch();
				
				main.addView(webview);
				
				// A missing or non-array "buttons" option gives no buttons, and the toolbar is
				// then left out of the layout.
				JSONArray buttonList;
				try {
					buttonList = options.getJSONArray("buttons");
				} catch(JSONException e) {
					buttonList = new JSONArray();
				}
				for (int i = 0; i < buttonList.length(); i++) {
					// Fallback label used when an entry has no title.
					String title = "button";
					try {
						title = buttonList.getJSONObject(i).getString("title");
					} catch(JSONException e) {
						Log.d(LOG_TAG, "Button Title Missing: " + i);
					}
					
					Button b = new Button(ctx.getContext());
					b.setText(title);
					b.setBackgroundResource(R.drawable.button_selector);
					
					// The index is copied to a final local so each click handler reports its own
					// button's position. For example, the second button calls _onButtonClicked(1).
					final int idx = i;
					b.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							sendJavascript("window.plugins.singlePage._onButtonClicked(" + idx + ");");
						}
					});
					toolbar.addView(b);
				}
				
				if(buttonList.length() > 0)
					main.addView(toolbar);
				
				// Configure the window
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				// The current window attributes are copied so that only width and height change;
				// they are applied after show().
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.FILL_PARENT;
				lp.height = WindowManager.LayoutParams.FILL_PARENT;
				
				dialog.setContentView(main);
				dialog.show();
				dialog.getWindow().setAttributes(lp);
			}
		};
		this.ctx.runOnUiThread(runnable);
	}
	
	protected void handleUrl(String url){
		// Links that start with http or file are dropped, so the dialog stays on its page. Other
		// schemes, such as tel: or mailto:, go to the page's linkHandler.
		if (url.startsWith("http") || url.startsWith("file")) // web and file links are ignored
		{}
		else
			sendJavascript("window.plugins.linkHandler.openLink(" + JSONObject.quote(url) + ")");
	}
	
	protected void loadImage(WebView webview, String url) {
		String html = "<html>" + 
			"<head>" + 
				"<style type='text/css'>" + 
					".image_div{" + 
						"   width:100%;" + 
						"   height:100%;" + 
						"   background:url(IMGSRC) center center no-repeat;" + 
						"   background-size: contain;" + 
					"}" + 
				"</style>" + 
			"</head>" + 
			"   <body style='background-color: black;'>" + 
				"      <div class='image_div'>" + 
				"      </div>" + 
			"   </body></html>";
		html = html.replace("IMGSRC", url);
		webview.loadDataWithBaseURL("http://", html, "text/html", "UTF-8", null);
	}
}
