package com.nortafen.m2m.internal.geofence;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.GetLocationsNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.util.LocationUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's use of the device's location (android's LocationManager): a fresh fix for each
 * request that carries one (getLocationUpdate), and, while geofencing is opted in, the user's
 * location followed at the current interval (startService); each update goes to
 * LocationUpdatedHandler, which has the store locations around fetched again (/location/loc) when
 * the user has moved far enough.
 */
public class LocationManager {
    private static final String TAG = "m2m." + LocationManager.class.getSimpleName();
    /**
     * Order of preference: network first, then GPS, then passive.
     */
    private static final String[] PROVIDERS = {
            android.location.LocationManager.NETWORK_PROVIDER,
            android.location.LocationManager.GPS_PROVIDER,
            android.location.LocationManager.PASSIVE_PROVIDER};

    private static LocationManager instance;

    private final Context context;
    private LocationListener updates;

    /** Receives the fix of getLocationUpdate on the main thread; null when none could be had. */
    public interface LocationCallback {
        void onLocation(Location location);
    }

    private LocationManager(Context context) {
        // Keeps the application context, since the singleton lives for the whole process.
        this.context = context.getApplicationContext();
    }

    public static synchronized LocationManager singleton(Context context) {
        if (instance == null) {
            instance = new LocationManager(context);
        }
        return instance;
    }

    private android.location.LocationManager platform() {
        return (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The first enabled provider, or null (none, or no location permission). */
    private String provider() {
        android.location.LocationManager platform = platform();
        // Without location permission this acts as if there were no provider, so no location call
        // is made.
        if (platform == null || !M2MBeaconMonitor.checkLocationPermission(context)) {
            return null;
        }
        for (String provider : PROVIDERS) {
            if (platform.isProviderEnabled(provider)) {
                return provider;
            }
        }
        return null;
    }

    /** Starts following the user's location, unless already following it. */
    public static synchronized void startService(Context context) {
        LocationManager manager = singleton(context);
        String provider = manager.provider();
        // A second start while already following does nothing, so a changed config only applies
        // through restartService.
        if (manager.updates != null || provider == null
                || !M2MSvcConfig.instance(context).isOptedInForGeofencing()) {
            return;
        }
        LocationUpdatedHandler handler = new LocationUpdatedHandler(manager.context, manager);
        manager.updates = location -> handler.onLocationChange(new UserLocation(location));
        // For example, 300 seconds become 300000 ms. While the interval is still 0, updates come
        // as often as the provider gives them.
        long intervalMillis = TimeUnit.SECONDS.toMillis(manager.getCurrentInterval(context));
        float minDistance = GeofenceConfig.load(manager.context).minDistanceForLocationUpdate;
        Log.GEO.d(TAG, "startService() - following " + provider + " every " + intervalMillis + " ms");
        // Updates are delivered on the main looper, whichever thread starts the service.
        manager.platform().requestLocationUpdates(provider, intervalMillis, minDistance, manager.updates, Looper.getMainLooper());
    }

    /** Starts following the location again, with the config as it is now. */
    public static synchronized void restartService(Context context) {
        LocationManager manager = singleton(context);
        if (manager.updates != null) {
            // The old listener is removed first, so two listeners never run at once.
            manager.platform().removeUpdates(manager.updates);
            manager.updates = null;
        }
        startService(context);
    }

    /**
     * Asks the device for a fix; the callback gets the first that comes within timeoutSeconds, or
     * else the last known one (maybe null). Each fix is kept as the user's last location.
     */
    public void getLocationUpdate(Context context, int timeoutSeconds, LocationCallback callback) {
        String provider = provider();
        // Both the first fix and the timeout try to answer; the flag lets only the first one
        // through.
        AtomicBoolean answered = new AtomicBoolean();
        Handler main = new Handler(Looper.getMainLooper());
        if (provider == null) {
            // Posted rather than called, so the callback always runs on the main thread, after
            // this method has returned.
            main.post(() -> callback.onLocation(null));
            return;
        }
        android.location.LocationManager platform = platform();
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Stops listening after the first fix.
                platform.removeUpdates(this);
                answer(answered, callback, location);
            }
        };
        // Minimum time and distance of 0: any fix at all is accepted.
        platform.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        // The timeout always runs, even after a fix has come. It removes the listener again and
        // answers, and that answer is dropped if one was already given.
        main.postDelayed(() -> {
            platform.removeUpdates(listener);
            // The last known fix may be null or old.
            answer(answered, callback, platform.getLastKnownLocation(provider));
        }, TimeUnit.SECONDS.toMillis(timeoutSeconds));
    }

    private void answer(AtomicBoolean answered, LocationCallback callback, Location location) {
        if (!answered.compareAndSet(false, true)) {
            return;
        }
        if (location != null) {
            // Only a real fix is stored as the last user location.
            LocationManagerState.singleton(context).setLastUserLocation(new UserLocation(location)).commit();
        }
        callback.onLocation(location);
    }

    public UserLocation lastUserLocation() {
        return LocationManagerState.singleton(context).getLastUserLocation();
    }

    /** Seconds between location updates; 0 until set. */
    public long getCurrentInterval(Context context) {
        return LocationManagerState.singleton(context).getCurrentInterval();
    }

    public void setCurrentInterval(Context context, long seconds) {
        LocationManagerState.singleton(context).setCurrentInterval(seconds).commit();
    }

    /** The fetched store location nearest to the user, or null when none is known. */
    public StoreLocation getClosestTo(Context context, UserLocation location) {
        List<StoreLocation> stores = LocationManagerState.singleton(context).getStoreLocations();
        // Returns null when no store locations have been fetched.
        if (stores.isEmpty()) {
            return null;
        }
        // After sorting, the nearest store comes first.
        LocationUtil.sortRelativeTo(stores, location);
        return stores.get(0);
    }

    /**
     * Whether the store locations should be fetched again: the user has left the boundary region
     * around where they were fetched, or they are older than the geofence expiry interval.
     */
    public boolean evaluateLocationRefreshRequirement(UserLocation location) {
        UserLocation fetchedAt = LocationManagerState.singleton(context).getLastSuccessfulLocationsRequestedAt();
        // If no fetch has ever succeeded, the store locations are always fetched.
        if (fetchedAt == null) {
            return true;
        }
        GeofenceConfig config = GeofenceConfig.load(context);
        // For example, a fix at 1000600000 ms against a fetch at 1000000000 ms is 600 s old. A fix
        // older than the fetch gives a negative age, which never exceeds the expiry.
        long ageSeconds = (location.getDate().getTime() - fetchedAt.getDate().getTime()) / 1000;
        return LocationUtil.distance(fetchedAt, location) > config.boundaryRegionRadius
                || ageSeconds > config.geofenceExpiryInterval;
    }

    /** Fetches the store locations around the user (/location/loc), retrying while retries are left. */
    public void initiateLocationsFetch(Context context, UserLocation location) {
        LocationManagerState state = LocationManagerState.singleton(context);
        GetLocationsNetTask task = new GetLocationsNetTask(location);
        // The stores and the point they were fetched around are committed together; later refresh
        // checks measure from that point.
        task.setSuccessListener(() -> state.setStoreLocations(task.locations)
                .setLastSuccessfulLocationsRequestedAt(location).commit());
        task.setErrorListener(error -> {
            // Each failure uses one retry and stops once none are left. The count is not reset
            // here, so all fetches draw on the same retries.
            int retries = state.getLocationRefreshRetryCount();
            if (retries > 0) {
                state.setLocationRefreshRetryCount(retries - 1).commit();
                // Retries at once, with the same location and no delay.
                initiateLocationsFetch(context, location);
            }
        });
        ExecutorUtil.executeTask(task);
    }
}
