package com.valdedex.emitter.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.utils.Utils;

/**
 * Reads the device's last known location and keeps it as the "location" parameter, "lat,lng".
 */
public class LocationHelper {

	private static LocationHelper locationHelper;

	private final Context context;
	private boolean updateStarted;

	private LocationHelper(Context context) {
		this.context = context;
	}

	/**
	 * Made once, on the application context of the first call.
	 */
	public static synchronized LocationHelper getLocationHelper(Context context) {
		if (locationHelper == null) {
			locationHelper = new LocationHelper(context.getApplicationContext());
		}
		return locationHelper;
	}

	/**
	 * Asks R1Push for an update unless one is already pending.
	 */
	public synchronized void startUpdate() {
		if (!updateStarted) {
			updateStarted = true;
			R1Push.getInstance(context).startUpdateLocations(context);
		}
	}

	public synchronized void resetUpdateStarted() {
		updateStarted = false;
	}

	/**
	 * Keeps the newest last known location of the providers; without one, or without the
	 * location permission, the stored one stays.
	 */
	public void updateLocation() {
		resetUpdateStarted();
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : locationManager.getProviders(false)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			Log.e("{R1Push}", "no location permission", e);
		}
		if (best != null) {
			Utils.getParameter(R1PushDBHelper.getDBHelper(context), null, "location", best.getLatitude() + "," + best.getLongitude());
		}
	}
}
