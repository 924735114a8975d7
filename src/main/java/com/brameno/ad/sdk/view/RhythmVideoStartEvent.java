/*
 * Handles the start of video playback. It runs the ad-started handling, clears the timeout flag
 * and error timer, marks the owner as playing, fires "start" and notifies the publisher, then
 * starts the countdown and heartbeat timers and the timer view's script. An exception stops the
 * remaining steps and is reported.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class RhythmVideoStartEvent implements Runnable {

    final RhythmVideoAdInternal owner;
    final String url;

    RhythmVideoStartEvent(RhythmVideoAdInternal rhythmvideoadinternal, String adUrl) {
        owner = rhythmvideoadinternal;
        url = adUrl;
    }

    @Override
    public final void run() {
        try {
            owner.onAdStarted(url);
            // Undoes the timeOut flag and error timer that RhythmVpaidTemplateLoader sets when the
            // template load begins.
            owner.timeOut = false;
            owner.dismissErrorTimer();
            // Being in the playing state here makes RhythmResumeEvent skip its resume notification
            // while the ad plays.
            owner.currentState = RhythmVideoAdInternal.State.playing;
            owner.fireEvent("start");
            owner.dispatchEventToPublisher(RhythmEvent.AdVideoStart, url);
            owner.startAdCountDownTimer();
            owner.startHearBeatTimer(owner.heartbeatTimeout);
            if (null != owner.rhythmTimerView) {
                RhythmTimerView timerView = owner.rhythmTimerView;
                if (timerView.timerCreated)
                    timerView.injectJavascriptWrapper("net.rnmd.startTimer()");
                // Runs whenever a timer view exists, even when script injection was skipped
                // because the timer is not yet created.
                owner.setTimerVisibility();
            }
        } catch (Exception exception) {
            if (null != owner.rhythmVideoAd)
                owner.rhythmVideoAd.reportException(exception);
        }
    }
}
