// Stand-in for the IMA SDK (Google Interactive Media Ads, an ad service): only the members the
// app's VideoPlayerController calls. It serves no ads: every request is answered "no ads".
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public interface AdEvent {
    enum AdEventType {
        LOADED, FIRST_QUARTILE, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, PAUSED, RESUMED, ALL_ADS_COMPLETED
    }

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    AdEventType getType();

    Map<String, String> getAdData();

    Object getAd();
}
