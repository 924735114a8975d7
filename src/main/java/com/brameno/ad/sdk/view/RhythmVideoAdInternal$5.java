package com.brameno.ad.sdk.view;

import android.view.View;

final class RhythmVideoAdInternal$5 implements Runnable {

    RhythmVideoAdInternal$5(RhythmVideoAdInternal rhythmvideoadinternal) {
        super();
        this$0 = rhythmvideoadinternal;
    }

    public final void run() {
        try {
            // The toolbar is only ever shown here, never hidden. If showCloseBar is false this
            // does nothing.
            if (this$0.showCloseBar) {
                new StringBuilder(" =========== showToolBar() heart beat event did not return within 1 sec======= ").append(this$0.isBridgeAlive);
                this$0.toolbar.setVisibility(View.VISIBLE);
            }
        } catch (Exception exception) {
            if (this$0.rhythmVideoAd != null)
                this$0.rhythmVideoAd.reportException(Thread.currentThread(), exception);
        }
    }

    final RhythmVideoAdInternal this$0;
}
