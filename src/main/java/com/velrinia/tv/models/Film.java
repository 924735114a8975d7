/*
 * Holds one film or episode record, filled from server JSON through encode and passed between
 * Android components as a Parcelable. encode(String) parses text and hands the object to
 * encode(JSONObject), which maps each key onto a setter and uses a fallback when the key is
 * missing. The Parcel constructor and writeToParcel must handle the fields in exactly the same
 * sequence. Display code reads image URLs, metadata and a relative streaming path from it.
 * getStreamURL builds that path from the id, the requested stream kind, the current user session
 * and a random cache-busting suffix.
 */
package com.velrinia.tv.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.velrinia.tv.model.SerializableJSONArray;
import com.velrinia.tv.session.User;
import com.velrinia.tv.session.UserSessionManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Film implements Parcelable {
    private static final long serialVersionUID = 1L;
    /**
     * Starts false. Only setAd and the parcel constructor change it, and encode never touches it.
     */
    private boolean isAd = false;

    private String title;
    private String name;
    private String desc;
    private String shareLink;
    private String genre;
    private String releasedate;
    private String duration;
    private String language;
    private String cast;
    private String featuredImage;
    private String featuredImageSmall;
    private String featuredImageWide;
    private String thumbnail;
    private String thumbnail_small;
    private String cover_large;
    private String maturity;
    private String director;
    private String imageUrl;
    private String imageUrl1;
    private String imageUrl2;
    private String imageUrl3;
    private String imageUrl4;
    private String imageUrl5;
    private String imageUrl6;
    private boolean featured;
    private boolean has_trailer;
    private boolean is_rental;
    private boolean is_hd;
    /**
     * Kept as the raw integer from the JSON "ad_enabled" key, default 0. SerializedEpisodes turns
     * the same key into a boolean instead.
     */
    private int ad_enabled;
    private float rentalPrice;
    private float rating;
    private boolean has_episodes;
    private boolean is_episode;
    private int episode_no;
    private int views;
    private int rates;
    private int id;
    /**
     * Filled only through setEpisodes. Neither encode nor the parcel path sets it, so it stays
     * null unless a caller assigns it.
     */
    private List<SerializedEpisodes> serializedEpisodes;
    /**
     * Stays null until setSubtitles runs. writeToParcel records whether it is null with a flag
     * byte ahead of the JSON text.
     */
    private SerializableJSONArray subtitles = null;

    public Film() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Adding, removing or reordering a
     * field on one side only shifts every later read onto the wrong value. serializedEpisodes is
     * not parcelled, so it arrives unset here.
     */
    protected Film(Parcel in) {
        title = in.readString();
        name = in.readString();
        desc = in.readString();
        shareLink = in.readString();
        genre = in.readString();
        releasedate = in.readString();
        duration = in.readString();
        language = in.readString();
        cast = in.readString();
        featuredImage = in.readString();
        featuredImageSmall = in.readString();
        featuredImageWide = in.readString();
        thumbnail = in.readString();
        thumbnail_small = in.readString();
        cover_large = in.readString();
        maturity = in.readString();
        director = in.readString();
        imageUrl = in.readString();
        imageUrl1 = in.readString();
        imageUrl2 = in.readString();
        imageUrl3 = in.readString();
        imageUrl4 = in.readString();
        imageUrl5 = in.readString();
        imageUrl6 = in.readString();
        // Booleans travel as a single byte. writeToParcel writes only 0 or 1, and any nonzero byte
        // read back counts as true.
        featured = in.readByte() != 0;
        is_rental = in.readByte() != 0;
        is_hd = in.readByte() != 0;
        ad_enabled = in.readInt();
        rentalPrice = in.readFloat();
        rating = in.readFloat();
        has_episodes = in.readByte() != 0;
        is_episode = in.readByte() != 0;
        episode_no = in.readInt();
        views = in.readInt();
        rates = in.readInt();
        id = in.readInt();
        // has_trailer and isAd come after id in both methods, followed by subtitles. They must
        // stay in that position on both sides.
        has_trailer = in.readByte() != 0;
        isAd = in.readByte() != 0;
        // The flag and the string are read on every call, whatever the flag says, because
        // writeToParcel always writes both. This keeps the parcel position aligned for any reader
        // that follows.
        boolean hasSubtitles = in.readByte() != 0;
        String subtitlesJson = in.readString();
        if (hasSubtitles) {
            try {
                // The wrapper is rebuilt even when the string is null. That mirrors the writing
                // side, where a wrapper holding a null array gives flag 1 and a null string.
                subtitles = new SerializableJSONArray(subtitlesJson != null ? new JSONArray(subtitlesJson) : null);
            } catch (JSONException e) {
                // The string has already been consumed, so malformed subtitle JSON only leaves
                // subtitles null. Every other field read so far keeps its value.
                e.printStackTrace();
            }
        }
    }

    /**
     * Android locates a Parcelable's factory through a public static field named CREATOR. Renaming
     * this field breaks unparcelling.
     */
    public static final Creator<Film> CREATOR = new Creator<Film>() {
        @Override
        public Film createFromParcel(Parcel in) {
            return new Film(in);
        }

        @Override
        public Film[] newArray(int size) {
            // Returns an array of the requested length filled with nulls, for the framework to
            // populate.
            return new Film[size];
        }
    };

    public boolean isAd() {
        return isAd;
    }

    public void setAd(boolean ad) {
        isAd = ad;
    }

    public void setEpisodeNo(int episodeno) {
        this.episode_no = episodeno;
    }

    public int getEpisodeNo() {
        return this.episode_no;
    }

    public void setIsEpisode(boolean episode) {
        this.is_episode = episode;
    }

    public boolean getIsEpisode() {
        return this.is_episode;
    }

    public void setHasEpisodes(boolean episode) {
        this.has_episodes = episode;
    }

    public boolean getHasEpisodes() {
        return this.has_episodes;
    }

    public void setRentalPrice(float price) {
        this.rentalPrice = price;
    }

    public float getRentalPrice() {
        return this.rentalPrice;
    }

    public String getTitle() {
        return this.title;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setIsRental(Boolean isRental) {
        this.is_rental = isRental;
    }

    public Boolean getIsRental() {
        return this.is_rental;
    }

    public void setHasTrailer(Boolean hasTrailer) {
        this.has_trailer = hasTrailer;
    }

    public Boolean getHasTrailer() {
        return this.has_trailer;
    }

    public void setAdEnabled(int ad_enabled) {
        this.ad_enabled = ad_enabled;
    }

    public int getAdEnabled() {
        return this.ad_enabled;
    }

    /**
     * Indices 1 to 5 pick imageUrl1 to imageUrl5. Any other value, including 0, 6 or a negative
     * number, falls to imageUrl6. encode never sets imageUrl6, so that branch returns null unless
     * setImageUrl6 or a parcel supplied a value.
     */
    public String getScreenshot(int sscount) {
        String result = "";

        switch(sscount) {
            case 1:
                result = this.getImageUrl1();
                break;
            case 2:
                result = this.getImageUrl2();
                break;
            case 3:
                result = this.getImageUrl3();
                break;
            case 4:
                result = this.getImageUrl4();
                break;
            case 5:
                result = this.getImageUrl5();
                break;

            default:
                result = this.getImageUrl6();
                break;
        }

        return result;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFeatured(Boolean featured) {
        this.featured = featured;
    }

    public Boolean getFeatured() {
        return this.featured;
    }

    public void setHD(Boolean is_hd) {
        this.is_hd = is_hd;
    }

    public Boolean getHD() {
        return this.is_hd;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setDescription(String description) {
        this.desc = description;
    }

    public String getDescription() {
        return this.desc;
    }

    public void setId(int releaseID) {
        this.id = releaseID;
    }

    public int getId() {
        return this.id;
    }

    public void setMaturity(String maturity) {
        this.maturity = maturity;
    }

    public String getMaturity() {
        return this.maturity;
    }

    public void setFeaturedImage(String bg) {
        this.featuredImage = bg;
    }

    public String getFeaturedImage() {
        return this.featuredImage;
    }

    public String getFeaturedImageSmall() {
        return this.featuredImageSmall;
    }

    public void setFeaturedImageSmall(String featuredImageSmall) {
        this.featuredImageSmall = featuredImageSmall;
    }

    public String getFeaturedImageWide() {
        return this.featuredImageWide;
    }

    public void setFeaturedImageWide(String featuredImageWide) {
        this.featuredImageWide = featuredImageWide;
    }

    public void setCoverLarge(String bg) {
        this.cover_large = bg;
    }

    public String getCoverLarge() {
        return this.cover_large;
    }

    public void setImageUrl1(String bg1) {
        this.imageUrl1 = bg1;
    }

    public String getImageUrl1() {
        return this.imageUrl1;
    }

    public void setImageUrl2(String bg2) {
        this.imageUrl2 = bg2;
    }

    public String getImageUrl2() {
        return this.imageUrl2;
    }

    public void setImageUrl3(String bg3) {
        this.imageUrl3 = bg3;
    }

    public String getImageUrl3() {
        return this.imageUrl3;
    }

    public void setImageUrl4(String bg4) {
        this.imageUrl4 = bg4;
    }

    public String getImageUrl4() {
        return this.imageUrl4;
    }

    public void setImageUrl5(String bg5) {
        this.imageUrl5 = bg5;
    }

    public String getImageUrl5() {
        return this.imageUrl5;
    }

    public void setImageUrl6(String bg6) {
        this.imageUrl6 = bg6;
    }

    public String getImageUrl6() {
        return this.imageUrl6;
    }

    public void setThumbnailSmall(String thumbnail) {
        this.thumbnail_small = thumbnail;
    }

    public String getThumbnailSmall() {
        return this.thumbnail_small;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    /**
     * Returns a relative path with no host. Example: id 42, trailer type, a non-premium user and
     * useM3U8 true give
     * "stream/film/42/mobileStreams/true/type/trailer/ads/1/forceStreams/true/version/1/hls/true/cb/N".
     */
    public String getStreamURL(Context context, String device, boolean useM3U8, int streamType) {
        final String version = "1";
        String URL = "";

        // Unrecognised streamType values share the film branch through default, so they produce
        // the "type/stream/" segment.
        switch (streamType) {
            case STREAM_TYPE_TRAILER:
                URL = "stream/film/" + this.getId() + "/mobileStreams/true/type/trailer/";
                break;
            case STREAM_TYPE_PREVIEW:
                URL = "stream/film/" + this.getId() + "/mobileStreams/true/type/preview/";
                break;
            case STREAM_TYPE_FILM:
            default:
                URL = "stream/film/" + this.getId() + "/mobileStreams/true/type/stream/";
                break;
        }

        // The session is read fresh on every call, so a change of login or premium status shows up
        // in the next path built.
        UserSessionManager sessionManager = new UserSessionManager(context);
        User user = sessionManager.getUserSession();

        // The "ads/1/" segment is left out only when a session exists and that user is premium. A
        // missing session is treated the same as a non-premium user.
        if (user != null) {
            if (user.isPremium()) {
                //-- Premium users stream without ads
            } else {
                URL += "ads/1/";
            }
        } else {
            URL += "ads/1/";
        }

        // The segments are appended in a fixed sequence: ads, forceStreams, version, hls, then the
        // cache buster last.
        if (useM3U8) {
            URL += "forceStreams/true/";
        }

        URL += "version/" + version + "/";

        URL += "hls/true/";

        //-- Cache buster
        URL += "cb/" + (int)(Math.random() * 32000 + 1);

        return URL;
    }

    /**
     * These are the values getStreamURL compares streamType against. Any other value is handled as
     * STREAM_TYPE_FILM.
     */
    public static final int STREAM_TYPE_FILM = 0;
    public static final int STREAM_TYPE_PREVIEW = 1;
    public static final int STREAM_TYPE_TRAILER = 2;

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    /**
     * Returns the int count widened to float.
     */
    public float getRates() {
        return rates;
    }

    public void setRates(int rates) {
        this.rates = rates;
    }

    public String getReleasedate() {
        return releasedate;
    }

    public void setReleasedate(String releasedate) {
        this.releasedate = releasedate;
    }

    public String getRunTime() {
        return duration;
    }

    public void setRunTime(String time) {
        this.duration = time;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    /**
     * Returns null unless setEpisodes was called, because neither encode nor unparcelling fills
     * the list.
     */
    public List<SerializedEpisodes> getEpisodes() {
        return this.serializedEpisodes;
    }

    public void setEpisodes(List<SerializedEpisodes> serializedEpisodes) {
        this.serializedEpisodes = serializedEpisodes;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCast() {
        return cast;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPriority() {
        return 1;
    }

    /**
     * getCategory and setCategory read and write the same genre field as getGenre and setGenre.
     */
    public String getCategory() {
        return this.genre;
    }

    public void setCategory(String cat) {
        this.genre = cat;
    }

    public String getStudio() {
        return "NA";
    }

    public void setStudio(String studio) {
    }

    /**
     * getImage and getSmallIcon both resolve through getCardImageUrl to the thumbnail field.
     */
    public String getImage() {
        return getCardImageUrl();
    }

    public String getSmallIcon() {
        return getCardImageUrl();
    }

    public String getVideoUrl() {
        String result = "http://commondatastorage.googleapis.com/android-tv/Sample%20videos/Zeitgeist/Zeitgeist%202010_%20Year%20in%20Review.mp4";

        return result;
    }

    public void setVideoUrl(String url) {
    }

    /**
     * A single counter shared by every Film. incCount adds one, getCount reads it, and the shown
     * code never resets it.
     */
    private static int count = 0;

    public static long getCount() {
        return count;
    }

    public static void incCount() {
        count++;
    }

    /**
     * When featured is true this returns featuredImage, otherwise imageUrl1. After encode, a
     * missing key in either case gives the empty string.
     */
    public String getBackgroundImageUrl() {
        if (this.getFeatured())
            return this.getFeaturedImage();
        else
            return this.getImageUrl1();
    }

    public void setBackgroundImageUrl(String url) {
        this.setFeaturedImage(url);
    }

    public String getCardImageUrl() {
        return this.getThumbnail();
    }

    public void setCardImageUrl(String url) {
        this.setCoverLarge(url);
    }

    /**
     * Logs the URL, then parses it. If the text is not a valid URI it logs again and returns null
     * instead of throwing.
     */
    public URI getBackgroundImageURI() {
        try {
            Log.d("BACK MOVIE: ", getBackgroundImageUrl());
            return new URI(getBackgroundImageUrl());
        } catch (URISyntaxException e) {
            Log.d("URI exception: ", getBackgroundImageUrl());
            return null;
        }
    }

    public URI getCardImageURI() {
        try {
            return new URI(getCardImageUrl());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Parses imageUrl1 and returns null when the text is not a valid URI.
     */
    public URI getPhotoImageURI() {
        try {
            return new URI(getImageUrl1());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * subtitles starts as null, so calling this on a Film that never went through setSubtitles
     * throws a NullPointerException.
     */
    public JSONArray getSubtitles() {
        return subtitles.getJSONArray();
    }

    /**
     * Always stores a new wrapper, even when the argument is null, so subtitles is non-null after
     * any call.
     */
    public void setSubtitles(JSONArray subtitles) {
        this.subtitles = new SerializableJSONArray(subtitles);
    }

    /**
     * If the text is not valid JSON, the stack trace is printed and this is returned with its
     * fields unchanged, so callers cannot tell success from failure by the return value.
     */
    public Film encode(String json) {
        try {
            JSONObject root = new JSONObject(json);

            encode(root);

        } catch(JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Expects a non-null object, since optInt is called on it directly. Only the listed fields are
     * assigned. The others, such as imageUrl6, the small and wide featured images, rental data,
     * views and isAd, keep their current values.
     */
    public Film encode(JSONObject json) {
        this.setId(json.optInt("id", 0));
        this.setTitle(json.optString("title", "NA"));
        this.setName(json.optString("name", "NA"));
        this.setDescription(json.optString("desc", "NA"));
        this.setDirector(json.optString("director", "NA"));
        this.setLanguage(json.optString("language", "NA"));
        this.setReleasedate(json.optString("releasedate", "NA"));
        this.setGenre(json.optString("genre", "NA"));
        this.setCast(json.optString("cast", "NA"));

        // A missing thumbnail falls back to a fixed placeholder image URL rather than "NA" or the
        // empty string.
        this.setThumbnail(json.optString("thumbnail", "http://www.streaming-site.example/missing.jpg"));
        this.setRating((float)json.optDouble("rating", 0.0));
        this.setRates(json.optInt("rates", 0));
        this.setMaturity(json.optString("maturity", "NA"));
        this.setRunTime(json.optString("duration", "NA"));

        // The trailer flag is true only when the key holds exactly 1. 0, 2 or a missing key all
        // give false.
        this.setHasTrailer(json.optInt("trailer", 0) == 1);

        this.setFeaturedImage(json.optString("featuredImage", ""));
        this.setFeatured(json.optBoolean("featured", false));
        this.setImageUrl(json.optString("image", ""));
        this.setImageUrl1(json.optString("imageUrl1", ""));
        this.setImageUrl2(json.optString("imageUrl2", ""));
        this.setImageUrl3(json.optString("imageUrl3", ""));
        this.setImageUrl4(json.optString("imageUrl4", ""));
        this.setImageUrl5(json.optString("imageUrl5", ""));

        this.setShareLink(json.optString("shareLink", ""));

        // There is no direct episode flag in the JSON. A positive boxset_id marks the record as an
        // episode, and 0 or a missing key does not.
        this.setIsEpisode(json.optInt("boxset_id", 0) > 0);
        this.setHasEpisodes(json.optBoolean("hasEpisodes", false));

        this.setHD(json.optBoolean("isHD", false));

        // Defaults to 1, not 0, when the key is absent.
        this.setEpisodeNo(json.optInt("episode_no", 1));

        this.setAdEnabled(json.optInt("ad_enabled", 0));

        // optJSONArray gives null when the key is absent or not an array. setSubtitles still wraps
        // that null, so subtitles ends up non-null after encode.
        this.setSubtitles(json.optJSONArray("serializedSubtitles"));

        return this;
    }

    /**
     * Builds a readable summary of the id, title, video URL, background image URL and its parsed
     * URI, and card image URL, for logging.
     */
    public String decode() {
        return "{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", videoUrl='" + getVideoUrl() + '\'' +
                ", backgroundImageUrl='" + getBackgroundImageUrl() + '\'' +
                ", backgroundImageURI='" + getBackgroundImageURI().toString() + '\'' +
                ", cardImageUrl='" + getCardImageUrl() + '\'' +
                '}';
    }

    /**
     * Must write in the same sequence the Parcel constructor reads. The episode list is not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(shareLink);
        dest.writeString(genre);
        dest.writeString(releasedate);
        dest.writeString(duration);
        dest.writeString(language);
        dest.writeString(cast);
        dest.writeString(featuredImage);
        dest.writeString(featuredImageSmall);
        dest.writeString(featuredImageWide);
        dest.writeString(thumbnail);
        dest.writeString(thumbnail_small);
        dest.writeString(cover_large);
        dest.writeString(maturity);
        dest.writeString(director);
        dest.writeString(imageUrl);
        dest.writeString(imageUrl1);
        dest.writeString(imageUrl2);
        dest.writeString(imageUrl3);
        dest.writeString(imageUrl4);
        dest.writeString(imageUrl5);
        dest.writeString(imageUrl6);
        dest.writeByte((byte) (featured ? 1 : 0));
        dest.writeByte((byte) (is_rental ? 1 : 0));
        dest.writeByte((byte) (is_hd ? 1 : 0));
        dest.writeInt(ad_enabled);
        dest.writeFloat(rentalPrice);
        dest.writeFloat(rating);
        dest.writeByte((byte) (has_episodes ? 1 : 0));
        dest.writeByte((byte) (is_episode ? 1 : 0));
        dest.writeInt(episode_no);
        dest.writeInt(views);
        dest.writeInt(rates);
        dest.writeInt(id);
        dest.writeByte((byte) (has_trailer ? 1 : 0));
        dest.writeByte((byte) (isAd ? 1 : 0));
        // The flag records whether the wrapper exists. The string is written on every call, as
        // null when there is no wrapper or the wrapped array is null, so the reader always
        // consumes one string.
        dest.writeByte((byte) (subtitles != null ? 1 : 0));
        JSONArray subtitlesArray = subtitles != null ? subtitles.getJSONArray() : null;
        dest.writeString(subtitlesArray != null ? subtitlesArray.toString() : null);
    }
}
