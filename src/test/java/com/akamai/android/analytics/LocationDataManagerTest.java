/*
 * Robolectric test that a location fix reported by the device reaches both the
 * LocationDataManager's listener and the map from getCompleteInformation. grantLocation runs
 * before the manager is created; it grants fine location and leaves only the network provider
 * enabled. feedLocation then simulates a network fix and drains the main looper, so the callbacks
 * have run before the assertions. Both helpers are package-level so LocationDataExample in the
 * same package reuses them.
 */
package com.akamai.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocationDataManagerTest {
    /** A location fix fed through the device's location manager (network provider only). */
    static void feedLocation(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        // Runs the callbacks queued on the main looper, so the listener has been called when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the network provider stays enabled, matching the provider of the fix that
        // feedLocation sends.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void aLocationChangeReachesTheListenerAndTheMap() {
        grantLocation();
        List<Map<String, String>> changes = new ArrayList<>();
        LocationDataManager manager = new LocationDataManager(RuntimeEnvironment.getApplication(), (event, data) -> {
            // Other event kinds are ignored, so the list holds only location changes.
            if (event == InternalCodes.LOCATION_MANAGER_EVENT.LOCATION_CHANGED) {
                changes.add(data);
            }
        });
        feedLocation(48.8566, 2.3522);

        // One fix gives exactly one change, with the coordinates as the decimal strings of the
        // doubles that were fed.
        assertEquals(List.of(Map.of("latitude", "48.8566", "longitude", "2.3522")), changes);
        Map<String, String> information = manager.getCompleteInformation();
        assertEquals("48.8566", information.get(CSMAKEYS.latitude.toString()));
        assertEquals("2.3522", information.get(CSMAKEYS.longitude.toString()));
    }
}
