/*
 * Static readers of device and network details that hold no state, so they can be called in any
 * order. Each call reads the system service, secure setting or Build field afresh. The Wi-Fi and
 * location readers first check their permission with isGranted and return before touching the
 * service when it is missing. The caller's context supplies every service and resolver they use.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The device details that R1Net sends with every request, read from the device. A value whose
 * service or permission is missing is null.
 */
class DeviceInfo {

    static String getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperator();
    }

    static String getNetworkCountryIso(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkCountryIso();
    }

    static String getSDKVersionNumber() {
        // The API level as a decimal string; for example, level 28 gives "28".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    static String getMacAddress(Context context) {
        if (!isGranted(context, android.Manifest.permission.ACCESS_WIFI_STATE))
            return null;
        // The WifiManager is taken from the application context rather than the one passed in, so
        // it holds no reference to an Activity that is passed in.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null)
            return null;
        WifiInfo info = wm.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    static String getLocale() {
        // Locale.toString joins language and country with an underscore; for example, English in
        // the US gives "en_US".
        return Locale.getDefault().toString();
    }

    static String getIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    static String getModel() {
        return Build.MODEL;
    }

    /**
     * The network provider's last fix, which needs either location permission.
     */
    static Location getLastKnownCoarseLocation(Context context) {
        // Either grant is enough: the method returns null only when both coarse and fine location
        // are denied.
        if (!isGranted(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                && !isGranted(context, android.Manifest.permission.ACCESS_FINE_LOCATION))
            return null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is asked, so a GPS-only fix is never returned. The result is
        // also null when that provider has no fix yet.
        return lm == null ? null : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    private static boolean isGranted(Context context, String permission) {
        // checkCallingOrSelfPermission also passes when this app holds the permission itself, not
        // only when an IPC caller holds it.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
