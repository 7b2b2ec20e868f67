package com.valdedex.utils;

import android.content.Context;

import com.valdedex.emitter.push.R1PushConfig;

/**
 * Keeps values in the r1_pref_storage preferences, on the context kept by
 * R1Push.getInstance(context), which callers call first.
 */
public class R1PrefStorage {

	private static final R1PrefStorage prefStorage = new R1PrefStorage();

	private R1PrefStorage() {
	}

	public static R1PrefStorage getInstance() {
		return prefStorage;
	}

	public void storeTag(String key, String value) {
		R1PushConfig.getInstance(null).getContext().getSharedPreferences("r1_pref_storage", Context.MODE_PRIVATE)
				.edit().putString(key, value).apply();
	}
}
