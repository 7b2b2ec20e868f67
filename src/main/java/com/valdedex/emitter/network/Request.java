package com.valdedex.emitter.network;

import android.content.Context;

import org.apache.http.HttpEntity;

/**
 * An HTTP request for RequestQueryHandler: a method, an address and an optional JSON body.
 */
public class Request {

	private final String method;
	private final String uri;
	private HttpEntity entity;

	public Request(Context context, String method, String uri) {
		this.method = method;
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}

	public HttpEntity getEntity() {
		return entity;
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}
}
