/*
 * Declares the controls a video player offers: play, pause, seek, position, duration and video
 * path. Listeners register PlayerCallback to hear play, pause, resume, completion and error
 * events.
 */
package com.velrinia.tv;

public interface VideoPlayer {
    public interface PlayerCallback {
        void onPlay();
        void onPause();
        void onResume();
        void onCompleted();
        void onError();
    }
    void play();
    void pause();
    void enablePlaybackControls();
    void disablePlaybackControls();
    void seekTo(int mSeekPosition);
    int getDuration();
    int getCurrentPosition();
    void stopPlayback();
    void addPlayerCallback(PlayerCallback callback);
    void removePlayerCallback(PlayerCallback callback);
    void setVideoPath(String mSelectedMovie);
}
