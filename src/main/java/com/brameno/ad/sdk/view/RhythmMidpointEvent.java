/*
 * Handles the midpoint of playback: fires "midpoint" on the owner, then passes AdVideoMidpoint
 * with the URL to the publisher. A failure in the first step skips the second and is reported.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class RhythmMidpointEvent implements Runnable {
    final RhythmVideoAdInternal owner;
    final String url;

    RhythmMidpointEvent(RhythmVideoAdInternal rhythmvideoadinternal, String adUrl) {
        owner = rhythmvideoadinternal;
        url = adUrl;
    }

    @Override
    public final void run() {
        try {
            owner.fireEvent("midpoint");
            owner.dispatchEventToPublisher(RhythmEvent.AdVideoMidpoint, url);
        } catch (Exception exception) {
            if (null != owner.rhythmVideoAd)
                owner.rhythmVideoAd.reportException(exception);
        }
    }
}
