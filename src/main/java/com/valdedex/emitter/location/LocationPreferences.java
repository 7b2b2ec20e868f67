package com.valdedex.emitter.location;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Location settings, kept in the r1_mobile_connect_prefs preferences.
 */
public class LocationPreferences {

	private static final String BACKGROUND_ENABLED = "com.valdedex.mobileconnect.location_background";

	private final SharedPreferences preferences;

	private LocationPreferences(Context context) {
		preferences = context.getSharedPreferences("r1_mobile_connect_prefs", Context.MODE_PRIVATE);
	}

	public static LocationPreferences getLocationPreferences(Context context) {
		return new LocationPreferences(context);
	}

	/**
	 * Whether location updates go on while no activity is shown; off by default.
	 */
	public boolean isBackgroundEnabled() {
		return preferences.getBoolean(BACKGROUND_ENABLED, false);
	}
}
