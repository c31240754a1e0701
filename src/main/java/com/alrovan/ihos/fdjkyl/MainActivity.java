/*
 * Launch activity: once CordovaActivity.onCreate has built the web view, it loads launchUrl into
 * it.
 */
package com.alrovan.ihos.fdjkyl;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set by <content src="index.html" /> in config.xml
		loadUrl(launchUrl);
	}
}
