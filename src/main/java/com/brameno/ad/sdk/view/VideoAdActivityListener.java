package com.brameno.ad.sdk.view;

/** The full-screen ad activity, which the ad asks to close when it is over. */
public interface VideoAdActivityListener {
    /**
     * The native player calls this when its video ends or fails.
     */
    void closeActivity();
}
