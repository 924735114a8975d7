/*
 * Handles the third-quartile playback mark: fires "thirdQuartile" on the owner, then dispatches
 * AdVideoThirdQuartile with the URL to the publisher, reporting any exception instead of throwing
 * it.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class RhythmThirdQuartileEvent implements Runnable {

    final RhythmVideoAdInternal owner;
    final String url;

    RhythmThirdQuartileEvent(RhythmVideoAdInternal rhythmvideoadinternal, String adUrl) {
        owner = rhythmvideoadinternal;
        url = adUrl;
    }

    @Override
    public final void run() {
        try {
            owner.fireEvent("thirdQuartile");
            owner.dispatchEventToPublisher(RhythmEvent.AdVideoThirdQuartile, url);
        } catch (Exception exception) {
            if (null != owner.rhythmVideoAd)
                owner.rhythmVideoAd.reportException(exception);
        }
    }
}
