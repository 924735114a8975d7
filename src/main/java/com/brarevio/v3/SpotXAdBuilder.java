package com.brarevio.v3;

import com.brarevio.internal.ads.CountedAdLoader;
import com.brarevio.internal.core.SPXContext;
import com.brarevio.internal.util.SPXLog;

import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the parameters of an ad request for a channel, then loads a group of ads in the
 * background.
 */
public class SpotXAdBuilder {
    private static final String TAG = SpotXAdBuilder.class.getSimpleName();
    /** Seconds a load may take. */
    private static final int TIMEOUT = 15;

    private final SPXContext _ctx;
    private final String _channelId;
    /**
     * One parameter object per builder; putting a key again replaces its earlier value.
     */
    private final JSONObject _params = new JSONObject();

    SpotXAdBuilder(SPXContext ctx, String channelId) {
        _ctx = ctx;
        _channelId = channelId;
    }

    /**
     * Adds a request parameter; numbers are sent in their string form.
     */
    public SpotXAdBuilder param(String key, Object value) {
        try {
            // A value JSONObject rejects, such as a NaN or infinite double, is logged and left
            // out, and the chain goes on.
            _params.put(key, value);
        } catch (JSONException e) {
            SPXLog.w(TAG, "Invalid value for " + key + ": " + e.getMessage());
        }
        return this;
    }

    /**
     * Loads up to count ads; the future gives the group, which may hold fewer.
     */
    public Future<SpotXAdGroup> loadWithCount(int count) {
        // Runs on the context's background pool, so this returns at once; the group arrives only
        // through the future, after at most the loader's timeout.
        return _ctx.getBackgroundPool().submit(new CountedAdLoader(_ctx, _channelId, _params, count, TIMEOUT));
    }
}
