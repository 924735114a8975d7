package com.brarevio.v3;

import android.app.Activity;

import com.brarevio.internal.core.SPXContext;

/**
 * The SDK's entry: initialize it once with an activity, then build ad requests per channel.
 */
public final class SpotX {
    /**
     * Replaced on each initialize; every read and write of it happens under the class lock.
     */
    private static SPXContext _ctx;

    private SpotX() {
    }

    /**
     * Sets the SDK up for the activity's application.
     */
    public static synchronized void initialize(Activity activity) {
        _ctx = new SPXContext(activity);
    }

    /**
     * Uses the context of the last initialize as it stands at this call.
     */
    public static synchronized SpotXAdBuilder newAdBuilder(String channelId) {
        return new SpotXAdBuilder(_ctx, channelId);
    }

    /**
     * A true/false setting of the SDK; false when unset or before initialize.
     */
    public static synchronized boolean getConfigurationBoolean(String key) {
        // Any stored text other than "true" (in any case) reads as false.
        return _ctx != null && Boolean.parseBoolean(_ctx.getSettings().getString(key, "false"));
    }
}
