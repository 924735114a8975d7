/*
 * Wraps android.util.Log at the debug, info, warning and error levels. Each caller's tag gets the
 * "SpotX." prefix, so tag "AdLoader" is logged as "SpotX.AdLoader".
 */
package com.brarevio.internal.util;

import android.util.Log;

/**
 * The SDK's log, under one tag prefix.
 */
public final class SPXLog {
    private static final String PREFIX = "SpotX.";

    private SPXLog() {
    }

    public static void d(String tag, String message) {
        Log.d(PREFIX + tag, message);
    }

    /**
     * The debug level is the only one here that takes a Throwable; its stack trace is logged after
     * the message.
     */
    public static void d(String tag, String message, Throwable error) {
        Log.d(PREFIX + tag, message, error);
    }

    public static void i(String tag, String message) {
        Log.i(PREFIX + tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(PREFIX + tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(PREFIX + tag, message);
    }
}
