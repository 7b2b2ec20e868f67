/*
 * Gives the current local time with a numeric zone offset; Locale.US keeps the digits ASCII.
 */
package com.valdedex.geofence_sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class R1Utils {

	/**
	 * The current time as "yyyy-MM-dd'T'HH:mm:ssZ".
	 */
	public static String getFormattedTime() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
	}
}
