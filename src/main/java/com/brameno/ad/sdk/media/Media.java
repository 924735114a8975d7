package com.brameno.ad.sdk.media;

/** A media file of an ad session: its url and title. */
public class Media {
    /**
     * Stored as given, null included, and never changed after construction.
     */
    public final String url;
    public final String title;

    public Media(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
