/*
 * Collects a fixed number of ads by sending one SpotMarketRequest per pass, stopping once enough
 * ads have arrived, retries run out or the loader times out. Each failed or empty response uses up
 * one retry, and every result is wrapped in a SpotXAdGroup.
 */
package com.brarevio.internal.ads;

import com.brarevio.internal.core.SPXContext;
import com.brarevio.internal.util.SPXLog;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CountedAdLoader extends AdLoader
{
    private final String TAG = CountedAdLoader.class.getSimpleName();
    private final int _count;

    public CountedAdLoader(SPXContext ctx, String channel, JSONObject params, int count, int timeout)
    {
        super(ctx, channel, params, timeout);

        // Negative counts are clamped to 0, so the loop never runs and an empty group is returned.
        _count = Math.max(count, 0);
    }

    @Override
    protected SpotXAdGroup load()
    {
        List<SpotXAd> ads = new ArrayList<>();

        while (!(ads.size() >= _count || _retry < 0 || isTimedOut()))
        {
            List<SpotXAd> nextAd = null;

            SpotMarketRequest request = new SpotMarketRequest(_ctx, _channelId, _params);
            try
            {
                nextAd = waitForAd(request);
            } catch (Exception e)
            {
                SPXLog.d(TAG, "Failed to load counted ads", e);
            }

            if (nextAd != null && !nextAd.isEmpty()) {
                ads.addAll(nextAd);
            } else {
                // Only empty or failed passes consume a retry. Once _retry drops below zero, the
                // loop exits with whatever was collected.
                _retry--;
            }
        }

        List<SpotXAd> finalAds;
        // A single response may hold several ads. For example, with a count of 3, two responses of
        // 2 ads give 4, and the list is cut to the first 3.
        if (ads.size() > _count)
        {
            finalAds = ads.subList(0, _count);
        } else {
            finalAds = ads;
        }

        return new SpotXAdGroup(_ctx, finalAds);
    }
}
