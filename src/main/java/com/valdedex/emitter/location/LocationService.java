/*
 * Service that, on each start command, asks LocationHelper for a location update when the location
 * setting is on.
 */
package com.valdedex.emitter.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valdedex.emitter.push.R1PushPreferences;

/**
 * Runs from R1Push.onStart until onStop; each start updates the location when location is
 * enabled.
 */
public class LocationService extends Service {

	public static void startService(Context context) {
		context.startService(new Intent(context, LocationService.class));
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, LocationService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The setting defaults to off. LocationHelper's pending flag merges repeated starts into
		// one request until updateLocation clears it.
		if (R1PushPreferences.getInstance(this).isLocationEnabled()) {
			LocationHelper.getLocationHelper(this).startUpdate();
		}
		// START_NOT_STICKY: if the system kills the service, it is not restarted.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
