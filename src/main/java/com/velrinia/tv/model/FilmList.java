/*
 * Holds the films parsed from a server response, plus nested Serializable holders for playback
 * data. encode replaces the list, walks the films array and has each entry fill itself through
 * Film.encode. PlayInfo gathers a title, links, an array of streams with bitrates, and timing and
 * ad values. Item pairs one PlayInfo with a status flag.
 */
package com.velrinia.tv.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilmList implements JSONModel {
    private List<Film> items;

    public static class PlayInfo implements Serializable {
        private static final long serialVersionUID = 5L;

        public String title;
        public String thumbnail;
        public String link;
        public String hls;
        public int streamId;
        public Stream[] streams;
        public int duration;
        public int position;
        public int adCluster;
        public int adInterval;

        public void setPosition(int val) {
            position = val;
        }
    }

    public static class Stream implements Serializable {
        private static final long serialVersionUID = 6L;

        public int bitrate;
        public String url;
    }

    public static class Item implements Serializable {
        private static final long serialVersionUID = 3L;


        private PlayInfo film;
        private Boolean status;

        /**
         * Each of Item's setters logs a verbose line under the Play Results tag.
         */
        public void setStatus(Boolean val) {
            status = val;
            Log.v("Play Results", "Set Status");
        }

        public Boolean getStatus() {
            return status;
        }

        public PlayInfo getFilm() {
            return film;
        }

        public void setFilm(PlayInfo info) {
            film = info;
            Log.v("Play Results", "Set Film");
        }
    }

    /**
     * Returns 0 while items is still null, that is, before encode or setItems has run.
     */
    public int getSize() {
        if (items == null)
            return 0;
        else
            return items.size();
    }

    public void setItems(List<Film> val) {
        items = val;
    }

    public List<Film> getItems() {
        return items;
    }

    /**
     * No null or range check. Before encode, or with an index outside 0 to getSize()-1, this
     * throws.
     */
    public Film getFilm(int index) {
        return items.get(index);
    }

    @Override
    public Object encode(String str) {
        // The list is replaced before parsing, so a failed parse keeps only the films read so far.
        // An input without a films array leaves the list empty.
        items = new ArrayList<Film>();
        try {
            JSONObject json = new JSONObject(str);
            JSONArray movies = json.getJSONArray("films");

            for (int i = 0; i < movies.length(); i++) {
                json = movies.getJSONObject(i);
                Film m = new Film();
                // Film.encode catches its own JSON errors, so an entry missing required keys is
                // still added, partly filled.
                m.encode(json);
                items.add(m);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String decode() {
        // Returns the same fixed text whatever the list holds.
        return "NA";
    }

}
