package com.nortafen.m2m.internal.geofence;

import android.content.Context;

import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.util.IoUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the location manager keeps across restarts, in a file of the app's cache directory: the
 * user's last location, the store locations of the last /location/loc and where they were asked
 * for, the retries left for that request, the interval of the location updates. Setters change
 * it in memory; commit() writes it.
 */
public class LocationManagerState implements Serializable {
    /**
     * Saved files carry this value. A file written under another value will not deserialize as
     * this class.
     */
    private static final long serialVersionUID = 20180215120000L;
    private static final String FILE = "m2m.locationManagerState";
    private static LocationManagerState instance;

    /**
     * Not saved with the state. singleton sets it after loading or creating, so commit always has
     * a file.
     */
    private transient File file;
    private UserLocation lastUserLocation;
    private UserLocation lastSuccessfulLocationsRequestedAt;
    /**
     * A fresh state starts with an empty list. A loaded one keeps the saved list, because
     * deserialization skips field initializers.
     */
    private ArrayList<StoreLocation> storeLocations = new ArrayList<>();
    private int locationRefreshRetryCount;
    private long currentInterval;

    /**
     * Synchronized on the class, so concurrent first calls load the file only once and share one
     * instance.
     */
    public static synchronized LocationManagerState singleton(Context context) {
        if (instance == null) {
            File file = new File(context.getApplicationContext().getCacheDir(), FILE);
            Object saved = file.exists() ? IoUtil.deserializeObject(file) : null;
            // A missing file, a null result or an object of another class gives a fresh state with
            // defaults.
            instance = saved instanceof LocationManagerState ? (LocationManagerState) saved : new LocationManagerState();
            // Must follow loading: file is transient, so it is null in a deserialized object.
            instance.file = file;
        }
        return instance;
    }

    public synchronized LocationManagerState commit() {
        // Writes the whole object. Setter changes reach the file only through this call.
        IoUtil.serializeObject(file, this);
        return this;
    }

    public synchronized UserLocation getLastUserLocation() {
        return lastUserLocation;
    }

    public synchronized LocationManagerState setLastUserLocation(UserLocation location) {
        lastUserLocation = location;
        return this;
    }

    /** Where the user was when the store locations were last fetched; null before the first. */
    public synchronized UserLocation getLastSuccessfulLocationsRequestedAt() {
        return lastSuccessfulLocationsRequestedAt;
    }

    public synchronized LocationManagerState setLastSuccessfulLocationsRequestedAt(UserLocation location) {
        lastSuccessfulLocationsRequestedAt = location;
        return this;
    }

    public synchronized List<StoreLocation> getStoreLocations() {
        // A copy, so callers cannot change the kept list outside the lock.
        return new ArrayList<>(storeLocations);
    }

    public synchronized LocationManagerState setStoreLocations(List<StoreLocation> locations) {
        // Copied, so later changes to the caller's list don't reach the state.
        storeLocations = new ArrayList<>(locations);
        return this;
    }

    public synchronized int getLocationRefreshRetryCount() {
        return locationRefreshRetryCount;
    }

    public synchronized LocationManagerState setLocationRefreshRetryCount(int count) {
        locationRefreshRetryCount = count;
        return this;
    }

    /** Seconds between location updates; 0 until set. */
    public synchronized long getCurrentInterval() {
        return currentInterval;
    }

    public synchronized LocationManagerState setCurrentInterval(long seconds) {
        currentInterval = seconds;
        return this;
    }
}
