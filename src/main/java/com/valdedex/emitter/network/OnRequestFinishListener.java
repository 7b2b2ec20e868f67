package com.valdedex.emitter.network;

/**
 * Told by RequestQueryHandler how a request ended: a 2xx answer, or anything else.
 */
public interface OnRequestFinishListener {

	void onFinishOk();

	void onFinishError();
}
