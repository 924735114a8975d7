/*
 * Serializable model of one film or episode, filled from a server JSON object by encode and read
 * by the UI through getters. encode(String) parses the text and hands off to encode(JSONObject).
 * That method reads required keys with get calls and optional keys with opt calls and defaults,
 * swallows any JSONException and returns this, partly filled if parsing failed. The image getters
 * route through each other: card images resolve to the thumbnail, backgrounds to the featured
 * image or the first screenshot, and the URI variants wrap those. getStreamURL builds a relative
 * stream path from the id, the stream type and the user's premium state. The static counter
 * belongs to the class, not to any instance, so it is not serialized.
 */
package com.velrinia.tv.model;

import android.content.Context;
import android.util.Log;

import com.velrinia.tv.models.SerializedEpisodes;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Film implements Serializable {
    /**
     * Explicit ID. Without it, Java computes one from the class shape, and any field change would
     * make earlier serialized Film data fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    //type of stream to play
    public static final int STREAM_TYPE_FILM = 0;
    /**
     * getStreamURL switches on these values. Any value other than PREVIEW or TRAILER, including
     * STREAM_TYPE_FILM, selects the full stream.
     */
    public static final int STREAM_TYPE_PREVIEW = 1;
    public static final int STREAM_TYPE_TRAILER = 2;

    // Private fields.
    private static int count = 0;

    private int id;
    private String title;
    private String desc;
    private String duration;
    private String releasedate;
    private String language;
    private String maturity;
    private String genre;
    private String director;
    private String cast;
    private String shareLink;
    private String thumbnail;
    private String thumbnail_small;
    //paths of the images
    private String cover_large;
    private String imageUrl1;
    private String imageUrl2;
    private String imageUrl3;
    private String imageUrl4;
    private String imageUrl5;
    private String imageUrl6;
    private String featuredImage;
    private String featuredImageSmall;
    private String featuredImageWide;

    private int views;
    private float rating;
    private int rates;
    //price for renting
    private float rentalPrice;
    //identify if film is available for rental.
    private boolean is_rental;
    //is a part of a serialized film
    private boolean is_episode;
    //number of episode of the serialized film
    private int episode_no;
    //has episode indicator
    private boolean has_episodes;
    //video has HD resolution
    private boolean is_hd;
    //has trailer indicator
    private boolean has_trailer;
    //is it a featured film
    private boolean featured;

    //season - episode list if BoxSet
    private List<SerializedEpisodes> serializedEpisodes;

    /**
     * org.json's JSONArray is not Serializable, so the array is kept in a wrapper type that lets
     * Film be serialized.
     */
    private SerializableJSONArray subtitles = null;

    //enable ad for this film
    private int ad_enabled;

    public void setEpisodeNo(int no) {
        episode_no = no;
    }

    public int getEpisodeNo() {
        return episode_no;
    }

    public void setIsEpisode(boolean val) {
        is_episode = val;
    }

    public boolean getIsEpisode() {
        return is_episode;
    }

    public void setHasEpisodes(boolean val) {
        has_episodes = val;
    }

    public boolean getHasEpisodes() {
        return has_episodes;
    }

    public void setRentalPrice(float val) {
        rentalPrice = val;
    }

    public float getRentalPrice() {
        return rentalPrice;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The boxed parameter is unboxed into a primitive field, so passing null throws
     * NullPointerException. The same holds for setHasTrailer, setFeatured and setHD.
     */
    public void setIsRental(Boolean val) {
        is_rental = val;
    }

    public Boolean getIsRental() {
        return is_rental;
    }

    public void setHasTrailer(Boolean val) {
        has_trailer = val;
    }

    public Boolean getHasTrailer() {
        return has_trailer;
    }

    /**
     * Stored as an int rather than a flag. encode fills it from the ad_enabled key, defaulting to
     * 0.
     */
    public void setAdEnabled(int val) {
        ad_enabled = val;
    }

    public int getAdEnabled() {
        return ad_enabled;
    }

    /**
     * Numbers 1 to 5 map to the matching imageUrl field. 6 and every other number, such as 0 or 7,
     * fall to the default and return imageUrl6.
     */
    public String getScreenshot(int no) {
        switch (no) {
            case 1:
                return getImageUrl1();
            case 2:
                return getImageUrl2();
            case 3:
                return getImageUrl3();
            case 4:
                return getImageUrl4();
            case 5:
                return getImageUrl5();
            case 6:
            default:
                return getImageUrl6();
        }
    }

    public void setTitle(String val) {
        title = val;
    }

    public void setFeatured(Boolean b) {
        featured = b;
    }

    public Boolean getFeatured() { return featured;}

    public void setHD(Boolean b) {
        is_hd = b;
    }

    public Boolean getHD() {
        return is_hd;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String val) {
        director = val;
    }

    public void setDescription(String description) {
        desc = description;
    }

    public String getDescription() {
        return this.desc;
    }

    public void setId(int val) {
        id = val;
    }

    public int getId() {
        return this.id;
    }

    public void setMaturity(String rating) {
        maturity = rating;
    }

    public String getMaturity() {
        return this.maturity;
    }

    public void setFeaturedImage(String url) {
        featuredImage = url;
    }

    public String getFeaturedImage() {
        return this.featuredImage;
    }

    public String getFeaturedImageSmall() {
        return this.featuredImageSmall;
    }

    public void setFeaturedImageSmall(String url) {
        featuredImageSmall = url;
    }

    public String getFeaturedImageWide() {
        return this.featuredImageWide;
    }

    public void setFeaturedImageWide(String url) {
        featuredImageWide = url;
    }

    public void setCoverLarge(String val) {
        cover_large = val;
    }

    public String getCoverLarge() {
        return this.cover_large;
    }

    public void setImageUrl1(String url) {
        imageUrl1 = url;
    }

    public String getImageUrl1() {
        return this.imageUrl1;
    }

    public void setImageUrl2(String url) {
        imageUrl2 = url;
    }

    public String getImageUrl2() {
        return this.imageUrl2;
    }

    public void setImageUrl3(String url) {
        imageUrl3 = url;
    }

    public String getImageUrl3() {
        return this.imageUrl3;
    }

    public void setImageUrl4(String url) {
        imageUrl4 = url;
    }

    public String getImageUrl4() {
        return this.imageUrl4;
    }

    public void setImageUrl5(String url) {
        imageUrl5 = url;
    }

    public String getImageUrl5() {
        return this.imageUrl5;
    }

    public void setImageUrl6(String url) {
        imageUrl6 = url;
    }

    public String getImageUrl6() {
        return this.imageUrl6;
    }

    public void setThumbnailSmall(String url) {
        thumbnail_small = url;
    }

    public String getThumbnailSmall() {
        return this.thumbnail_small;
    }

    public void setThumbnail(String url) {
        thumbnail = url;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    /**
     * Returns a path with no scheme or host. For example, id 42, STREAM_TYPE_TRAILER, a
     * non-premium user, forceStreams false and a random draw of 0.5 give
     * stream/film/42/mobileStreams/true/type/trailer/ads/1/version/1/hls/true/cb/16001.
     */
    public String getStreamURL(Context con, String urlLoc, boolean forceStreams, int typeStream) {
        String path = "";

        switch (typeStream) {
            case STREAM_TYPE_TRAILER:
                path = "stream/film/" + id + "/mobileStreams/true/type/trailer/";
                break;
            case STREAM_TYPE_PREVIEW:
                path = "stream/film/" + id + "/mobileStreams/true/type/preview/";
                break;
            default:
                path = "stream/film/" + id + "/mobileStreams/true/type/stream/";
        }

        // Segments are appended in a fixed order: ads for non-premium users only, then
        // forceStreams when requested, then version and hls every time.
        if(!User.isPremium())
            path += "ads/1/";
        if (forceStreams)
            path += "forceStreams/true/";
        path += "version/1/";
        path += "hls/true/";
        // Math.random() lies in [0, 1), so the cast yields 1 to 32000; a draw of 0.5 gives 16001.
        // A fresh value is drawn on each call, so repeated calls return different paths.
        path += "cb/" + (int) (Math.random() * 32000 + 1);
        Log.v("Film.java : ", "Stream Film : " + path);
        return path;
    }

    /**
     * Reads the static counter shared by all Film instances, widened to long. It rises only
     * through incCount, not when a Film is constructed.
     */
    public static long getCount() {
        return count;
    }

    /**
     * Fields stay at Java defaults (null, 0, false) until setters or encode fill them.
     */
    public Film() {

    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String val) {
        shareLink = val;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String val) {
        genre = val;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float val) {
        rating = val;
    }

    /**
     * Returns the int count of ratings, widened to float.
     */
    public float getRates() {
        return rates;
    }

    public void setRates(int val) {
        rates = val;
    }

    public String getReleasedate() {
        return releasedate;
    }

    public void setReleasedate(String val) {
        releasedate = val;
    }

    public String getRunTime() {
        return duration;
    }

    public void setRunTime(String val) {
        duration = val;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int val) {
        views = val;
    }

    public List<SerializedEpisodes> getEpisodes() {
        return serializedEpisodes;
    }

    public void setEpisodes(List<SerializedEpisodes> val) {
        serializedEpisodes = val;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String val) {
        language = val;
    }

    public String getCast() {
        return cast;
    }

    public void setCast(String val) {
        cast = val;
    }

    public void setStudio(String studio) {

    }

    public String getStudio() {
        return "NA";
    }



    public void setVideoUrl(String videoUrl) {
    }

    public int getPriority() {
        return 1;
    }

    /*
     * Returns the MPEG-4 video url.
     */
    public String getVideoUrl() {
        return "http://commondatastorage.googleapis.com/android-tv/Sample%20videos/Zeitgeist/Zeitgeist%202010_%20Year%20in%20Review.mp4";
    }

    /*
     * Returns the small thumbnail image url for this movie.
     */
    public String getImage() {
        // Resolves through getCardImageUrl to the thumbnail field, not to thumbnail_small.
        // getSmallIcon does the same.
        return getCardImageUrl();
    }

    /*
     * Returns the small thumbnail image url for this movie.
     */
    public String getSmallIcon() {
        return getCardImageUrl();
    }

    /*
     * Increments the movies count.
     */
    public static void incCount() {
        count++;
    }

    /**
     * Featured films use featuredImage. All others fall back to the first screenshot, imageUrl1.
     */
    public String getBackgroundImageUrl() {
        if (getFeatured())
            return getFeaturedImage();
        else
            return getImageUrl1();
    }

    /**
     * Writes featuredImage, which getBackgroundImageUrl returns only for featured films. For a
     * non-featured film, the value set here is not what that getter returns.
     */
    public void setBackgroundImageUrl(String url) {
        setFeaturedImage(url);
    }

    public String getCardImageUrl() {
        return getThumbnail();
    }

    /**
     * Writes cover_large, while getCardImageUrl reads thumbnail, so a value set here does not come
     * back from getCardImageUrl. Only getCoverLarge returns it.
     */
    public void setCardImageUrl(String url) {
        setCoverLarge(url);
    }

    /**
     * Category and genre read and write the same field.
     */
    public String getCategory() {
        return genre;
    }

    public void setCategory(String val) {
        genre = val;
    }

    /**
     * Yields null both when no background URL exists and when the URL fails URI parsing. A parse
     * failure is logged together with the URL.
     */
    public URI getBackgroundImageURI() {
        try {
            if (getBackgroundImageUrl() != null)
                return new URI(getBackgroundImageUrl());
        } catch (URISyntaxException e) {
            Log.d("URI exception: ", getBackgroundImageUrl());
            return null;
        }
        return null;
    }

    /**
     * Only URISyntaxException is caught. A null thumbnail is not checked first, as it is in
     * getBackgroundImageURI.
     */
    public URI getCardImageURI() {
        try {
            return new URI(getCardImageUrl());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Same pattern, applied to the first screenshot, imageUrl1.
     */
    public URI getPhotoImageURI() {
        try {
            return new URI(getImageUrl1());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Requires an earlier setSubtitles call, because the field starts null and is dereferenced
     * directly.
     */
    public JSONArray getSubtitles() { return subtitles.getJSONArray(); }

    public void setSubtitles(JSONArray array) { subtitles = new SerializableJSONArray(array); }

    /**
     * Text that is not a JSON object is logged and leaves the film unchanged. Otherwise the work
     * passes to encode(JSONObject). Returns this in both cases, so calls can be chained.
     */
    public Film encode(String str) {
        try {
            JSONObject json = new JSONObject(str);
            return encode(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Keys read with get are required: id, title, desc, thumbnail, rating, maturity, duration,
     * featuredImage, featured, imageUrl1 to imageUrl5 and hasEpisodes. The first one that is
     * missing or not convertible throws, the catch logs it and every later key is skipped. Those
     * skipped fields keep their earlier values. Keys read with opt fall back to the defaults
     * given.
     */
    public Film encode(JSONObject json) {
        try {
            setId(json.getInt("id"));
            setTitle(json.getString("title"));
            setDescription(json.getString("desc"));
            setLanguage(json.optString("language", "NA"));
            setReleasedate(json.optString("releasedate", "NA"));
            setGenre(json.optString("genre", "NA"));
            setCast(json.optString("cast", "NA"));
            setThumbnail(json.getString("thumbnail"));
            setRating((float) json.getDouble("rating"));
            setRates(json.optInt("rates", 0));
            setMaturity(json.getString("maturity"));
            setRunTime(json.getString("duration"));
            // optInt returns 0 for a missing trailer key, so only a value of exactly 1 marks a
            // trailer; a value of 2 counts as no trailer.
            setHasTrailer(json.optInt("trailer") == 1 ? true : false);
            setFeaturedImage(json.getString("featuredImage"));
            setFeatured(json.getBoolean("featured"));
            setImageUrl1(json.getString("imageUrl1"));
            setImageUrl2(json.getString("imageUrl2"));
            setImageUrl3(json.getString("imageUrl3"));
            setImageUrl4(json.getString("imageUrl4"));
            setImageUrl5(json.getString("imageUrl5"));
            setShareLink(json.optString("shareLink", ""));
            // A positive boxset_id marks the film as an episode; a missing key gives 0, and so
            // false. The boxset id itself is not stored.
            setIsEpisode(json.optInt("boxset_id", 0) > 0 ? true : false);
            setHasEpisodes(json.getBoolean("hasEpisodes"));
            setHD(json.optBoolean("isHD", false));
            // Defaults to episode 1 when the key is absent.
            setEpisodeNo(json.optInt("episode_no", 1));
            setAdEnabled(json.optInt("ad_enabled", 0));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Builds a debug string in a brace-and-quote format, not JSON. Because it calls
     * getBackgroundImageURI, it can also log a URI parse failure.
     */
    public String decode() {
        return "{id=" + this.id + ", title='" + this.title + "', videoUrl='" + this.getVideoUrl() + "', backgroundImageUrl='" + this.getBackgroundImageUrl()
                + "', backgroundImageURI='" + String.valueOf(this.getBackgroundImageURI()) + "', cardImageUrl='" + this.getCardImageUrl() + "'}";
    }


}
