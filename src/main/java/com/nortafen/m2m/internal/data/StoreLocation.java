/*
 * Holds one store's position, id, chain name and radius as a serializable value built through
 * chained setters. equals matches positions within a small tolerance, and toString renders all
 * fields in a brace-delimited text form.
 */
package com.nortafen.m2m.internal.data;

import java.io.Serializable;

public class StoreLocation implements Serializable {
    private static final long serialVersionUID = 20170822144212L;
    private Double longitude = 0.0;
    private Double latitude = 0.0;
    /**
     * Stays -1 until setLocationId is called.
     */
    private long locationId = -1l;
    private String chainName = null;
    private int radius = 0;

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof UserLocation) {
            UserLocation other = (UserLocation) obj;
            // Both coordinates must differ by less than this amount; for example 40.0000005
            // against 40.0 differs by 0.0000005 and matches, while 40.000002 does not. If this
            // object's latitude or longitude is null, the result is false.
            final double accuracy = 0.000001;
            Double long2 = other.getLongitude();
            Double lat2 = other.getLatitude();
            boolean longEqual = false;
            if ((longitude != null) &&
                    (Math.abs(long2 - longitude) < accuracy)) {
                longEqual = true;
            }

            boolean latEqual = false;
            if ((latitude != null) &&
                    (Math.abs(lat2 - latitude) < accuracy)) {
                latEqual = true;
            }

            if (longEqual && latEqual) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("storeLocation:{");
        builder.append("locationId:" + locationId + ",");
        builder.append("chainName:" + "\"" + chainName + "\"" + ",");
        builder.append("latLon:" + "\"" + latitude + "," + longitude + "\"" + ",");
        builder.append("radius:" + radius + "}");
        return builder.toString();
    }

    /**
     * The Long argument is unboxed into the primitive field, so null throws NullPointerException.
     */
    public StoreLocation setLocationId(Long locationId) {
        this.locationId = locationId;
        return this;
    }

    public long getLocationId() {
        return locationId;
    }

    public int getRadius() {
        return radius;
    }

    public StoreLocation setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    public String getChainName() {
        return chainName;
    }

    public StoreLocation setChainName(String chainName) {
        this.chainName = chainName;
        return this;
    }

    public Double getLongitude() {
        return longitude;
    }

    public StoreLocation setLongitude(Double longitude) {
        this.longitude = longitude;
        return this;
    }

    public Double getLatitude() {
        return latitude;
    }

    public StoreLocation setLatitude(Double latitude) {
        this.latitude = latitude;
        return this;
    }
}
