/*
 * Decides whether the skip bar stays visible. For display ads it acts only in fullscreen, where it
 * marks the skip button as due and calls showSkip; for other ads it follows isSkippable. A false
 * result hides the bar, and hiding is the only visibility change this code makes directly.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

final class RhythmSkipBarCheck implements Runnable {

    final RhythmVideoAdInternal owner;

    RhythmSkipBarCheck(RhythmVideoAdInternal rhythmvideoadinternal) {
        owner = rhythmvideoadinternal;
    }

    @Override
    public final void run() {
        try {
            new StringBuilder(" ============== Ad is skippable to set delay ").append(owner.isSkippable);
            if (null != owner.skipBar) {
                // Starts as not skippable, so a display ad outside fullscreen has its skip bar
                // hidden.
                Boolean skippable = Boolean.valueOf(false);
                if (owner.isDisplayAd) {
                    // Display ads are only closable in fullscreen; without a timer duration they always are
                    if (owner.isFullscreen) {
                        Boolean displaySkippable;
                        if (owner.adHasTimerDuration)
                            displaySkippable = Boolean.valueOf(owner.isSkippable);
                        else
                            displaySkippable = Boolean.valueOf(true);
                        // Example: fullscreen display ad without a timer duration gives true and
                        // the bar stays; with a timer duration and isSkippable false the bar is
                        // hidden even though showSkip was called just below.
                        skippable = displaySkippable;
                        owner.isTimeToShowSkipButton = true;
                        owner.showSkip();
                    }
                } else {
                    skippable = owner.isSkippable;
                }
                if (!skippable.booleanValue())
                    owner.skipBar.setVisibility(View.GONE);
            }
        } catch (Exception exception) {
            if (null != owner.rhythmVideoAd)
                owner.rhythmVideoAd.reportException(exception);
        }
    }
}
