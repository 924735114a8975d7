// Stand-in for the IMA SDK (Google Interactive Media Ads, an ad service): only the members the
// app's VideoPlayerController and VideoPlayerWithAdPlayback use. It serves no ads: every request
// is answered "no ads".
package com.google.ads.interactivemedia.v3.api.player;

/** Where an ads request reads the content's progress; the app hands one in and implements it. */
public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
