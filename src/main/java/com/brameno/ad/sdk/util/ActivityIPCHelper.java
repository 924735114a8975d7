package com.brameno.ad.sdk.util;

import java.util.HashMap;
import java.util.UUID;

/**
 * Hands objects (views, listeners) to an activity this process starts: putParams keeps them under
 * a new key for the Intent, getParams gives them back once.
 */
public final class ActivityIPCHelper {
    /**
     * Static, so keys resolve only in this process; an entry that is never fetched stays until the
     * process ends.
     */
    private static final HashMap<String, Object[]> PARAMS = new HashMap<>();

    private ActivityIPCHelper() {
    }

    public static synchronized String putParams(Object... params) {
        String key = UUID.randomUUID().toString();
        PARAMS.put(key, params);
        return key;
    }

    public static synchronized Object[] getParams(String key) {
        // remove makes each key single-use: a second call, or a null key, gives null.
        return key == null ? null : PARAMS.remove(key);
    }
}
