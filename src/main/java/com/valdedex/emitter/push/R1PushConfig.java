package com.valdedex.emitter.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

/**
 * The push settings of this install: the sender id from the app manifest's meta-data, the
 * registration id and this install's identifier, kept in the r1_mobile_connect_prefs preferences.
 */
public class R1PushConfig {

	/**
	 * The meta-data of the app's manifest that holds the push sender id.
	 */
	public static final String SENDER_ID_META_DATA = "com.valdedex.mobileconnect.sender_id";

	private static final String PREFERENCES = "r1_mobile_connect_prefs";
	private static final String REGISTRATION_ID = "com.valdedex.mobileconnect.registration_id";
	private static final String IDENTIFIER = "com.valdedex.mobileconnect.identifier";

	private static R1PushConfig config;

	private final Context context;

	private R1PushConfig(Context context) {
		this.context = context;
	}

	/**
	 * Made once, on the application context of the first call; a null context before that throws.
	 */
	public static synchronized R1PushConfig getInstance(Context context) {
		if (config == null) {
			config = new R1PushConfig(context.getApplicationContext());
		}
		return config;
	}

	public Context getContext() {
		return context;
	}

	public String getSenderId() {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			Object senderId = metaData == null ? null : metaData.get(SENDER_ID_META_DATA);
			return senderId == null ? null : senderId.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public String getGCMRegistrationId() {
		return getPreferences().getString(REGISTRATION_ID, null);
	}

	public void setGCMRegistrationId(String registrationId) {
		getPreferences().edit().putString(REGISTRATION_ID, registrationId).apply();
	}

	/**
	 * Made on the first call and kept.
	 */
	public synchronized String getIdentifier() {
		String identifier = getPreferences().getString(IDENTIFIER, null);
		if (identifier == null) {
			identifier = UUID.randomUUID().toString();
			getPreferences().edit().putString(IDENTIFIER, identifier).apply();
		}
		return identifier;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
