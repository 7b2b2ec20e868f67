/*
 * Service started with an action string. It acts only on SEND_PARAMETERS and then stops.
 */
package com.valdedex.emitter.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the push SDK's work that is started by an action: SEND_PARAMETERS sends the changed
 * parameters.
 */
public class R1ConnectService extends Service {

	public static final String SEND_PARAMETERS = "com.valdedex.r1connect.SEND_PARAMETERS";

	public static void startService(Context context, String action) {
		context.startService(new Intent(context, R1ConnectService.class).setAction(action));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or any other action does nothing.
		if (intent != null && SEND_PARAMETERS.equals(intent.getAction())) {
			R1Push.getInstance(this).sendParameters(this);
		}
		// stopSelf(startId) stops the service only if no later start has arrived, so overlapping
		// starts are each handled.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
