// Stand-in for Moat's analytics SDK (ad viewability verification, a proprietary build that can't
// be had): makes the tracker of an ad's web view.
package com.moat.analytics.mobile.ine;

import android.webkit.WebView;

public class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        return new WebAdTracker(webView);
    }
}
