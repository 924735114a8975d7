package com.brameno.ad.sdk.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The parsed VAST ad: its duration (ms) and its tracking and click urls, each table keyed by
 * event and then by wrapper depth ("0" for the first response).
 */
public final class AdMedia extends Media {
    public static final String RHYTHM_COMPLETION = "rhythmCompletion";
    public static final String VIDEO_CLICK_THROUGH = "ClickThrough";
    public static final String VIDEO_CUSTOM_CLICK = "CustomClick";

    public int duration;
    public HashMap<String, HashMap<String, List<String>>> alltrackingUrlTable = new HashMap<>();
    public HashMap<String, HashMap<String, List<String>>> allVideoClicksTable = new HashMap<>();
    public HashMap<String, HashMap<String, String>> adDetails = new HashMap<>();
    /** firstQuartile, midpoint, thirdQuartile, complete: fired yet. */
    public boolean[] firedTrackingUrlsArray = new boolean[4];

    public AdMedia(String url, String title, int duration) {
        super(url, title);
        this.duration = duration;
    }

    /** The event's urls of every wrapper level, outermost first. */
    public List<String> getTrackingUrls(String event) {
        List<String> urls = new ArrayList<>();
        HashMap<String, List<String>> byDepth = alltrackingUrlTable.get(event);
        if (byDepth != null) {
            // Depths are read from 0 up to the first gap, so a missing depth hides all deeper
            // ones: keys 0, 1 and 3 give the urls of 0 and 1 only.
            for (int depth = 0; byDepth.containsKey(String.valueOf(depth)); depth++) {
                urls.addAll(byDepth.get(String.valueOf(depth)));
            }
            // Urls stored under the event's own name come after all the numbered depths.
            if (byDepth.containsKey(event)) {
                urls.addAll(byDepth.get(event));
            }
        }
        return urls;
    }
}
