package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.util.NoAdReason;

/** Told the result of an ad request: the parsed session, or why there is no ad. */
public interface RhythmAdServerInterface {
    /**
     * BrameNoAd posts both results to the UI thread, so callers may call from any thread.
     */
    void dataNotLoaded(NoAdReason reason);

    void videoSessionLoaded(VideoAdSession videoSession);
}
