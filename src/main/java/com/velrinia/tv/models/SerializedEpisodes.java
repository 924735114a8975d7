/*
 * Holds one episode's details, filled from a server JSON object through encode and Serializable
 * for Java object streams. encode(String) parses text and forwards to encode(JSONObject), which
 * copies a subset of keys, using "NA" or 0 as fallbacks. Fields that encode does not set (episode
 * number, rating, readable duration, photo) come only from their setters.
 */
package com.velrinia.tv.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SerializedEpisodes implements Serializable  {
    /**
     * Java serialization compares this value on read. Changing it makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 6L;

    private int id;
    private String title;
    private String episodeno;
    private String description;
    private String rating;
    private String durationreadable;
    private String writer;
    private String director;
    private String genre;
    private String photo;
    private boolean ad_enabled;

    public void setAdEnabled(boolean ad_enabled) {
        this.ad_enabled = ad_enabled;
    }

    public boolean getAdEnabled() {
        return this.ad_enabled;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public void setEpisodeno(String episodeno) {
        this.episodeno = episodeno;
    }

    public String getEpisodeno() {
        return this.episodeno;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getRating() {
        return this.rating;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDurationreadable(String durationreadable) {
        this.durationreadable = durationreadable;
    }

    public String getDurationreadable() {
        return this.durationreadable;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public String getWriter() {
        return this.writer;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getDirector() {
        return this.director;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getGenre() {
        return this.genre;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhoto() {
        return this.photo;
    }

    /**
     * On invalid JSON the stack trace is printed and this is returned unchanged. It never returns
     * null, unlike the JSONObject overload.
     */
    public SerializedEpisodes encode(String json) {
        try {
            JSONObject root = new JSONObject(json);

            encode(root);

        } catch(JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * A null argument returns null rather than this, so callers chaining on the result must check
     * for null.
     */
    public SerializedEpisodes encode(JSONObject json) {
        if (json == null)
            return null;

        this.setId(json.optInt("id", 0));
        this.setTitle(json.optString("title", "NA"));
        this.setDescription(json.optString("desc", "NA"));
        this.setDirector(json.optString("director", "NA"));
        this.setWriter(json.optString("writer", "NA"));
        this.setGenre(json.optString("genre", "NA"));

        // True only when ad_enabled is exactly 1. 0, 2 or a missing key give false.
        this.setAdEnabled(json.optInt("ad_enabled", 0) == 1);

        return this;
    }

    /**
     * Gives a short text of just the id and title, for logging.
     */
    public String decode() {
        return "{" +
                "id=" + id +
                ", title='" + title + '\'' +
                '}';
    }
}
