/*
 * Marks video completion: fires the "complete" event through the owner, then forwards
 * AdVideoComplete with the ad URL to the publisher, reporting any exception instead of throwing
 * it.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class RhythmCompleteEvent implements Runnable {
    final RhythmVideoAdInternal owner;
        final String url;

        RhythmCompleteEvent(RhythmVideoAdInternal rhythmvideoadinternal, String adUrl) {
            owner = rhythmvideoadinternal;
            url = adUrl;
        }

        @Override
        public final void run() {
            try {
                owner.fireEvent("complete");
                // Reached only if fireEvent returned normally; an exception there skips this
                // publisher dispatch.
                owner.dispatchEventToPublisher(RhythmEvent.AdVideoComplete, url);
            } catch (Exception exception) {
                if (null != owner.rhythmVideoAd)
                    owner.rhythmVideoAd.reportException(exception);
            }
        }
}
