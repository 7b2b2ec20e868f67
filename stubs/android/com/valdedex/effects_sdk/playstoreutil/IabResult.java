/*
 * Stand-in for the billing client's result of an operation (see IabHelper's stand-in): a store
 * response code and its message.
 */
package com.valdedex.effects_sdk.playstoreutil;

public class IabResult {

    static final int BILLING_RESPONSE_RESULT_OK = 0;

    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
