package com.valdedex.emitter.network;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests one after another on its own thread, the entity sent as a JSON body.
 */
public class RequestQueryHandler {

	private static final RequestQueryHandler requestHandler = new RequestQueryHandler();

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static RequestQueryHandler getRequestHandler() {
		return requestHandler;
	}

	/**
	 * A 2xx answer calls onFinishOk; any other answer or a failure calls onFinishError. The
	 * listener may be null.
	 */
	public void send(Context context, final Request request, final OnRequestFinishListener listener) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				boolean ok = false;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri()).openConnection();
					connection.setRequestMethod(request.getMethod());
					if (request.getEntity() != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
						OutputStream out = connection.getOutputStream();
						request.getEntity().writeTo(out);
						out.close();
					}
					int code = connection.getResponseCode();
					ok = code >= 200 && code < 300;
					connection.disconnect();
				} catch (IOException e) {
					Log.e("{R1Emitter}", "request failed: " + request.getUri(), e);
				}
				if (listener != null) {
					if (ok) {
						listener.onFinishOk();
					} else {
						listener.onFinishError();
					}
				}
			}
		});
	}
}
