/*
 * One dumper is registered per ad, and each callback compares the ad by identity so that events
 * for other ads in the group are ignored. An event's addresses come from the ad's linear creative.
 * send starts one NetworkRequest per non-empty address on the context's background pool and does
 * not wait for the futures. The quartile count is the only state kept between calls.
 */
package com.brarevio.internal.beacons;

import android.net.Uri;

import com.brarevio.internal.core.NetworkRequest;
import com.brarevio.internal.core.SPXContext;
import com.brarevio.internal.util.SPXLog;
import com.brarevio.internal.vast.Ad;
import com.brarevio.internal.vast.Creative;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Sends the VAST tracking of one ad as the group reports its events: impressions and start,
 * the quartiles, complete, skip, click tracking and, on an error, the ad's error addresses. The
 * macros [ASSETURI], [CACHEBUSTING] and [ERRORCODE] are filled in.
 */
public class BeaconDumper implements SpotXAdGroup.Observer {
    private static final String TAG = BeaconDumper.class.getSimpleName();
    /** VAST error code: general linear error (the media could not be played). */
    private static final String ERROR_CODE = "400";
    /**
     * The order matters: entry i is sent once playback reaches (i + 1) quarters of the duration.
     */
    private static final String[] QUARTILES = {"firstQuartile", "midpoint", "thirdQuartile"};

    private final SPXContext _ctx;
    private final SpotXAd _ad;
    private final Ad _vast;
    private final String _assetUrl;
    private final Random _random = new Random();
    /**
     * Counts from 0 to 3; it is both the number of quartiles already sent and the index of the
     * next one.
     */
    private int _quartilesSent = 0;

    public BeaconDumper(SPXContext ctx, SpotXAd ad, String assetUrl) {
        _ctx = ctx;
        _ad = ad;
        _vast = SpotXAd.friend(this).getVastAd(ad);
        _assetUrl = assetUrl;
    }

    /**
     * Yields an empty set when the ad has no linear creative or the event has no tracking, so
     * callers can iterate without null checks.
     */
    private Collection<String> tracking(String event) {
        Creative creative = _vast.getCreative();
        Set<String> urls = creative == null ? null : creative.trackingEvents.get(event);
        return urls == null ? Collections.<String>emptySet() : urls;
    }

    private void send(Collection<String> urls) {
        for (String url : urls) {
            if (url.isEmpty()) {
                continue;
            }
            // Every address gets its own cache buster: a random number from 0 to 99999999,
            // zero-padded to eight digits, so 4217 becomes "00004217". The asset address is
            // URI-encoded before it is inserted, and [ERRORCODE] is replaced by 400 in any address
            // that contains it.
            final String beacon = url.replace("[ASSETURI]", Uri.encode(_assetUrl))
                    .replace("[CACHEBUSTING]", String.format(Locale.US, "%08d", _random.nextInt(100000000)))
                    .replace("[ERRORCODE]", ERROR_CODE);
            new NetworkRequest<Integer>(_ctx) {
                @Override
                protected void onPrepare() {
                }

                @Override
                protected String onCreateURL() {
                    return beacon;
                }

                @Override
                protected void onRequest(HttpURLConnection connection) {
                    connection.setUseCaches(false);
                }

                @Override
                protected Integer onResponse(HttpURLConnection connection) throws IOException {
                    int status = connection.getResponseCode();
                    SPXLog.d(TAG, "Beacon " + beacon + ": " + status);
                    // The status is only logged here; send ignores the returned future.
                    connection.disconnect();
                    return status;
                }
            }.send();
        }
    }

    @Override
    public void onGroupStart() {
    }

    @Override
    public void onStart(SpotXAd ad) {
        if (ad == _ad) {
            // Impressions come from the VAST ad itself, not the creative, and go out together with
            // the creativeView and start tracking.
            send(_vast.impressions);
            send(tracking("creativeView"));
            send(tracking("start"));
        }
    }

    /**
     * For example, with a duration of 20 the thresholds are 5000, 10000 and 15000 ms, and a single
     * update at 16000 ms sends all three quartiles in one call. A duration of 0 sends none.
     */
    @Override
    public void onTimeUpdate(SpotXAd ad, int time) {
        // time is in ms; each quartile is sent once, when the time first reaches it
        while (ad == _ad && _quartilesSent < QUARTILES.length && _vast.duration > 0
                && time >= _vast.duration * 1000 * (_quartilesSent + 1) / 4) {
            send(tracking(QUARTILES[_quartilesSent++]));
        }
    }

    @Override
    public void onClick(SpotXAd ad) {
        // Click tracking is sent only when the ad has a linear creative.
        if (ad == _ad && _vast.getCreative() != null) {
            send(_vast.getCreative().clickTracking);
        }
    }

    @Override
    public void onComplete(SpotXAd ad) {
        if (ad == _ad) {
            send(tracking("complete"));
        }
    }

    @Override
    public void onSkip(SpotXAd ad) {
        if (ad == _ad) {
            send(tracking("skip"));
        }
    }

    @Override
    public void onError(SpotXAd ad, Error error) {
        // The ad-level error addresses are used; send substitutes 400 for their [ERRORCODE].
        if (ad == _ad) {
            send(_vast.errors);
        }
    }

    @Override
    public void onGroupComplete() {
    }
}
