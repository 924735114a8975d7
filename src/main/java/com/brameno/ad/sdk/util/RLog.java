/*
 * Writes error-level entries to the Android log under one fixed tag. Each message is prefixed with
 * the calling thread's name in brackets, and format chooses between String.format and appending
 * the argument list.
 */
package com.brameno.ad.sdk.util;

import android.util.Log;

import java.util.Arrays;

/** The SDK's error log: a message, formatted with its arguments when it has any. */
public final class RLog {
    private static final String TAG = "BrameNoAd";

    private RLog() {
    }

    public static void e(String message, Object... args) {
        Log.e(TAG, getFormattedString(format(message, args)));
    }

    public static void e(Throwable throwable, String message, Object... args) {
        Log.e(TAG, getFormattedString(format(message, args)), throwable);
    }

    public static String getFormattedString(String message) {
        return "[" + Thread.currentThread().getName() + "] " + message;
    }

    /**
     * With no arguments the message is returned untouched, so a stray % in it is never parsed.
     * With arguments and a % it goes through String.format; otherwise e("failed", 1, 2) logs
     * "failed [1, 2]".
     */
    private static String format(String message, Object... args) {
        if (args.length == 0) {
            return message;
        }
        if (message.contains("%")) {
            return String.format(message, args);
        }
        return message + " " + Arrays.toString(args);
    }
}
