package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class RhythmVideoAdInternal$7 implements Runnable {

    /**
     * The event and URL are captured at creation time, so the dispatch on run uses those values
     * even if fields change later.
     */
    RhythmVideoAdInternal$7(RhythmVideoAdInternal rhythmvideoadinternal,
            RhythmEvent eventname, String eventurl) {
        super();
        this$0 = rhythmvideoadinternal;
        eventName = eventname;
        url = eventurl;
    }

    public final void run() {
        try {
            // Any failure in dispatch is reported, not thrown, so the posting thread never sees
            // it.
            this$0.dispatchEventToPublisher(eventName, url);
        } catch (Exception exception) {
            if (this$0.rhythmVideoAd != null) {
                this$0.rhythmVideoAd.reportException(Thread.currentThread(), exception);
            }
        }
    }

    final RhythmVideoAdInternal this$0;
    final RhythmEvent eventName;
    final String url;
}
