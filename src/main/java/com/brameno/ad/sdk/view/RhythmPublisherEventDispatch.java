/*
 * Holds one publisher event and its URL so the owner's dispatch can run later as a task, and sends
 * any exception from that dispatch to the ad's reporter.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class RhythmPublisherEventDispatch implements Runnable {

    RhythmPublisherEventDispatch(RhythmVideoAdInternal rhythmvideoadinternal,
            RhythmEvent eventname, String eventurl) {
        super();
        owner = rhythmvideoadinternal;
        eventName = eventname;
        url = eventurl;
    }

    public final void run() {
        try {
            owner.dispatchEventToPublisher(eventName, url);
        } catch (Exception exception) {
            if (owner.rhythmVideoAd != null) {
                owner.rhythmVideoAd.reportException(Thread.currentThread(), exception);
            }
        }
    }

    final RhythmVideoAdInternal owner;
    /**
     * The event and URL are fixed at construction and passed unchanged to the owner.
     */
    final RhythmEvent eventName;
    final String url;
}
