/*
 * Keeps an ordered list of genres, each with a name and a url, filled by encode from the items
 * array of a server response. Callers can look up, remove or insert genres by name and position,
 * and flatten the list into name/url maps of the kind Android's SimpleAdapter binds. Most methods
 * read items directly, so encode or setGenres must run first. The results count changes only
 * through setResults.
 */
package com.velrinia.tv.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreList implements JSONModel {
    private int results;
    private List<Genre> items;

    public GenreList() {

    }

    public void setResults(int val) {
        results = val;
    }

    public int getresults() {
        return results;
    }

    public List<Genre> getGenres() {
        return items;
    }

    public void setGenres(List<Genre> val) {
        items = val;
    }

    public int getLength() {
        return items.size();
    }

    public Genre getGenre(int index) {
        return items.get(index);
    }


    /**
     * Exact, case-sensitive match. Returns the first genre with that name, or null when none
     * matches.
     */
    public Genre findGenre(String name) {
        for (Genre genre : items)
            if (genre.getName().equals(name))
                return genre;
        return null;
    }

    /**
     * Removes only the first match. A name that is not present leaves the list as it is.
     */
    public void remove(String name) {
        Genre data = findGenre(name);
        if (data != null)
            items.remove(data);
    }

    /**
     * index may range from 0 to the list size; a larger value throws IndexOutOfBoundsException.
     * Genres from that index onward shift one place right.
     */
    public void insert(int index, String name, String url) {
        Genre data = new Genre();
        data.setName(name);
        data.setUrl(url);
        items.add(index, data);
    }

    /**
     * Each map holds the keys name and url, and the maps follow the list order.
     */
    public List<Map<String, Object>> buildListForSimpleAdapter() {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(items.size());

        for (Genre genre : items) {
            Map<String, Object> datum = new HashMap<String, Object>();
            datum.put("name", genre.getName());
            datum.put("url", genre.getUrl());
            data.add(datum);
        }
        return data;
    }

    @Override
    public Object encode(String str) {
        // The list is reset before parsing, so a failure keeps only the genres read before it.
        items = new ArrayList<Genre>();
        try {
            JSONObject json = new JSONObject(str);
            JSONArray arr = json.getJSONArray("items");

            for (int i = 0; i < arr.length(); i++) {
                json = arr.getJSONObject(i);
                Genre d = new Genre();
                d.setName(json.getString("name"));
                d.setUrl(json.getString("url"));
                items.add(d);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String decode() {
        // Puts results into both the name slot and the url slot. With results 0, it returns
        // {name:"0", url:"0"}.
        return "{name:\"" + results + "\", url:\"" + results + "\"}";
    }

}
