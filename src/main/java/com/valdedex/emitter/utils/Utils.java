package com.valdedex.emitter.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	public static R1PushDBParameter getParameter(R1PushDBHelper dbHelper, Long id, String name) {
		return getParameter(dbHelper, id, name, null);
	}

	/**
	 * The stored parameter (the row with the given id, or else the one with this name), created
	 * when missing. A non-empty value that differs from the stored one replaces it and marks it
	 * changed; a null or empty value leaves the stored one as it is.
	 */
	public static R1PushDBParameter getParameter(R1PushDBHelper dbHelper, Long id, String name, String value) {
		R1PushDBParameter parameter = R1PushDBParameter.getMobileConnectDBParameter(dbHelper,
				R1PushDBHelper.COLUMN_NAME + "=?", new String[] {name}, id == null ? -1 : id);
		if (parameter == null) {
			parameter = new R1PushDBParameter();
			parameter.setParameterName(name);
			parameter.insertOrUpdate(dbHelper);
		}
		if (!TextUtils.isEmpty(value) && !value.equals(parameter.getParameterValue())) {
			parameter.setParameterValue(value);
			parameter.setChanged(true);
			parameter.insertOrUpdate(dbHelper);
		}
		return parameter;
	}

	/**
	 * Whether Google Play services is installed.
	 */
	public static boolean checkPlayServices(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
