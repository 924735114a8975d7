/*
 * Pushes a new ad duration into the timer view's JavaScript, then tells the publisher about the
 * duration change. The duration string is pasted verbatim into the script call, so it must already
 * be a valid JavaScript expression such as a plain number.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class RhythmDurationChange implements Runnable {
    final RhythmVideoAdInternal owner;
    final String duration;
    final String url;

    RhythmDurationChange(RhythmVideoAdInternal rhythmvideoadinternal, String adDuration, String adUrl) {
        owner = rhythmvideoadinternal;
        duration = adDuration;
        url = adUrl;
    }

    @Override
    public final void run() {
        try {
            // Without a timer view nothing happens, not even the publisher dispatch.
            if (null != owner.rhythmTimerView) {
                RhythmTimerView timerView = owner.rhythmTimerView;
                // Script injection waits until the timer exists, but the publisher is still
                // notified when it does not.
                if (timerView.timerCreated)
                    timerView.injectJavascriptWrapper("net.rnmd.updateDuration(" + duration + ")");
                owner.dispatchEventToPublisher(RhythmEvent.AdDurationChange, url);
            }
        } catch (Exception exception) {
            if (null != owner.rhythmVideoAd)
                owner.rhythmVideoAd.reportException(exception);
        }
    }
}
