/*
 * Hosts the Cordova web app. It shows a native splash dialog, exposes the dialog's controller to
 * page JavaScript as "splashscreen", then loads the bundled page. The back key is passed to a
 * JavaScript handler.
 */
package com.lanmedex;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import org.apache.cordova.DroidGap;

public class LanmeDexActivity extends DroidGap {
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();
		SplashHandler splash = new SplashHandler();
		// Registered before loadUrl so the loaded page can call splashscreen.hide().
		appView.addJavascriptInterface(splash, "splashscreen");
		splash.show();
        super.loadUrl("file:///android_asset/www/mobile.html");
    }
	
	@Override
	public void onBackPressed() {
		appView.loadUrl("javascript:window.plugins.backButton.onBackPressed();");
	}
	
	protected class SplashHandler {
		private Dialog splashScreen;
		
		public SplashHandler() {
			splashScreen = null;
		}
		
		/**
		 * Displays the custom splash screen.
		 */
		public void show() {
			if (splashScreen == null) {
				splashScreen = new Dialog(LanmeDexActivity.this, R.style.SplashScreen) {
					@Override
					public void onBackPressed() {
						dismiss();
						LanmeDexActivity.this.finish();
					}
				};
				splashScreen.requestWindowFeature(Window.FEATURE_NO_TITLE);
				splashScreen.setContentView(R.layout.splashscreen);
				// Not cancelable, so back goes to the override above, which also finishes the
				// activity.
				splashScreen.setCancelable(false);
				splashScreen.show();
			}
		}

		/**
		 * Turns off the custom splash screen.
		 */
		public void hide() {
			if (splashScreen != null) {
				splashScreen.dismiss();
				splashScreen = null;
			}
		}
	}
}
