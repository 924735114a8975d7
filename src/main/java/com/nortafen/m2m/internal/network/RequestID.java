package com.nortafen.m2m.internal.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.m2m.internal.State;

/**
 * Hands out increasing ids for API requests (request_id) and location updates (location_request_id).
 *
 * The most recent id is kept in memory. The first id is read from the device's preferences,
 * after that each call increments it, wrapping back to 1 once it goes past MAX_ID.
 */
public class RequestID {
    private static final String SHARED_PREFS = "inmarket.requestid";
    public static final String REQUEST_ID_KEY = "request_id";
    public static final String LOCATION_REQUEST_ID_KEY = "location_request_id";

    private static final int MAX_ID = 999999;
    /**
     * -1 marks "not yet loaded"; the first call loads the value from preferences instead of
     * incrementing.
     */
    private static int lastRequestId = -1;
    private static int lastLocationRequestId = -1;

    public synchronized static int getNextRequestId() {
        // The first call returns the stored id unchanged, or 1 when nothing is stored.
        if (lastRequestId < 0) {
            // Init from preference file
            lastRequestId = getIdFromPreferences(REQUEST_ID_KEY);
        } else {
            // The test is strictly greater than MAX_ID, so 1000000 is still handed out once, and
            // the call after that returns 1.
            if (lastRequestId > MAX_ID) {
                lastRequestId = 1;
            } else {
                ++lastRequestId;
            }
        }
        saveLastIdToPreferences(REQUEST_ID_KEY, lastRequestId > MAX_ID ? 1 : lastRequestId + 1);
        return lastRequestId;
    }

    public synchronized static int getNextLocationRequestId() {
        if (lastLocationRequestId < 0) {
            // Init from preference file
            lastLocationRequestId = getIdFromPreferences(LOCATION_REQUEST_ID_KEY);
        } else {
            if (lastLocationRequestId > MAX_ID) {
                lastLocationRequestId = 1;
            } else {
                ++lastLocationRequestId;
            }
        }
        saveLastIdToPreferences(LOCATION_REQUEST_ID_KEY, lastLocationRequestId > MAX_ID ? 1 : lastLocationRequestId + 1);
        return lastLocationRequestId;
    }

    private static int getIdFromPreferences(String key) {
        Context ctx = State.singleton().getContext();
        // Without a context the sequence starts at 1.
        if (ctx == null) return 1;
        // get most recent id from preference file
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Defaults to 1 when the key has never been written.
        return prefs.getInt(key, 1);
    }

    private static void saveLastIdToPreferences(String key, int id) {
        Context ctx = State.singleton().getContext();
        if (ctx == null) return;
        // store most recent id in preference file
        SharedPreferences.Editor prefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit();
        prefs.putInt(key, id).commit();
    }
}
