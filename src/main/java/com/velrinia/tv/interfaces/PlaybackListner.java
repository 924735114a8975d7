/*
 * Single-method callback that implementers receive once playback has started.
 */
package com.velrinia.tv.interfaces;

public interface PlaybackListner {
    public void OnPlaybackStarted();
}
