/*
 * Wraps a call to the owner's onAdStarted with the ad URL as a Runnable, so the call runs whenever
 * the runnable is executed; exceptions are reported through the owner's ad object instead of
 * propagating.
 */
package com.brameno.ad.sdk.view;

final class RhythmAdStartedCall implements Runnable {
    
    final RhythmVideoAdInternal owner;
    final String url;

    RhythmAdStartedCall(RhythmVideoAdInternal rhythmvideoadinternal, String adUrl) {
        owner = rhythmvideoadinternal;
        url = adUrl;
    }

    @Override
    public final void run() {
        try {
            owner.onAdStarted(url);
        } catch (Exception exception) {
            // With no ad object set, the exception is silently dropped.
            if (null != owner.rhythmVideoAd)
                owner.rhythmVideoAd.reportException(exception);
        }
    }
}
