// Stand-in for the IMA SDK (Google Interactive Media Ads, an ad service): only the members the
// app's VideoPlayerController calls. It serves no ads: every request is answered "no ads".
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public class CompanionAdSlot {
    CompanionAdSlot() {
    }

    public void setContainer(ViewGroup container) {
    }

    public void setSize(int width, int height) {
    }
}
