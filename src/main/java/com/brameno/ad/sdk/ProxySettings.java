package com.brameno.ad.sdk;

import android.content.Context;

import java.util.HashMap;

/**
 * The config's bypassProxy: the SDK's requests go direct. bypassProxy clears this process's proxy
 * settings and keeps them; restoreProxy puts them back.
 */
public final class ProxySettings {
    private static final String[] KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    private static final HashMap<String, String> saved = new HashMap<>();

    private ProxySettings() {
    }

    /**
     * Only values that were set are saved. A second call before restoreProxy finds them already
     * cleared and keeps the first saved ones.
     */
    public static synchronized void bypassProxy(Context context, BrameNoAd ad) {
        for (String key : KEYS) {
            String value = System.clearProperty(key);
            if (value != null) {
                saved.put(key, value);
            }
        }
    }

    /**
     * Restores exactly what the bypass cleared and forgets it; without a bypass this does nothing.
     */
    public static synchronized void restoreProxy(Context context, BrameNoAd ad) {
        for (String key : saved.keySet()) {
            System.setProperty(key, saved.get(key));
        }
        saved.clear();
    }
}
