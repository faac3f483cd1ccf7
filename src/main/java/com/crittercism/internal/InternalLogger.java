/*
 * Static helpers that write the agent's messages to the Android log under one fixed tag.
 */
package com.crittercism.internal;

import android.util.Log;

/**
 * The agent's own log, under its own tag.
 */
public final class InternalLogger {
    private static final String TAG = "com.crittercism";

    public static void log(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    /**
     * Paired with endRequest: both log only a fixed verbose marker, nothing about the request.
     */
    public static void beginRequest() {
        Log.v(TAG, "request begins");
    }

    public static void endRequest() {
        Log.v(TAG, "request ends");
    }
}
