/*
 * Sends requests to the effects backend through a single Volley queue owned by a lazily created
 * singleton. getUrl puts the host root in front of relative paths and appends device and SDK query
 * parameters built by createDeviceParams. logevent sends GET requests whose replies are dropped.
 * checkPackOffers refills the SDK manager's track id list from the offers service. The no-argument
 * getInstance reads its context from R1PhotoEffectsSDK, so that context must be set before the
 * first call; whichever getInstance runs first decides the queue's context.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class R1Net {
    private static R1Net sInstance;

    static R1Logger logger = new R1Logger("R1Net");

    /**
     * Read once at class load from a system property, with a default; the default ends with a
     * slash, so getUrl joins relative paths to it directly.
     */
    private static final String HOST_ROOT = System.getProperty("effects.backend.url", "https://backend.photoeffects.example/");

    private RequestQueue mRequestQueue;

    /**
     * Get the instance of the network interface
     * @return instance of the R1Net
     */
    public static synchronized R1Net getInstance() {
        if ( sInstance == null )
            sInstance = new R1Net();
        return sInstance;
    }

    /**
     * If the singleton already exists, context is ignored and the existing queue is kept.
     */
    public static synchronized R1Net getInstance(Context context) {
        if ( sInstance == null )
            sInstance = new R1Net(context);
        return sInstance;
    }

    /**
     * Clears both the static reference and this object's queue; the next getInstance builds a new
     * instance with a new queue.
     */
    public void freeInstance() {
        sInstance = null;
        this.mRequestQueue = null;
    }

    /**
     * Null becomes the empty string, so a key whose value is null is sent as "key=".
     */
    private String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {}

        return null;
    }

    public RequestQueue getQueue() {
        // Reads the queue from the singleton, not from this object, so after freeInstance the call
        // creates a new instance.
        return getInstance().mRequestQueue;
    }

    /**
     * Log event to server
     * @param event The name of the event
     * @param extradata A dictionary with additional parameters
     */
    public void logevent (String event, HashMap<String, String> extradata) {
        // The event name goes into the query unencoded, unlike the extra parameters; getUrl then
        // adds the device parameters.
        String url = getUrl("log_entries?event="+event);
        if (extradata != null)
            url = appendParts(url,extradata);
        // Queued with no listener; the body is parsed and then dropped in deliverResponse.
        Request<?> req = new LogRequest(url);

        // Add the request to the RequestQueue.
        mRequestQueue.add(req);
    }

    protected class LogRequest extends Request<String> {

        public LogRequest(String url) {
            super (Method.GET, url, null);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Decodes the bytes with the platform default charset; caching follows the response
            // headers.
            return Response.success(new String(response.data), HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(String response) {
            // The response is ignored
        }
    }

    private String appendParts(String base, Map<String, String> extraParams) {
        StringBuilder param = new StringBuilder(base);

        // Picks the separator: base "x?a=1" with {b:2} gives "x?a=1&b=2", while base "x" gives
        // "x?b=2".
        param.append(base.contains("?") ? "&" : "?");

        for(String key : extraParams.keySet()) {
            param.append(encode(key));
            param.append("=");
            param.append(encode(extraParams.get(key)));
            param.append("&");
        }

        // Removes the "&" after the last pair; with an empty map it removes the "?" or "&" just
        // added instead, so the base comes back unchanged.
        param.deleteCharAt(param.length() - 1); //get rid of last &
        return param.toString();
    }

    public String getUrl(String url) {
        Map<String, String> extraParams = createDeviceParams();

        String host_url;
        // Any url starting with "http", https included, is treated as absolute and gets no host
        // prefix.
        if(url.startsWith("http"))
            host_url = "";
        else
            host_url = HOST_ROOT;

        url = String.format("%s%s", host_url, url);

        return appendParts(url, extraParams);
    }

    public String getUrl(String url, Map<String, String> extraParams) {
        // Device parameters are appended first and extraParams after them, joined with "&" because
        // the url already holds "?"; a key present in both appears twice.
        return appendParts(getUrl(url), extraParams);
    }

    private R1Net() {
        mRequestQueue = Volley.newRequestQueue(R1PhotoEffectsSDK.getManager().applicationContext);
    }

    private R1Net(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    protected void checkPackOffers() {
        String userId = R1PhotoEffectsSDK.getManager().getAppToken();
        // The user id is the app token, appended without encoding; the base address comes from a
        // system property or a default.
        String requestURL = System.getProperty("effects.offers.url", "https://offers.photoeffects.example/") + "completed_offers?userId="+userId;

        // Cleared at once, before the request goes out. The listener then adds each trackId that
        // isn't already present, so the list holds no duplicates; an entry without trackId yields
        // "" from optString.
        R1PhotoEffectsSDK.getManager().getTrackIds().clear();
        JsonArrayRequest request = new JsonArrayRequest (requestURL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for(int index = 0; index < response.length(); index++) {
                            try {
                                JSONObject obj = response.getJSONObject(index);
                                String trackId = obj.optString("trackId");
                                if(!R1PhotoEffectsSDK.getManager().getTrackIds().contains(trackId))
                                    R1PhotoEffectsSDK.getManager().getTrackIds().add(trackId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }



                    }
                }, null);
        // The error listener is null, so a failed request leaves the list empty.
        mRequestQueue.add(request);
    }

    /**
     * Builds a new HashMap from the current device state on every call, so values such as location
     * are read when each URL is built, and parameter order in the URL is not fixed.
     */
    private Map<String, String> createDeviceParams() {

        Context context = R1PhotoEffectsSDK.getManager().applicationContext;

        R1EffectsManifest manifest = ManifestManager.getInstance().getManifest();
        Map<String, String> extraParams = new HashMap<String, String>();

        // all params are passed as strings, even numeric values.
        extraParams.put("mobile_network_code", DeviceInfo.getNetworkOperator(context));
        extraParams.put("operating_system_version", DeviceInfo.getSDKVersionNumber());
        extraParams.put("mac", DeviceInfo.getMacAddress(context));
        extraParams.put("locale", DeviceInfo.getLocale());
        extraParams.put("device_id", DeviceInfo.getIdentifier(context));
        extraParams.put("mobile_country_code", DeviceInfo.getNetworkCountryIso(context));
        extraParams.put("operating_system", "Android");
        extraParams.put("manufacturer", DeviceInfo.getManufacturer());
        extraParams.put("package", context.getPackageName());
        extraParams.put("density", String.valueOf(context.getResources().getDisplayMetrics().density));
        extraParams.put("token", R1PhotoEffectsSDK.getManager().getAppToken());
        // "true" only when enable() found the app installed by com.android.vending, otherwise
        // "false".
        extraParams.put("live", R1PhotoEffectsSDK.getManager().isSDKLive());
        extraParams.put("sdk_build_number", "1");

        // Added only once ManifestManager holds a manifest.
        if(manifest != null)
            extraParams.put("manifest_id", manifest.id);

        // Latitude and longitude are sent only when a last known coarse location exists.
        Location location = DeviceInfo.getLastKnownCoarseLocation(context);
        if (location != null) {
            extraParams.put("lat", String.valueOf(location.getLatitude()));
            extraParams.put("lng", String.valueOf(location.getLongitude()));
        }
        extraParams.put("hardware_device_model", DeviceInfo.getModel());
        try {
            String packageName = context.getPackageName();
            String versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            extraParams.put("app_version", versionName);
        } catch (PackageManager.NameNotFoundException e) { /* app_version is left out */ }

        return extraParams;
    }
}
