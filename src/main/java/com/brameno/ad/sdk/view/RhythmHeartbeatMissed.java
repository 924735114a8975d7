/*
 * Runs when a heartbeat from the web bridge has not come back, and shows the owner's toolbar if
 * the close bar is enabled. Exceptions go to the ad's reporter.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

final class RhythmHeartbeatMissed implements Runnable {

    RhythmHeartbeatMissed(RhythmVideoAdInternal rhythmvideoadinternal) {
        super();
        owner = rhythmvideoadinternal;
    }

    public final void run() {
        try {
            // When the close bar is off, the toolbar's visibility is left unchanged.
            if (owner.showCloseBar) {
                new StringBuilder(" =========== showToolBar() heart beat event did not return within 1 sec======= ").append(owner.isBridgeAlive);
                owner.toolbar.setVisibility(View.VISIBLE);
            }
        } catch (Exception exception) {
            if (owner.rhythmVideoAd != null)
                owner.rhythmVideoAd.reportException(Thread.currentThread(), exception);
        }
    }

    final RhythmVideoAdInternal owner;
}
