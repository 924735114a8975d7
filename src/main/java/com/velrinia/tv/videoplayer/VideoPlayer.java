package com.velrinia.tv.videoplayer;

/**
 * The content player of the ad-enabled player screen: the playback contract of the old player,
 * plus the custom controller's listener and the captions button.
 */
public interface VideoPlayer extends com.velrinia.tv.VideoPlayer {
    /**
     * The listener for the custom controller's screen events.
     */
    void setOnCustomUIScreenListener(ExtendedMediaController.OnCustomUIScreenListener listener);
    /**
     * True shows the captions and false hides them.
     */
    void setShowSubtitles(boolean showSubtitles);
}
