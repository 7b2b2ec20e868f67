/*
 * Keeps the device's push registration and profile in step with a remote devices endpoint, and
 * tracks whether the app's activities are in the foreground. It exists as one shared instance.
 * getInstance loads the stored tags once and subscribes to stored-parameter changes. Each change
 * is debounced into a start of R1ConnectService with SEND_PARAMETERS. connect starts a looper
 * thread that schedules location updates, and starts push registration when a sender id is set and
 * push is not disabled. updateDataOnServer builds a PUT body from only the changed parameters and
 * marks them unchanged once the request succeeds. onStart and onStop count started activities,
 * which drives the "Application Opened" events and the location service lifecycle.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.location.LocationHelper;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.location.LocationService;
import com.valdedex.emitter.network.OnRequestFinishListener;
import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.utils.Utils;
import com.valdedex.geofence_sdk.R1Utils;
import com.valdedex.utils.R1PrefStorage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the parameter change listener so that any stored parameter change can schedule a new
 * profile upload; getInstance registers it once.
 */
public class R1Push implements R1PushDBParameter.OnChangeListener {

	public static final String API_VERSION = "1";
	public static final String SDK_VERSION = "2.2.0";

	/**
	 * Key in the "r1_mobile_connect_prefs" preferences; when it is true, both connect and
	 * sendParameters skip push registration and uploads.
	 */
	private static final String DEFAULT_PUSH_FALSE = "com.valdedex.mobileconnect.default_push_false";
	private static final int UPDATE_LOCATION = 1;
	/**
	 * Delay of the first location update, which the looper thread queues itself as soon as its
	 * Handler exists.
	 */
	public static final int UPDATE_LOCATION_DELAY_MILLIS = 3000;
	/**
	 * 30,000 ms; if onStart comes longer than this after the last onStop, the launch is treated as
	 * a new app open rather than a return.
	 */
	public static final int UNACTIVE_TIMEOUT = 1000 * 30;
	public static final String OPENED_NOTIFICATION = "com.valdedex.r1push.OPENED";

	/**
	 * Static so that the static upload helpers can use it; getInstance sets it only while it is
	 * null, while connect overwrites it with any non-null context.
	 */
	private static Context applicationContext;

	/**
	 * Created eagerly; every caller reaches it through getInstance, which runs init once.
	 */
	private static R1Push r1Push = new R1Push();

	/**
	 * Single-threaded scheduler used only to debounce onParameterChanged.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	/**
	 * In-memory tag set; it stays null until getTags loads it from the stored "tags" parameter.
	 */
	private HashSet<String> tags;
	private R1PushDBParameter tagsParameter;
	/**
	 * The pending debounced upload; each new parameter change cancels it and replaces it.
	 */
	private ScheduledFuture<?> scheduled;
	private boolean inited;
	private boolean pushPending;
	private Thread handlerLooper;
	private Handler handler;
	private boolean isConnected;
	/**
	 * Number of started activities: onStart increments it and onStop decrements it, never below
	 * zero. Zero means nothing is visible.
	 */
	private volatile int activitiesCounter;
	/**
	 * Time of the last onStop in ms. It is 0 before the first start, so the first onStart always
	 * counts as timed out.
	 */
	private long lastActivityStop;
	private String alert;
	/**
	 * Set when a notification is opened while no activity is counted, so that the next onStart
	 * flushes the queued events instead of emitting a plain open.
	 */
	private boolean notificationStart;
	private boolean r1PushAvailable = true;
	/**
	 * Opened-notification events waiting for sendPendingEvents; each holds an MD5 of the alert
	 * text under "push".
	 */
	private List<HashMap<String, Object>> openedEvents;

	private R1Push() {

	}

	private void updateLocation() {
		LocationHelper.getLocationHelper(applicationContext).updateLocation();
	}

	/**
	 * Exceptions from the config lookup are swallowed, and the null context check only runs after
	 * that lookup. The inited flag is set after init, so the tags are loaded before the listener
	 * is registered.
	 */
	public static R1Push getInstance(Context context) {
		if (applicationContext == null && context != null) {
			applicationContext = context.getApplicationContext();
		}
		try {
			R1PushConfig.getInstance(context);
		} catch (Exception e) {
		}
		if (context == null) {
			throw new IllegalArgumentException("Context can't be null");
		}

		if (!r1Push.inited) {
			r1Push.init(context);
			r1Push.inited = true;
			R1PushDBParameter.addChangeListener(r1Push);
		}
		return r1Push;
	}

