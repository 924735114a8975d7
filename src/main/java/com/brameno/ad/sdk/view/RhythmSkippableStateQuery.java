/*
 * Asks for the ad's skippable state. Display ads answer it directly on a new WebAppInterface with
 * "true"; other ads have the getAdSkippableState call injected as JavaScript into the owner's web
 * view.
 */
package com.brameno.ad.sdk.view;

public final class RhythmSkippableStateQuery implements Runnable {

    public RhythmSkippableStateQuery(RhythmVideoAdInternal rhythmvideoadinternal) {
        owner = rhythmvideoadinternal;
    }

    @Override
    public final void run() {
        try {
            if (owner.isDisplayAd)
                owner.new WebAppInterface(owner.context).getAdSkippableState("true");
            else
                owner.injectJavaScriptWrapper("net.rnmd.vpaid.getAdSkippableState();");
        } catch (Exception exception) {
            if (null != owner.rhythmVideoAd)
                owner.rhythmVideoAd.reportException(exception);
        }
    }

    final RhythmVideoAdInternal owner;
}
