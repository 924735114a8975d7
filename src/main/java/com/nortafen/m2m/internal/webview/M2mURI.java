package com.nortafen.m2m.internal.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * An m2m:// address by which the interstitial page talks to the SDK, e.g.
 * m2m://interstitial/click?target=browser&url=... : the host names its type, the path its action.
 */
public class M2mURI {

    public enum Type {
        INTERSTITIAL, BEACONS
    }

    private final Uri uri;

    private M2mURI(Uri uri) {
        this.uri = uri;
    }

    public static M2mURI parse(String url) {
        return new M2mURI(Uri.parse(url));
    }

    /** The type named by the host, or null for an unknown host. */
    public Type getType() {
        // An address without a host gives null. equalsIgnoreCase(null) is false, so the result is
        // null.
        String host = uri.getHost();
        for (Type type : Type.values()) {
            // Case is ignored: "interstitial" and "INTERSTITIAL" both match.
            if (type.name().equalsIgnoreCase(host)) {
                return type;
            }
        }
        return null;
    }

    /** The path's segments; one null segment when the address has no path. */
    public List<String> getPath() {
        // Copied so a null can be added without touching the Uri's own list.
        List<String> path = new ArrayList<>(uri.getPathSegments());
        if (path.isEmpty()) {
            path.add(null);
        }
        return path;
    }

    public boolean hasQueryParms() {
        return uri.getQuery() != null;
    }

    /** The decoded value of a query parameter, or null. */
    public String getQueryValue(String name) {
        return uri.getQueryParameter(name);
    }

    /** Whether an installed app has an activity for the intent. */
    public static boolean willIntentResolve(Context context, Intent intent) {
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }
}
