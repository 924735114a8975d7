/*
 * Copies the readings of an android Location into final fields so a fix can be serialized and
 * stored; the copy constructor duplicates another fix with its own Date object.
 */
package com.nortafen.m2m.internal.data;

import android.location.Location;

import java.io.Serializable;
import java.util.Date;

/** A location fix of the user, kept and sent by the SDK (serializable, unlike android's Location). */
public class UserLocation implements Serializable {
    /**
     * Saved fixes deserialize only while this id and the field layout match; an incompatible field
     * change needs a new id.
     */
    private static final long serialVersionUID = 20180215120000L;

    private final Double latitude;
    private final Double longitude;
    private final Date date;
    private final float accuracy;
    private final double altitude;
    private final float bearing;
    private final float speed;

    public UserLocation(Location location) {
        // The double readings are boxed, so latitude and longitude are never null when built from
        // a Location.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        date = new Date(location.getTime());
        accuracy = location.getAccuracy();
        altitude = location.getAltitude();
        bearing = location.getBearing();
        speed = location.getSpeed();
    }

    public UserLocation(UserLocation other) {
        latitude = other.latitude;
        longitude = other.longitude;
        // A fresh Date, so mutating one fix's date does not change the other's.
        date = new Date(other.date.getTime());
        accuracy = other.accuracy;
        altitude = other.altitude;
        bearing = other.bearing;
        speed = other.speed;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /** When the fix was taken. */
    public Date getDate() {
        return date;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getBearing() {
        return bearing;
    }

    public float getSpeed() {
        return speed;
    }
}
