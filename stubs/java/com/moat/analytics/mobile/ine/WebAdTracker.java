// Stand-in for Moat's analytics SDK (ad viewability verification, a proprietary build that can't
// be had): tracks whether an ad's web view is being measured; nothing is measured or sent.
package com.moat.analytics.mobile.ine;

import android.webkit.WebView;

public class WebAdTracker {
    private final WebView webView;
    private volatile boolean tracking;

    WebAdTracker(WebView webView) {
        this.webView = webView;
    }

    public void startTracking() {
        tracking = true;
    }

    public void stopTracking() {
        tracking = false;
    }
}
