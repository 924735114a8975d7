/*
 * Handles the first-quartile playback mark: fires the "firstQuartile" event via the owner, then
 * dispatches AdVideoFirstQuartile with the URL to the publisher, reporting errors rather than
 * throwing them.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class RhythmFirstQuartileEvent implements Runnable {

    final RhythmVideoAdInternal owner;
    final String url;

    RhythmFirstQuartileEvent(RhythmVideoAdInternal rhythmvideoadinternal, String adUrl) {
        owner = rhythmvideoadinternal;
        url = adUrl;
    }

    @Override
    public final void run() {
        try {
            owner.fireEvent("firstQuartile");
            // Skipped if firing the tracking event threw.
            owner.dispatchEventToPublisher(RhythmEvent.AdVideoFirstQuartile, url);
        } catch (Exception exception) {
            if (null != owner.rhythmVideoAd)
                owner.rhythmVideoAd.reportException(exception);
        }
    }
}
