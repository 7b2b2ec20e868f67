/*
 * Turns a Cordova JavaScript call into a native screen: for "startSticker", execute starts
 * CamTestActivity in a new task and hands it the callback context through a static field.
 */
package com.zalvemex.mummymarket;

import android.content.Intent;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class MummyMarketPlugin extends CordovaPlugin {
	public static final String TAG = "MummyMarketPlugin";

	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean isStarted = false;
		if (action.equals("startSticker")) {
    		// create intent
			Intent intent = new Intent(cordova.getActivity().getApplicationContext(), CamTestActivity.class);
			// Android requires this flag when an activity is started from the application context
			// rather than from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// start device camera activity
			cordova.getActivity().getApplicationContext().startActivity(intent);
			
			// Static, so each new "startSticker" call replaces the previous context.
			CamTestActivity.cordovaCallbackContext = callbackContext;
			
			isStarted = true;
		}
		// False tells Cordova the action is unrecognized.
		return isStarted;
	}

	public String getUuid() {
		return Settings.Secure.getString(cordova.getActivity().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
}
