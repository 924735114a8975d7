package com.brameno.ad.sdk.config;

import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.NoAdReason;

/** Told when the master and app config are loaded and parsed, or why they could not be. */
public interface RhythmServerConfigInterface {
    /**
     * BrameNoAd routes this through dataNotLoaded, so it ends as an AdError on the UI thread.
     */
    void configError(NoAdReason reason);

    void configLoaded(RhythmAdParameters parameters);
}
