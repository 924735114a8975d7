package com.brarevio.internal.ads;

import com.brarevio.internal.core.SPXContext;
import com.brarevio.internal.util.SPXLog;
import com.brarevio.internal.vast.Ad;
import com.brarevio.internal.vast.Vast;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Loads a group of ads for a channel within a time limit; subclasses decide how many requests
 * make the group. Run on the background pool as a Callable.
 */
public abstract class AdLoader implements Callable<SpotXAdGroup>
{
    private static final String TAG = AdLoader.class.getSimpleName();
    /** Empty or failed responses allowed before the loader gives up. */
    private static final int RETRIES = 2;
    /** How many wrappers deep a VAST answer is followed. */
    private static final int WRAPPER_DEPTH = 5;

    protected final SPXContext _ctx;
    protected final String _channelId;
    protected final JSONObject _params;
    protected int _retry = RETRIES;

    private final SpotXAd.Friend _friend = SpotXAd.friend(this);
    private final long _deadline;

    /**
     * timeout is in seconds, counted from now.
     */
    public AdLoader(SPXContext ctx, String channel, JSONObject params, int timeout)
    {
        _ctx = ctx;
        _channelId = channel;
        _params = params;
        // Fixed at construction, so time spent queued in the pool before call() also counts
        // against the limit.
        _deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeout);
    }

    protected boolean isTimedOut()
    {
        return System.currentTimeMillis() >= _deadline;
    }

    protected abstract SpotXAdGroup load();

    @Override
    public SpotXAdGroup call()
    {
        return load();
    }

    /**
     * Sends the request and waits, at most until the deadline, for its VAST answer; wrappers are
     * followed. Returns the answer's ads, or null when the answer is missing or invalid.
     */
    protected List<SpotXAd> waitForAd(SpotMarketRequest request) throws Exception
    {
        // Waits only for the time left until the deadline, clamped at 0 so a late call never
        // passes a negative wait. A TimeoutException goes to the caller.
        InputStream answer = request.send().get(Math.max(0, _deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        if (answer == null) {
            return null;
        }
        Vast vast;
        try {
            vast = Vast.parse(answer);
        } finally {
            // The stream is closed even when parsing throws.
            answer.close();
        }
        // Wrappers are followed before validate(), so the check applies to the resolved answer; at
        // most WRAPPER_DEPTH levels are fetched.
        vast.resolve(_resolver, WRAPPER_DEPTH);
        if (!vast.validate()) {
            SPXLog.d(TAG, "Invalid VAST answer for channel " + _channelId);
            return null;
        }
        List<SpotXAd> ads = new ArrayList<>();
        for (Ad ad : vast.ads) {
            ads.add(_friend.newAd(ad));
        }
        return ads;
    }

    /** Fetches the VAST document a wrapper points to. */
    private final Vast.Resolver _resolver = new Vast.Resolver() {
        @Override
        public String resolve(String url) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setUseCaches(false);
                // Any status other than 200 yields null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
                    // With \A as the delimiter, next() returns the whole body as one token. An
                    // empty body gives "" rather than null.
                    return body.useDelimiter("\\A").hasNext() ? body.next() : "";
                }
            } catch (Exception e) {
                // Connection and read failures give null rather than throwing out of resolve.
                SPXLog.d(TAG, "Unable to fetch VAST wrapper " + url, e);
                return null;
            }
        }
    };
}
