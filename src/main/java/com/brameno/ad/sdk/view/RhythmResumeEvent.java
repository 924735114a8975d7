/*
 * Handles a resume: resumes the timer view whenever one exists, but fires "resume" and sends
 * AdPlaying to the publisher only when the owner was not already in the playing state.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class RhythmResumeEvent implements Runnable {

    final RhythmVideoAdInternal owner;
    final String url;

    RhythmResumeEvent(RhythmVideoAdInternal rhythmvideoadinternal, String adUrl) {
        owner = rhythmvideoadinternal;
        url = adUrl;
    }

    @Override
    public final void run() {
        try {
            if (null != owner.rhythmTimerView)
                owner.rhythmTimerView.resumeTimer();
            // State is set to playing before the notifications, so a second resume while playing
            // only resumes the timer and sends no duplicate events.
            if (owner.currentState != RhythmVideoAdInternal.State.playing) {
                owner.currentState = RhythmVideoAdInternal.State.playing;
                owner.fireEvent("resume");
                owner.dispatchEventToPublisher(RhythmEvent.AdPlaying, url);
            }
        } catch (Exception exception) {
            if (null != owner.rhythmVideoAd)
                owner.rhythmVideoAd.reportException(exception);
        }
    }
}
