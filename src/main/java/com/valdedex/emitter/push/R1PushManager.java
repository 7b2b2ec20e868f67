package com.valdedex.emitter.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Registers with the push service (Google Play services) through its REGISTER intent; the answer
 * comes back to R1PushReceiver.
 */
public class R1PushManager {

	public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

	private static final R1PushManager pushManager = new R1PushManager();

	private Class<?> intentReceiver;

	private R1PushManager() {
	}

	public static R1PushManager getInstance() {
		return pushManager;
	}

	/**
	 * Asks the push service for a registration id for the configured sender id.
	 */
	public void init(Context context) {
		Intent intent = new Intent(REGISTER);
		intent.setPackage("com.google.android.gms");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", R1PushConfig.getInstance(context).getSenderId());
		context.startService(intent);
	}

	/**
	 * The app's BroadcastReceiver that gets OPENED_NOTIFICATION when a push notification is opened.
	 */
	public void setIntentReceiver(Class<?> intentReceiver) {
		this.intentReceiver = intentReceiver;
	}

	Class<?> getIntentReceiver() {
		return intentReceiver;
	}
}
