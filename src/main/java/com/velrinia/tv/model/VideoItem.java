package com.velrinia.tv.model;

/**
 * What the player screen plays: the stream address, its title, the ad tag and the film it belongs
 * to (null for the sample video).
 */
public class VideoItem {
    private final String mVideoUrl;
    private final String mTitle;
    private final String mAdTagUrl;
    private final String mThumbnailUrl;
    private final Film mFilm;

    public VideoItem(String videoUrl, String title, String adTagUrl, String thumbnailUrl, Film film) {
        mVideoUrl = videoUrl;
        mTitle = title;
        mAdTagUrl = adTagUrl;
        mThumbnailUrl = thumbnailUrl;
        mFilm = film;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public Film getFilm() {
        return mFilm;
    }
}
