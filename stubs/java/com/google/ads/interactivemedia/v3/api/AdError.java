// Stand-in for the IMA SDK (Google Interactive Media Ads, an ad service): only the members the
// app's VideoPlayerController calls. It serves no ads: every request is answered "no ads".
package com.google.ads.interactivemedia.v3.api;

public class AdError {
    private final int errorCode;
    private final String message;

    AdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
