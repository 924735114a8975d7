package com.brameno.ad.sdk.events;

import com.brameno.ad.sdk.BrameNoAd;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The click trackers of a display ad, by the bridge event they follow ("open", "expand" ...):
 * fired on the first such event, or on every one when always is set.
 */
public final class DisplayEventTracking {
    public boolean always;
    /**
     * Set once fired; unless always is set, later events of the same name skip these urls.
     */
    public boolean isFired;
    public ArrayList<String> urls = new ArrayList<>();

    /** [{"event": "open", "urls": ["http://..."], "always": false}, ...] by event. */
    public HashMap<String, DisplayEventTracking> getDisplayTracking(JSONArray trackingEvents, BrameNoAd ad) {
        HashMap<String, DisplayEventTracking> byEvent = new HashMap<>();
        for (int i = 0; i < trackingEvents.length(); i++) {
            try {
                JSONObject entry = trackingEvents.getJSONObject(i);
                DisplayEventTracking tracking = new DisplayEventTracking();
                // optBoolean gives false when "always" is missing, so by default a tracker fires
                // once.
                tracking.always = entry.optBoolean("always");
                JSONArray urls = entry.optJSONArray("urls");
                for (int j = 0; urls != null && j < urls.length(); j++) {
                    // Urls are trimmed; a missing "urls" array leaves the list empty.
                    tracking.urls.add(urls.getString(j).trim());
                }
                // A later entry for the same event replaces an earlier one. An entry without
                // "event" throws and is skipped after being reported.
                byEvent.put(entry.getString("event"), tracking);
            } catch (Exception e) {
                if (ad != null) {
                    ad.reportException(e);
                }
            }
        }
        return byEvent;
    }
}
