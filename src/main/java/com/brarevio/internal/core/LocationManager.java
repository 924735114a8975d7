/*
 * After checking that either location permission is granted, it asks the system location service
 * for every enabled provider's last known fix and keeps the one with the latest timestamp. Only
 * cached fixes are read; no new fix is requested.
 */
package com.brarevio.internal.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

/**
 * The device's last known location, when the app holds a location permission.
 */
public class LocationManager {
    private final Context _context;

    LocationManager(Context context) {
        _context = context;
    }

    /**
     * The newest last-known fix of the enabled providers; null without permission or fix.
     */
    public Location getCurrentLocation() {
        // Either permission is enough; null is returned only when both coarse and fine are denied.
        if (_context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && _context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        android.location.LocationManager system =
                (android.location.LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers. A permission lost between the check
            // and these calls surfaces as a SecurityException, which is treated as no location.
            for (String provider : system.getProviders(true)) {
                Location fix = system.getLastKnownLocation(provider);
                // Only a strictly newer fix replaces the current one, so on equal times the fix
                // from the earlier provider is kept.
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
