/*
 * Gson maps a response's "items" key onto a list of genres and "results" onto a count. @Expose
 * marks both for Gson builders that include only exposed fields. items stays null when the key is
 * absent.
 */
package com.velrinia.tv.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.velrinia.tv.model.Genre;

import java.util.List;

public class MainCategory {

    @SerializedName("items")
    @Expose
    private List<Genre> items = null;
    @SerializedName("results")
    @Expose
    private Integer results;

    public List<Genre> getItems() {
        return items;
    }

    public void setItems(List<Genre> items) {
        this.items = items;
    }

    public Integer getResults() {
        return results;
    }

    public void setResults(Integer results) {
        this.results = results;
    }
}
