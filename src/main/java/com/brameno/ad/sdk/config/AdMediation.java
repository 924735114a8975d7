package com.brameno.ad.sdk.config;

import java.util.HashMap;

/** One ad source of the config's adMediation list: its name, request url and request headers. */
public final class AdMediation {
    public String name;
    /**
     * Sources are requested in list order; the next one is tried only after a NO_AD.
     */
    public String url;
    public HashMap<String, String> headers;
}
