/*
 * Thin wrapper that sends each message to android.util.Log at info, warn, error or debug level,
 * always under the tag given at construction.
 */
package com.valdedex.effects_sdk;

import android.util.Log;

/**
 * Writes the SDK's messages to android.util.Log under one tag.
 */
class R1Logger {

    private final String tag;

    R1Logger(String tag) {
        this.tag = tag;
    }

    void info(String message) {
        Log.i(tag, message);
    }

    void warn(String message) {
        Log.w(tag, message);
    }

    void error(String message) {
        Log.e(tag, message);
    }

    void debug(String message) {
        Log.d(tag, message);
    }
}
