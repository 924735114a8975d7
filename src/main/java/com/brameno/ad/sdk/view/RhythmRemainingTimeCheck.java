/*
 * Runs when the remaining-time check fires: shows the toolbar unless the owner is currently
 * playing, then stops the remaining-time check timer.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

final class RhythmRemainingTimeCheck implements Runnable {

    final RhythmVideoAdInternal owner;

    RhythmRemainingTimeCheck(RhythmVideoAdInternal rhythmvideoadinternal) {
        owner = rhythmvideoadinternal;
    }

    @Override
    public final void run() {
        try {
            if (owner.currentState != RhythmVideoAdInternal.State.playing)
                owner.toolbar.setVisibility(View.VISIBLE);
            // Reached whether or not the toolbar was shown, so the timer is stopped in both cases.
            owner.stopAdRemainingcheckTimer();
        } catch (Exception exception) {
            if (null != owner.rhythmVideoAd)
                owner.rhythmVideoAd.reportException(exception);
        }
    }
}
