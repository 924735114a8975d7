package com.velrinia.tv.model;

/**
 * What the player screen plays: the stream address and the film it belongs to (null for the
 * sample video).
 */
public class VideoItem {
    private final String mVideoUrl;
    /**
     * Null for the sample video, so callers check it before reading the film.
     */
    private final Film mFilm;

    public VideoItem(String videoUrl, String title, String adTagUrl, String thumbnailUrl, Film film) {
        mVideoUrl = videoUrl;
        mFilm = film;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public Film getFilm() {
        return mFilm;
    }
}
