/*
 * Starts the Cordova app: once the base activity's setup has run, it loads the configured launch
 * page.
 */
package com.zalvemex.mummymarket.demo;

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
