package com.brameno.ad.sdk.config;

import java.util.HashMap;

/**
 * One tracker of the config's masterTracking/appTracking lists. type "iframe" goes through the
 * tracking web view, anything else is a GET (or a POST of post_data when post is true).
 * timeInterval is in seconds, or "always"/"never"; a tracker that gives none fires always.
 */
public final class Tracking {
    public String name;
    public String post;
    public String post_data;
    /**
     * "" when the config gives no type, so such a tracker is a plain request.
     */
    public String type = "";
    public String url;
    public String trackingLevel;
    /**
     * Kept when the config gives no interval, so the tracker is never held back.
     */
    public String timeInterval = "always";
    public String event;
    public HashMap<String, String> headers;
}
