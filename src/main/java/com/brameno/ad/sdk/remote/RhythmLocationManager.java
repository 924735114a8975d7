/*
 * Tracks the device position for ad requests. When coarse or fine location permission is granted,
 * the constructor takes the passive provider's last fix and subscribes to passive updates, and
 * stopUpdates ends that subscription. The coordinates are volatile, so a read on another thread
 * sees the latest fix written on the main thread.
 */
package com.brameno.ad.sdk.remote;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * The device position sent with ad requests (lat/lon): the last known one, kept current while
 * the ad lives. Without a location permission it stays 0, which the request leaves out.
 */
public final class RhythmLocationManager implements LocationListener {
    private final LocationManager locationManager;
    private volatile double latitude;
    private volatile double longitude;

    public RhythmLocationManager(Context context) {
        LocationManager manager = null;
        // Either permission is enough. With neither, locationManager stays null, both coordinates
        // stay 0 and stopUpdates does nothing.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location last = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (last != null) {
                // Taking the last fix first gives a position before any update arrives.
                onLocationChanged(last);
            }
            // Passive updates come only from fixes that something else requested, at most every
            // 60000 ms and after 100 m of movement. They run on the main looper, so the calling
            // thread needs no looper.
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60000, 100, this, Looper.getMainLooper());
        }
        locationManager = manager;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }
}