	private void init(Context context) {
		getTags(context);
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * All the work below runs only while isConnected is false, and it sets that flag. Missing
	 * permissions are only logged, not enforced. GET_ACCOUNTS is only checked below API 16.
	 */
	public void connect(Context context) {
		if(context != null) {
			applicationContext = context.getApplicationContext();
		}
		if (!isConnected) {


			// Restarts the looper thread if it was never created or has died, so that delayed
			// location messages have a live queue.
			if (handlerLooper == null || !handlerLooper.isAlive()) {
				handlerLooper = createThread();
				handlerLooper.start();
			}

			isConnected = true;

			if (!checkPermission("android.permission.INTERNET")) {
				Log.e("{R1Push}", "required permission  android.permission.INTERNET not set");
			}
			if (!checkPermission("android.permission.GET_ACCOUNTS") && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				Log.e("{R1Push}", "required permission android.permission.GET_ACCOUNTS not set");
			}
			// Either location permission is enough to turn location on in the push preferences and
			// to create the LocationHelper.
			if (checkPermission("android.permission.ACCESS_COARSE_LOCATION") ||
					checkPermission("android.permission.ACCESS_FINE_LOCATION")) {
				R1PushPreferences.getInstance(context).setLocationEnable(true);
				LocationHelper.getLocationHelper(context);
			}


			String senderId = R1PushConfig.getInstance(context).getSenderId();
			// Push registration needs a non-empty sender id and the disable flag left false; if
			// either fails, connect does nothing more here.
			if(!TextUtils.isEmpty(senderId)) {
				SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("r1_mobile_connect_prefs", Context.MODE_PRIVATE);
				boolean pushDisabled = sharedPreferences.getBoolean(DEFAULT_PUSH_FALSE, false);
				if (!pushDisabled) {
					R1PushManager.getInstance().init(context);
				}
			}
		}

	}

	/**
	 * The Handler is assigned on the new thread after Looper.prepare, so it is null until that
	 * thread has run this far. The thread queues the first UPDATE_LOCATION itself before it loops.
	 */
	private Thread createThread() {
		return new Thread() {
			public void run() {
				Looper.prepare();
				handler = new Handler() {


					@Override
					public void handleMessage(Message msg) {
						// Only UPDATE_LOCATION is handled; any other message is ignored.
						if (msg.what == UPDATE_LOCATION) {
							if (applicationContext != null) {
								updateLocation();
							} else {
								LocationHelper.getLocationHelper(applicationContext).resetUpdateStarted();
							}
						}
					}
				};
				// Queues the first update 3 s after the thread starts; later updates have to be
				// requested through startUpdateLocations.
				handler.sendEmptyMessageDelayed(UPDATE_LOCATION, UPDATE_LOCATION_DELAY_MILLIS);
				Looper.loop();
			}
		};
	}

	/**
	 * Returns false when there is no application context, package manager or package name, so
	 * connect logs the permission as missing in those cases.
	 */
	private boolean checkPermission(String permission) {
		boolean result = false;
		if (applicationContext != null) {
			String packageName = applicationContext.getPackageName();
			PackageManager pm = applicationContext.getPackageManager();
			if (pm != null && packageName != null && permission != null) {
				result = pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
			}
		}

		return  result;
	}

	/**
	 * If there is no registration id and Play services is available, registration is started;
	 * otherwise the profile is uploaded. The preferences are read through the static context, so
	 * connect or getInstance must have set it first.
	 */
	public void sendParameters(Context context) {
		String senderId = R1PushConfig.getInstance(context).getSenderId();

		if(!TextUtils.isEmpty(senderId)) {
			SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("r1_mobile_connect_prefs", Context.MODE_PRIVATE);
			boolean pushDisabled = sharedPreferences.getBoolean(DEFAULT_PUSH_FALSE, false);
			if (!pushDisabled) {
				String registrationId = R1PushConfig.getInstance(context).getGCMRegistrationId();
				if (TextUtils.isEmpty(registrationId) && Utils.checkPlayServices(context)) {
					R1PushManager.getInstance().init(context);
				} else {
					updateDataOnServer(context);
				}
			}
		}

	}

	/**
	 * Builds one JSON body with top-level fields plus nested device, user and app objects. Each
	 * field is added, and its parameter is recorded in parametersMap, only when its parameter
	 * reports a change or its stored value differs from the current one. Nothing is sent without
	 * an identifier or with no changes.
	 */
	private static void updateDataOnServer(Context context) {
		if (context != null) {
			Context applicationContext = context.getApplicationContext();
			R1PushDBHelper dbHelper = R1PushDBHelper.getDBHelper(applicationContext);
			final Map<String, R1PushDBParameter> parametersMap = new HashMap<String, R1PushDBParameter>();
			String identifier = R1PushConfig.getInstance(context).getIdentifier();
			if (!TextUtils.isEmpty(identifier)) {
				// The base URL can be overridden with the push.api.url system property, and the
				// device identifier is appended to it.
				String uri = System.getProperty("push.api.url", "https://api.r1mobileconnect.com/") + "devices/" + identifier;
				final Request request = new Request(applicationContext, "PUT", uri);

				Locale defaultLocale = Locale.getDefault();
				String language = null;
				String countryCode = null;
				if (defaultLocale != null) {
					language = defaultLocale.getLanguage();
					countryCode = defaultLocale.getCountry();
				}
				JSONObject jsonObject = new JSONObject();
				try {
					boolean isChanged = false;
					R1PushDBParameter ptype = Utils.getParameter(dbHelper, null, "ptype", "gcm");
					if (ptype != null && ptype.isChanged()) {
						jsonObject.put("ptype", ptype.getParameterValue());
						parametersMap.put(ptype.getParameterName(), ptype);
						isChanged = true;
					}

					R1PushDBParameter os = Utils.getParameter(dbHelper, null, "os", "Android");
					if (os != null && os.isChanged()) {
						jsonObject.put("os", os.getParameterValue());
						parametersMap.put(os.getParameterName(), os);
						isChanged = true;
					}

					JSONObject device = new JSONObject();
					boolean deviceChanged = false;
					R1PushDBParameter model = Utils.getParameter(dbHelper, null, "model", android.os.Build.MODEL);
					if (model != null && model.isChanged()) {
						device.put("model", model.getParameterValue());
						parametersMap.put(model.getParameterName(), model);
						deviceChanged = true;
					}

					R1PushDBParameter pushEnabled = Utils.getParameter(dbHelper, null, "push_enabled", null);
					if (pushEnabled != null && pushEnabled.isChanged() && pushEnabled.getParameterValue() != null) {
						String pushValue = pushEnabled.getParameterValue().trim();
						// Accepts "true", "false" or "system" after trimming, in any case; any
						// other value is left out and stays marked as changed.
						if (Boolean.TRUE.toString().equalsIgnoreCase(pushValue)
								|| Boolean.FALSE.toString().equalsIgnoreCase(pushValue)
								|| "system".equalsIgnoreCase(pushValue)) {
							//supported
							if (Utils.checkPlayServices(applicationContext)) {
								if (Boolean.FALSE.toString().equalsIgnoreCase(pushValue)) {
									jsonObject.put("disabled", "api");
								} else if (Boolean.TRUE.toString().equalsIgnoreCase(pushValue)) {
									jsonObject.put("disabled", false);
								} else {
									jsonObject.put("disabled", "system");
								}
							} else {//play services not available

								jsonObject.put("disabled", "system");
							}

							isChanged = true;
							parametersMap.put(pushEnabled.getParameterName(), pushEnabled);
						}
					}

					R1PushDBParameter os_ver = Utils.getParameter(dbHelper, null, "os_ver", String.valueOf(android.os.Build.VERSION.SDK_INT));
					if (os_ver != null && os_ver.isChanged()) {
						device.put("os_ver", os_ver.getParameterValue());
						parametersMap.put(os_ver.getParameterName(), os_ver);
						deviceChanged = true;
					}

					// The advertising id is sent when ad tracking is not limited, or when the
					// emitter's advertising is disabled, and only if it differs from the stored
					// advertiser_id. A null result, or any Throwable from the lookup, falls back
					// to the Android ID through checkAndSetId.
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);

						if (adInfo != null) {
							boolean limitAdTracking = adInfo.isLimitAdTrackingEnabled();
							boolean sendId = !limitAdTracking;
							R1PushDBParameter limitTracking = Utils.getParameter(dbHelper, null, "limit_tracking");
							// ad_opt_out is sent only when the limit-tracking flag differs from
							// its stored value; the new value is stored only after the request
							// succeeds.
							if (limitTracking != null && !String.valueOf(limitAdTracking).equals(limitTracking.getParameterValue())) {
								sendId = !limitAdTracking;
								device.put("ad_opt_out", limitAdTracking);
								limitTracking.setParameterValue(String.valueOf(limitAdTracking));
								parametersMap.put(limitTracking.getParameterName(), limitTracking);
								deviceChanged = true;
							}

							if (!R1Emitter.getInstance().isAdvertisingEnabled()) {
								sendId = true;
							}
							if (sendId) {
								String advertisingId = adInfo.getId();
								if (advertisingId != null && advertisingId.length() > 0) {
									R1PushDBParameter advertising_id = Utils.getParameter(dbHelper, null, "advertiser_id");
									if (advertising_id != null) {
										if (!advertisingId.equals(advertising_id.getParameterValue())) {
											device.put("id", advertisingId);
											advertising_id.setParameterValue(advertisingId);
											parametersMap.put(advertising_id.getParameterName(), advertising_id);
											deviceChanged = true;
										}
									}
								}

							}
						} else {
							if (checkAndSetId(dbHelper, parametersMap, device)) {
								deviceChanged = true;
							}
						}
					} catch (Throwable e) {
						if (checkAndSetId(dbHelper, parametersMap, device)) {
							deviceChanged = true;
						}
					}

					// Language and country are only sent when the default Locale gives non-empty
					// values.
					if (language != null && language.length() > 0) {
						R1PushDBParameter lang = Utils.getParameter(dbHelper, null, "language", language);
						if (lang != null && lang.isChanged() && !TextUtils.isEmpty(lang.getParameterName())) {
							device.put("lang", lang.getParameterValue());
							parametersMap.put(lang.getParameterName(), lang);
							deviceChanged = true;
						}
					}

					if (countryCode != null && countryCode.length() > 0) {

						R1PushDBParameter country = Utils.getParameter(dbHelper, null, "country", countryCode);
						if (country != null && country.isChanged() && !TextUtils.isEmpty(country.getParameterName())) {
							device.put("country", country.getParameterValue());
							parametersMap.put(country.getParameterName(), country);
							deviceChanged = true;
						}
					}

					// Seeded with the current registration id; an empty value is logged and left
					// out rather than sent.
					R1PushDBParameter push_id = Utils.getParameter(dbHelper, null, "push_id", R1PushConfig.getInstance(context).getGCMRegistrationId());
					if (push_id != null && push_id.isChanged() && !TextUtils.isEmpty(push_id.getParameterName())) {
						if (TextUtils.isEmpty(push_id.getParameterValue())) {
							Log.e("{R1Emitter}", "R1Connect: Not set registration id");
						} else {
							jsonObject.put("push_id", push_id.getParameterValue());
							parametersMap.put(push_id.getParameterName(), push_id);
							isChanged = true;
						}
					}

					R1PushDBParameter tags = Utils.getParameter(dbHelper, null, "tags", "");
					if (tags != null && tags.isChanged()) {
						String tagsString = tags.getParameterValue();
						JSONArray tagsArray = new JSONArray();
						if (tagsString != null) {
							// Empty pieces are dropped, so "a,,b" becomes ["a","b"], and an empty
							// stored string sends [], which clears the tags on the server.
							String[] separated = tagsString.split(",");
							for (int i = 0; i < separated.length; i++) {
								if (!TextUtils.isEmpty(separated[i])) {
									tagsArray.put(separated[i]);
								}
							}
						}


						jsonObject.put("tags", tagsArray);
						parametersMap.put(tags.getParameterName(), tags);
						isChanged = true;
					}

					if (deviceChanged) {
						jsonObject.put("device", device);
						isChanged = true;
					}

					Calendar calendar = Calendar.getInstance();
					// Adds the zone and DST offsets in ms and divides by 3,600,000. For example,
					// UTC+5:30 without DST gives 19,800,000 / 3,600,000 = 5.5, which is stored as
					// "5.5".
					float utcOffset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / (float) (60 * 60 * 1000);

					R1PushDBParameter timezone = Utils.getParameter(dbHelper, null, "timezone", utcOffset + "");
					if (timezone != null && timezone.isChanged()) {

						// Parses the stored value back, first as a float and then as an int; if
						// both fail, 0 is sent.
						float f = 0;
						try {
							f = Float.parseFloat(timezone.getParameterValue());
						} catch (NumberFormatException e) {
							try {
								f = Integer.parseInt(timezone.getParameterValue());
							} catch (NumberFormatException nfe2) {
							}
						}
						jsonObject.put("tz", f);
						parametersMap.put(timezone.getParameterName(), timezone);
						isChanged = true;
					}

					JSONObject user = new JSONObject();
					boolean userChanged = false;
					R1PushDBParameter user_id = Utils.getParameter(dbHelper, null, "user_id", null);
					String applicationUserId = R1Emitter.getInstance().getApplicationUserId();
					String userIdString = null;
					if (user_id != null) {
						userIdString = user_id.getParameterValue();
					}

					// user_id is sent only when the application user id is non-empty and differs
					// from the stored one.
					if (!TextUtils.isEmpty(applicationUserId)) {
						if (!applicationUserId.equals(userIdString)) {
							user_id.setParameterValue(applicationUserId);
							user.put("user_id", user_id.getParameterValue());
							parametersMap.put(user_id.getParameterName(), user_id);
							userChanged = true;
						}
					}

					R1PushDBParameter location = Utils.getParameter(dbHelper, null, "location", null);
					if (location != null && location.isChanged() && !TextUtils.isEmpty(location.getParameterValue())) {
						// Needs exactly two comma-separated numbers. A piece that fails to parse
						// becomes 0, and if either number is exactly 0 the location is left out,
						// so "12.5,0" is skipped.
						String[] separated = location.getParameterValue().split(",");
						if (separated.length == 2) {
							JSONArray values = new JSONArray();

							double x = 0;
							try {
								x = Double.parseDouble(separated[0]);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}

							double y = 0;
							try {
								y = Double.parseDouble(separated[1]);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}

							if (Double.compare(x, 0) != 0 && Double.compare(y, 0) != 0) {
								values.put(x);
								values.put(y);

								user.put("loc", values);
								parametersMap.put(location.getParameterName(), location);
								userChanged = true;
							}
						}
					}

					if (userChanged) {
						isChanged = true;
						jsonObject.put("user", user);
					}

					JSONObject app = new JSONObject();
					boolean appChanged = false;
					String packageName = null;
					try {
						ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
						packageName = applicationInfo.packageName;
					} catch (Exception e) {

					}
					// Seeded with the package name from ApplicationInfo; if reading it throws, the
					// default is null.
					R1PushDBParameter bundleId = Utils.getParameter(dbHelper, null, "bunble_id", packageName);
					if (bundleId != null && bundleId.isChanged()) {
						app.put("bundle_id", bundleId.getParameterValue());
						parametersMap.put(bundleId.getParameterName(), bundleId);
						appChanged = true;
					}
					R1PushDBParameter sdkVer = Utils.getParameter(dbHelper, null, "sdk_ver");
					// sdk_ver is sent when it is flagged as changed or its stored value differs
					// from SDK_VERSION. Unlike the other fields, it is stored at once as
					// unchanged, before the request runs.
					if (sdkVer != null && (sdkVer.isChanged() || !SDK_VERSION.equals(sdkVer.getParameterValue()))) {
						app.put("sdk_ver", SDK_VERSION);
						sdkVer.setParameterValue(SDK_VERSION);
						sdkVer.setChanged(false);
						sdkVer.insertOrUpdate(dbHelper);
						parametersMap.put(sdkVer.getParameterName(), sdkVer);
						appChanged = true;
					}

					if (appChanged) {
						isChanged = true;
						jsonObject.put("app", app);
					}

					// The body is encoded as UTF-8, with a fallback to the default charset; it is
					// sent only if an entity was set and some group changed.
					boolean stringEntity = true;
					try {
						request.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						stringEntity = false;
						try {
							request.setEntity(new StringEntity(jsonObject.toString()));
							stringEntity = true;
						} catch (UnsupportedEncodingException e11) {
							e11.printStackTrace();
						}
					}
					if (stringEntity && isChanged) {
						RequestQueryHandler.getRequestHandler().send(applicationContext, request, new OnRequestFinishListener() {
							@Override
							public void onFinishOk() {
								// On success, every included parameter is marked unchanged and
								// stored, so it is not sent again. On error nothing is updated,
								// and the next upload resends the same fields.
								for (R1PushDBParameter next : parametersMap.values()) {
									next.setChanged(false);
									next.insertOrUpdate(R1PushDBHelper.getDBHelper(applicationContext));
								}
							}

							@Override
							public void onFinishError() {
							}
						});
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Uses the Android ID as the device id when it differs from the stored advertiser_id. Unlike
	 * the advertising id path, it stores the new value at once, not only after the request
	 * succeeds.
	 */
	private static boolean checkAndSetId(R1PushDBHelper dbHelper, final Map<String, R1PushDBParameter> parametersMap, JSONObject device) throws JSONException {
		boolean deviceChanged = false;
		String androidId = Settings.Secure.getString(
				applicationContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		R1PushDBParameter advertising_id = Utils.getParameter(dbHelper, null, "advertiser_id");
		if (advertising_id != null && androidId != null && (advertising_id.getParameterValue() == null || !androidId.equals(advertising_id.getParameterValue()))) {
			device.put("id", androidId);
			advertising_id.setParameterValue(androidId);
			advertising_id.insertOrUpdate(R1PushDBHelper.getDBHelper(applicationContext));
			parametersMap.put(advertising_id.getParameterName(), advertising_id);
			deviceChanged = true;
		}
		return deviceChanged;
	}

	public void setIntentReceiver(Class<?> c) {
		R1PushManager.getInstance().setIntentReceiver(c);
	}

	/**
	 * Example: a stop at time t and a start at t+10 s is not timed out, so pending events are
	 * flushed. A start after 40 s with no counted activity and no notification start emits
	 * "Application Opened" instead.
	 */
	public void onStart() {
		boolean timedOut = System.currentTimeMillis() - lastActivityStop > UNACTIVE_TIMEOUT;
		if (!notificationStart && timedOut) {
			if(activitiesCounter == 0){
				openedEvent();
			}
			// Fills in lastActivityStop only on the very first launch, when it is still 0.
			if(lastActivityStop == 0){
				lastActivityStop = System.currentTimeMillis();
			}
		} else {
			sendPendingEvents();
		}
		// The rest runs only while r1PushAvailable is true: it reconnects if needed, counts the
		// activity, clears notificationStart, and starts the location service and a parameter
		// upload.
		alert = null;
		if (r1PushAvailable) {
			if (!isConnected) {
				connect(applicationContext);
			}
			activitiesCounter++;
			if (notificationStart) {
				notificationStart = false;
			}
			LocationService.startService(applicationContext);
			R1ConnectService.startService(applicationContext, R1ConnectService.SEND_PARAMETERS);
		}
	}

	/**
	 * The time is always recorded so that the next onStart can measure the gap. The location
	 * service stops once the last activity has stopped, unless background location is on and push
	 * is available.
	 */
	public void onStop() {

		if (activitiesCounter > 0) {
			activitiesCounter--;
		}

		lastActivityStop = System.currentTimeMillis();
		boolean backgroundEnabled = LocationPreferences.getLocationPreferences(applicationContext).isBackgroundEnabled();
		if ((!backgroundEnabled || !r1PushAvailable) && activitiesCounter == 0) {
			LocationService.stopService(applicationContext);
		}
	}

	/**
	 * Needs the looper thread's Handler, which is null until that thread has started running.
	 */
	public void delay(Runnable runnable, int time) {
		handler.postDelayed(runnable, time);
	}

	/**
	 * Debounces changes: a burst of changes less than 2 s apart causes one service start, 2 s
	 * after the last change. cancel(false) does not interrupt a task that is already running.
	 */
	@Override
	public void onParameterChanged(long key, String parameterName, String parameterValue) {
		if (scheduled != null) {
			scheduled.cancel(false);
		}

		scheduled = executor.schedule(new Runnable() {

			@Override
			public void run() {
				R1ConnectService.startService(R1Push.applicationContext, R1ConnectService.SEND_PARAMETERS);
			}
		}, 2, TimeUnit.SECONDS);
	}

	/**
	 * Tags longer than 128 characters are cut to their first 128, and the set drops duplicates.
	 * The tags are stored again only when a new tag is added.
	 */
	public void addTag(String tag) {
		if (tag != null && tag.length() > 128) {
			tag = tag.substring(0, 128);
		}

		// Normally the set is already loaded by init from getInstance; if it is still null, a new
		// empty set replaces what is stored on the next fillTags.
		if (tags == null) {
			tags = new HashSet<String>();
		}
		if (!tags.contains(tag)) {
			tags.add(tag);
			fillTags();
		}
	}

	public void removeTag(String tag) {
		if (tags != null && tags.contains(tag)) {
			tags.remove(tag);
			fillTags();
		}
	}

	/**
	 * Loads the set from the stored "tags" row only on the first call, splitting it on commas. It
	 * returns a new array in the set's unordered iteration order.
	 */
	public String[] getTags(Context context) {
		if (tags == null) {
			tagsParameter = R1PushDBParameter.getMobileConnectDBParameter(R1PushDBHelper
					.getDBHelper(context), "parameter_name=?", new String[] {"tags"}, -1);
			if (tagsParameter == null) {
				tagsParameter = new R1PushDBParameter();
				tagsParameter.setParameterName("tags");
			}

			if (!TextUtils.isEmpty(tagsParameter.getParameterValue())) {
				String[] split = tagsParameter.getParameterValue().split(",");
				tags = new HashSet<String>(Arrays.asList(split));
			} else {
				tags = new HashSet<String>();
			}
		}
		String[] tagsArray = new String[tags.size()];
		tags.toArray(tagsArray);
		return tagsArray;
	}

	/**
	 * Joins the tags with commas, or writes "" when there are none, then flags the parameter as
	 * changed and stores it, so that updateDataOnServer sends the tags next.
	 */
	private void fillTags() {
		tagsParameter = Utils.getParameter(R1PushDBHelper.getDBHelper(applicationContext), null, "tags", "");
		if (tagsParameter == null) {
			tagsParameter = new R1PushDBParameter();
			tagsParameter.setParameterName("tags");
		}


		if (tags != null && tags.size() > 0) {
			Iterator<String> iterator = tags.iterator();
			StringBuilder builder = new StringBuilder();
			int i = 0;
			while (iterator.hasNext()) {

				if (i > 0) {
					builder.append(",");
				}
				builder.append(iterator.next());
				i++;
			}
			tagsParameter.setParameterValue(builder.toString());
		} else {
			tagsParameter.setParameterValue("");
		}

		tagsParameter.setChanged(true);
		tagsParameter.insertOrUpdate(R1PushDBHelper.getDBHelper(applicationContext));
	}

	/**
	 * Only takes effect while no activity is counted and the alert is non-empty. It queues the
	 * alert's MD5 and sets notificationStart, so that the next onStart sends these events rather
	 * than a plain open.
	 */
	public void notificationOpenedEvent(Intent intent) {
		if (activitiesCounter == 0) {
			String alert = intent.getStringExtra("alert");
			if (!TextUtils.isEmpty(alert)) {
				notificationStart = true;
				HashMap<String, Object> map = new HashMap<String, Object>();
				String hash = Utils.md5(alert);
				if (!TextUtils.isEmpty(hash)) {
					map.put("push", hash);
					if (openedEvents == null) {
						openedEvents = new ArrayList<HashMap<String, Object>>();
					}
					synchronized (this) {
						openedEvents.add(map);
					}
				}
			}
		}
	}

	/**
	 * Stores the formatted launch time before emitting the event without properties.
	 */
	public void openedEvent() {
		R1PrefStorage.getInstance().storeTag("last_launch_time",
				R1Utils.getFormattedTime());
		R1Emitter.getInstance().emitEvent("Application Opened");
	}

	/**
	 * Makes sure the looper thread is alive, then queues an update after 1 s through its Handler.
	 */
	public void startUpdateLocations(Context context) {
		if (applicationContext == null && context != null) {
			applicationContext = context.getApplicationContext();
		}
		if (handlerLooper == null || !handlerLooper.isAlive()) {
			handlerLooper = createThread();
			handlerLooper.start();
		}

		// Right after the thread starts, handler may still be null; the new thread then queues the
		// first update itself.
		if (handler != null) {
			handler.sendEmptyMessageDelayed(UPDATE_LOCATION, 1000);
		}
	}

	/**
	 * Emits one "Application Opened" event for each queued notification, with its hash map, then
	 * empties the queue.
	 */
	public void sendPendingEvents() {
		if (openedEvents != null) {
			for (HashMap<String, Object> map : openedEvents) {
				R1Emitter.getInstance().emitEvent("Application Opened", map);
			}
			synchronized (this) {
				openedEvents.clear();
			}
		}

	}
}
