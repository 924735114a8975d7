/*
 * Reports a pause: fires the "pause" event, then dispatches AdPaused with the URL to the
 * publisher; currentState is left untouched, and exceptions are reported through the ad object.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class RhythmPauseEvent implements Runnable {

    final RhythmVideoAdInternal owner;
    final String url;

    RhythmPauseEvent(RhythmVideoAdInternal rhythmvideoadinternal, String adUrl) {
        owner = rhythmvideoadinternal;
        url = adUrl;
    }

    @Override
    public final void run() {
        try {
            owner.fireEvent("pause");
            owner.dispatchEventToPublisher(RhythmEvent.AdPaused, url);
        } catch (Exception exception) {
            if (null != owner.rhythmVideoAd)
                owner.rhythmVideoAd.reportException(exception);
        }
    }
}
