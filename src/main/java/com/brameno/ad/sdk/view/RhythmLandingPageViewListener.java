package com.brameno.ad.sdk.view;

/** Told when the landing page (or the native player) goes away; true lets the ad play on. */
public interface RhythmLandingPageViewListener {
    /**
     * With false, the ad is not resumed.
     */
    void didDismissLandingPageView(boolean resumeAd);
}
