/*
 * Checks the launch screen of LanmeDexActivity under Robolectric: a splash dialog showing over the
 * page, the page's JavaScript object named splashscreen, and what the back key does before and
 * after the splash is hidden. start() sets up a fresh activity for each test and keeps the page's
 * shadow and the latest dialog for the asserts.
 */
package com.lanmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LanmeDexActivityTest {
	private LanmeDexActivity activity;
	private ShadowWebView page;
	private Dialog splash;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(LanmeDexActivity.class).setup().get();
		page = shadowOf(activity.appView);
		// The splash is taken to be the most recently shown dialog, so this depends on setup()
		// having shown it and on no later dialog appearing first.
		splash = ShadowDialog.getLatestDialog();
	}

	@Test
	public void startsOnThePageBehindTheSplash() {
		assertTrue(splash.isShowing());
		// The cast assumes the splash's content view holds the image as its first child.
		ImageView image = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertNotNull(page.getJavascriptInterface("splashscreen"));
		assertEquals("file:///android_asset/www/mobile.html", page.getLastLoadedUrl());
	}

	@Test
	public void backKeyGoesToThePageOnceTheSplashIsHidden() {
		((LanmeDexActivity.SplashHandler) page.getJavascriptInterface("splashscreen")).hide();
		assertFalse(splash.isShowing());
		activity.onBackPressed();
		// With the splash gone, back is passed to the page's script instead of closing the
		// activity.
		assertEquals("javascript:window.plugins.backButton.onBackPressed();", page.getLastLoadedUrl());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backKeyOnTheSplashLeavesTheApp() {
		// Back is pressed on the dialog, not the activity, and that both dismisses the splash and
		// finishes the activity.
		splash.onBackPressed();
		assertFalse(splash.isShowing());
		assertTrue(activity.isFinishing());
	}
}
