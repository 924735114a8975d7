// Stand-in for Moat's analytics SDK (ad viewability verification, a proprietary build that can't
// be had): the tracker of an ad's web view; nothing is measured or sent.
package com.moat.analytics.mobile.ine;

import android.webkit.WebView;

public class WebAdTracker {
    WebAdTracker(WebView webView) {
    }

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
