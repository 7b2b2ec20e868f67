/*
 * Reads and writes the location-enabled flag in r1_mobile_connect_prefs, the same file
 * R1PushConfig uses. Each getInstance call builds a new wrapper over that file.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Push-side user settings, kept in the r1_mobile_connect_prefs preferences.
 */
public class R1PushPreferences {

	private static final String LOCATION_ENABLE = "com.valdedex.mobileconnect.location_enable";

	private final SharedPreferences preferences;

	private R1PushPreferences(Context context) {
		preferences = context.getSharedPreferences("r1_mobile_connect_prefs", Context.MODE_PRIVATE);
	}

	public static R1PushPreferences getInstance(Context context) {
		return new R1PushPreferences(context);
	}

	public void setLocationEnable(boolean enable) {
		// apply saves to disk asynchronously, but reads in the same process see the new value at
		// once.
		preferences.edit().putBoolean(LOCATION_ENABLE, enable).apply();
	}

	public boolean isLocationEnabled() {
		return preferences.getBoolean(LOCATION_ENABLE, false);
	}
}
