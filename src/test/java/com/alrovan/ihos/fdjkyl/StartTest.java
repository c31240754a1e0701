/*
 * Checks that the launch intent opens MainActivity, that the web view loads index.html from the
 * www assets, and that Cordova created ProperpushPlugin and UpdateVersionPlugin under those
 * service names.
 */
package com.alrovan.ihos.fdjkyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alrovan.mobile.cordova.plugins.ProperpushPlugin;
import com.alrovan.mobile.cordova.plugins.UpdateVersionPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensMainActivityWithBothPlugins() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(MainActivity.class.getName(), context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());

		CordovaApp app = CordovaApp.start();
		// getUrl reflects the loadUrl call in MainActivity.onCreate.
		assertEquals("file:///android_asset/www/index.html", app.webView.getUrl());
		assertTrue(app.plugin("ProperpushPlugin") instanceof ProperpushPlugin);
		assertTrue(app.plugin("UpdateVersionPlugin") instanceof UpdateVersionPlugin);
	}
}
