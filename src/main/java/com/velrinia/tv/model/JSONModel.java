/*
 * Models that fill themselves from JSON text and render themselves as strings.
 */
package com.velrinia.tv.model;

import java.io.Serializable;

public interface JSONModel extends Serializable {

    public Object encode(String json);

    public String decode();
}
