/*
 * Singleton that posts named events, with optional parameters, as a UTF-8 JSON body to the event
 * API through the shared RequestQueryHandler. It also holds the user id and advertising flag that
 * the app sets, though emitEvent does not read either of them.
 */
package com.valdedex.emitter;

import android.content.Context;
import android.util.Log;

import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.push.R1PushConfig;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends events to the event API, and holds the user id and advertising setting that the app gives.
 */
public class R1Emitter {

	private static final R1Emitter emitter = new R1Emitter();

	private String applicationUserId;
	private boolean advertisingEnabled = true;

	private R1Emitter() {
	}

	public static R1Emitter getInstance() {
		return emitter;
	}

	public String getApplicationUserId() {
		return applicationUserId;
	}

	public void setApplicationUserId(String applicationUserId) {
		this.applicationUserId = applicationUserId;
	}

	public boolean isAdvertisingEnabled() {
		return advertisingEnabled;
	}

	public void setAdvertisingEnabled(boolean advertisingEnabled) {
		this.advertisingEnabled = advertisingEnabled;
	}

	public void emitEvent(String name) {
		emitEvent(name, null);
	}

	/**
	 * POSTs {"event": name, "params": {...}} to the event API. Uses the context kept by
	 * R1Push.getInstance(context), which callers call first.
	 */
	public void emitEvent(String name, Map<String, Object> params) {
		// Passing null works only once R1PushConfig exists; before that, its getInstance calls
		// getApplicationContext on null and throws.
		Context context = R1PushConfig.getInstance(null).getContext();
		// The push.api.url system property replaces the default base. "events" is appended with no
		// separator, so the base must end in a slash, as the default does.
		Request request = new Request(context, "POST", System.getProperty("push.api.url", "https://api.r1mobileconnect.com/") + "events");
		try {
			JSONObject event = new JSONObject();
			event.put("event", name);
			// A null map leaves the params key out entirely instead of sending an empty object.
			if (params != null) {
				event.put("params", new JSONObject(params));
			}
			request.setEntity(new ByteArrayEntity(event.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			Log.e("{R1Emitter}", "event not sent: " + name, e);
			// On a JSON failure the event is dropped and nothing is queued.
			return;
		}
		// The send runs later on the queue's single thread and has no listener, so the caller
		// never learns whether the POST succeeded.
		RequestQueryHandler.getRequestHandler().send(context, request, null);
	}
}
