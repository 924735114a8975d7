package com.velrinia.tv.model;

import java.io.Serializable;

/**
 * A genre as the server lists it: its name and the url part of its film lists.
 */
public class Genre implements Serializable {
    private String name;
    /**
     * Only the url part of the genre's film lists, not a full address.
     */
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
