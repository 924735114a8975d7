/*
 * Wraps a JSONArray, which is not Serializable, so that Java serialization stores it as its JSON
 * text and rebuilds the array when it is read back.
 */
package com.velrinia.tv.model;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A JSONArray that can travel in a Serializable film: it is written as its JSON text.
 */
public class SerializableJSONArray implements Serializable {
    /**
     * Transient, so default serialization skips it; writeObject and readObject carry it instead.
     */
    private transient JSONArray jsonArray;

    public SerializableJSONArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public JSONArray getJSONArray() {
        return jsonArray;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(jsonArray == null ? null : jsonArray.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads the one string that writeObject wrote after the default fields. A null round-trips
        // as null, and text that fails to parse becomes an IOException.
        String json = (String) in.readObject();
        try {
            jsonArray = json == null ? null : new JSONArray(json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
