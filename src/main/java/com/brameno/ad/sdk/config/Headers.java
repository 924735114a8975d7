package com.brameno.ad.sdk.config;

import java.util.HashMap;

/** The headers sent with VAST tracking requests to one host (a host pattern). */
public final class Headers {
    public String host;
    /**
     * Header name to value, sent with every tracking request to a matching host.
     */
    public HashMap<String, String> vastTrackingHeaders;
}
