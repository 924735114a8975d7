// Stand-in for Google Analytics' tracker (see GoogleAnalytics): it sends no hit anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void set(String key, String value) {
    }

    public void send(Map<String, String> hit) {
    }
}
