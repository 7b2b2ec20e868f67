/*
 * Handles the legacy push broadcasts. A registration id is stored in R1PushConfig, and then
 * R1ConnectService uploads the parameters. A received alert becomes a notification titled with the
 * app label; tapping it, when R1PushManager has an intent receiver, broadcasts OPENED_NOTIFICATION
 * with the alert.
 */
package com.valdedex.emitter.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

/**
 * Gets the push service's broadcasts: REGISTRATION keeps the registration id and sends it with the
 * parameters; RECEIVE shows the message's alert as a notification, which opens with an
 * OPENED_NOTIFICATION broadcast to the app's intent receiver.
 */
public class R1PushReceiver extends BroadcastReceiver {

	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String CHANNEL_ID = "r1push";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			// isEmpty treats a null extra and an empty string alike, so either counts as a failed
			// registration.
			if (TextUtils.isEmpty(registrationId)) {
				Log.e("{R1Push}", "push registration failed: " + intent.getStringExtra("error"));
			} else {
				R1PushConfig.getInstance(context).setGCMRegistrationId(registrationId);
				// The parameter upload runs in R1ConnectService, not inside this receiver.
				R1ConnectService.startService(context, R1ConnectService.SEND_PARAMETERS);
			}
		} else if (RECEIVE.equals(intent.getAction())) {
			String alert = intent.getStringExtra("alert");
			// A RECEIVE broadcast with no alert extra shows nothing.
			if (!TextUtils.isEmpty(alert)) {
				showNotification(context, alert);
			}
		}
	}

	private void showNotification(Context context, String alert) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		CharSequence label = applicationInfo.loadLabel(context.getPackageManager());
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist from API 26. Creating the same channel id again does not add a second
			// channel.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// An icon value of 0 means the app has none, so the system default app icon is used
		// instead.
		builder.setSmallIcon(applicationInfo.icon != 0 ? applicationInfo.icon : android.R.drawable.sym_def_app_icon)
				.setContentTitle(label)
				.setContentText(alert)
				.setAutoCancel(true);
		// The current millis, truncated to int, is both the notification id and the PendingIntent
		// request code. Messages arriving at different moments therefore get separate
		// notifications and separate intents, instead of replacing one another.
		int id = (int) System.currentTimeMillis();
		Class<?> intentReceiver = R1PushManager.getInstance().getIntentReceiver();
		// With no receiver set, tapping only dismisses the notification, through setAutoCancel.
		if (intentReceiver != null) {
			Intent opened = new Intent(context, intentReceiver).setAction(R1Push.OPENED_NOTIFICATION).putExtra("alert", alert);
			// FLAG_UPDATE_CURRENT puts the new alert extra into any pending intent that already
			// has this request code.
			builder.setContentIntent(PendingIntent.getBroadcast(context, id, opened, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		notificationManager.notify(id, builder.build());
	}
}
