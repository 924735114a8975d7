// Stand-in for the IMA SDK (Google Interactive Media Ads, an ad service): only the members the
// app's VideoPlayerController calls. It serves no ads: every request is answered "no ads".
package com.google.ads.interactivemedia.v3.api.player;

/** The player an ad display container plays ads in; the app hands one in and calls nothing on it. */
public interface VideoAdPlayer {
}
