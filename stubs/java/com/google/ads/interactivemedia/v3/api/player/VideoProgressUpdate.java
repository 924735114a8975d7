// Stand-in for the IMA SDK (Google Interactive Media Ads, an ad service): only the members the
// app's VideoPlayerWithAdPlayback uses. It serves no ads, so nothing reads a progress update.
package com.google.ads.interactivemedia.v3.api.player;

/** A player's position and duration, in milliseconds. */
public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    /**
     * This ignores both values, unlike the IMA class, which keeps them for its time and duration
     * getters.
     */
    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
    }
}
