package com.brameno.ad.sdk.view;

import android.content.Intent;

import com.brameno.ad.sdk.util.RLog;

/** Loads the landing page named by the activity's "url" extra into the landing page's web view. */
public final class RhythmLandingPageLoader implements Runnable {
    final RhythmLandingPageView landingPageView;
    final Intent intent;

    public RhythmLandingPageLoader(RhythmLandingPageView landingPageView, Intent intent) {
        this.landingPageView = landingPageView;
        this.intent = intent;
    }

    @Override
    public final void run() {
        try {
            // Without a "url" extra this passes null. Exceptions are only logged, never reported
            // or rethrown.
            landingPageView.rhythmWebView.loadUrl(intent.getStringExtra("url"));
        } catch (Exception e) {
            RLog.e(e, "landing page");
        }
    }
}
