/*
 * Computes great-circle distances between coordinates, converts between feet and meters, maps
 * geofence status codes to localized messages, orders store locations by distance from a user, and
 * supplies a connected Google API client. The three distance routines taking UserLocation or
 * StoreLocation use the haversine formula with a 3958.75-mile radius. The raw-coordinate overload
 * uses the spherical law of cosines, so results for the same pair differ slightly. getApiClient
 * either hands back an already connected client at once, or starts a connection and reports the
 * outcome later through GAPIClientListener.
 */
package com.nortafen.m2m.internal.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationServices;
import com.nortafen.m2m.R;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Distance, unit conversion and Google API client helpers for locations */
public final class LocationUtil
{
    /**
     * Log tag for the connection messages written by getApiClient.
     */
    private static final String TAG = "inmarket." + LocationUtil.class.getSimpleName();

    private LocationUtil(){}

    //This function converts decimal degrees to radians
    private static double deg2rad(double deg)
    {
        return  (deg * Math.PI / 180.0);
    }

    //This function converts radians to decimal degrees
    private static double rad2deg(double rad)
    {
        return (rad * 180.0 / Math.PI);
    }

    /* Convert feet to meters by multiplying  feet count with 0.3048 */
    public static double convertFeetToMeters(double feet) {
        // Example: 100 feet gives 30.48 meters, and convertMetersToFeet turns 30.48 back into 100
        // apart from rounding.
        double meters = feet*0.3048;
        return meters;
    }

    /* Convert meters to feet by dividing  meter count by 0.3048 */
    public static double convertMetersToFeet(double meters) {
        double feet = meters/0.3048;
        return feet;
    }

    /**
     * Calculates the distance in meters between two geo coordinates.
     */
    public static double distance(double latitude,
                                  double longitude,
                                  double endLatitude, double endLongtitude)
    {
            double lat1 = latitude;
            double lon1 = longitude;
            double lat2 = endLatitude;
            double lon2 = endLongtitude;
            // Spherical law of cosines. The cosine of the central angle is clamped to [-1, 1]
            // because rounding can push it just past 1 for identical or very close points, and
            // Math.acos would then return NaN.
            double dist = Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(deg2rad(lat1))*Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))*Math.cos(deg2rad(lat2))*Math.cos(deg2rad(lon1-lon2)))));
            dist = rad2deg(dist);
            // Degrees of arc times 60 give minutes of arc, one nautical mile each, and 1.1515
            // turns nautical miles into statute miles; a 1-degree separation gives about 69.09
            // miles, 111.19 km and then about 111,195 meters.
            dist = (dist * 60 * 1.1515);
            dist = dist * 1.609344; //convert miles to kilometers
            dist = dist * 1000; //convert kilometers to meters
            return (dist);

    }

    /**
     * Calculates the distance in meters between two geo coordinates.
     */
    public static double distance(UserLocation l1, UserLocation l2) {
        double lat1 = l1.getLatitude(), lat2 = l2.getLatitude();
        // Haversine: dLat and dLon are the coordinate differences in radians, a is the squared
        // half-chord between the points and c is the central angle in radians.
        double dLat = Math.toRadians(l2.getLatitude() - l1.getLatitude());
        double dLon = Math.toRadians(l2.getLongitude() - l1
                .getLongitude());

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2)
                * Math.sin(dLon / 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        double radius = 3958.75; // miles

        // Miles from the 3958.75-mile radius, then meters at 1609 per mile; for 1 degree of
        // latitude c is about 0.017453, giving about 69.09 miles and about 111,170 meters, a
        // little below the raw-coordinate overload.
        double dist = radius * c;
        dist = dist * 1609;
        return dist;
    }

    /**
     * Calculates the distance in meters between two geo coordinates.
     */
    public static double distanceToUserLocation(UserLocation l1, StoreLocation l2) {
       // Same haversine computation as distance(UserLocation, UserLocation), with the store as the
       // second point; sortRelativeTo calls it twice per comparison.
       double lat1 = l1.getLatitude(), lat2 = l2.getLatitude();
       double dLat = Math.toRadians(l2.getLatitude() - l1.getLatitude());
       double dLon = Math.toRadians(l2.getLongitude() - l1
                .getLongitude());

       double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
               + Math.cos(Math.toRadians(lat1))
               * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2)
               * Math.sin(dLon / 2);

       double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));


       double radius = 3958.75  ; // miles

       double dist = radius * c;
       dist = dist * 1609;
       return dist;
   }

    /**
     * Calculates the distance in meters between two geo coordinates.
     */
    public static double userDistance(UserLocation l1, UserLocation l2) {
        // Body matches distance(UserLocation, UserLocation) step for step, so both return the same
        // value for the same pair.
        double lat1 = l1.getLatitude(), lat2 = l2.getLatitude();
        double dLat = Math.toRadians(l2.getLatitude() - l1.getLatitude());
        double dLon = Math.toRadians(l2.getLongitude() - l1
                .getLongitude());

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2)
                * Math.sin(dLon / 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));


        double radius = 3958.75  ; // miles

        double dist = radius * c;
        dist = dist * 1609;
        return dist;
    }
    /**
     * Returns a human-readable representation of the GeofenceStatusCode
     */
    public static String getErrorString(Context context, int errorCode) {
        Resources mResources = context.getResources();
        // Only the three listed GeofenceStatusCodes get their own string resource; any other code
        // maps to the unknown-geofence-error text.
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.geofence_too_many_pending_intents);
            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }

    /** Sort a list of StoreLocations in-place by their distance from the pivot user location */
    public static void sortRelativeTo(List<StoreLocation> locations, final UserLocation pivot) {
        Collections.sort(locations, (lhs, rhs) -> {
           // The difference in meters is truncated to int, so stores whose distances differ by
           // less than one meter compare as equal; 120.7 m and 120.2 m give 0, and
           // Collections.sort, being stable, keeps their input order.
           return (int) (distanceToUserLocation(pivot, lhs) - distanceToUserLocation(pivot, rhs));
        });
    }

    /**
     * Receives either a connected client with a null result, or a null client with the failing
     * ConnectionResult.
     */
    public interface GAPIClientListener {
        void onClient(GoogleApiClient client, ConnectionResult result);
    }

    /** Ensure a GoogleApiClient is ready for use, establishing a connection if necessary */
    public static GoogleApiClient getApiClient(Context context, GoogleApiClient existingClient, final GAPIClientListener listener) {
        final GoogleApiClient apiClient;

        // A new client with only the LocationServices API is built when none is passed; an
        // existing client is reused with whatever APIs it already has.
        if (existingClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .build();
        } else {
            apiClient = existingClient;
        }

        // When not yet connected, the client is returned before the connection finishes, so
        // callers must wait for the listener before using it.
        if(!apiClient.isConnected()) {
            final GoogleApiClient client = apiClient;
            // The holders let each callback unregister both listeners, itself included, because
            // neither listener exists when the other is created and a lambda cannot refer to
            // itself.
            final AtomicReference<GoogleApiClient.ConnectionCallbacks> successListenerRef = new AtomicReference<>();
            final AtomicReference<GoogleApiClient.OnConnectionFailedListener> failedListenerRef = new AtomicReference<>();

            GoogleApiClient.ConnectionCallbacks successListener = new GoogleApiClient.ConnectionCallbacks() {
                @Override public void onConnected(Bundle bundle) {
                    Log.GEO.v(TAG, "GAPI Client Connected");
                    client.unregisterConnectionCallbacks(successListenerRef.get());
                    client.unregisterConnectionFailedListener(failedListenerRef.get());
                    listener.onClient(client, null);
                }

                // On suspension both listeners are removed but the caller's listener is not
                // called, so it gets no result from this request.
                @Override public void onConnectionSuspended(int i) {
                    Log.GEO.v(TAG, "GAPI Connection Suspended");
                    client.unregisterConnectionCallbacks(successListenerRef.get());
                    client.unregisterConnectionFailedListener(failedListenerRef.get());
                }
            };

            GoogleApiClient.OnConnectionFailedListener failedListener = (ConnectionResult connectionResult) -> {
                Log.GEO.e(TAG, "GAPI Connection Failure: " + connectionResult);
                client.unregisterConnectionCallbacks(successListenerRef.get());
                client.unregisterConnectionFailedListener(failedListenerRef.get());
                listener.onClient(null, connectionResult);
            };

            // Both holders are filled before registering and connecting, so a callback that fires
            // at once finds non-null references to unregister.
            successListenerRef.set(successListener);
            failedListenerRef.set(failedListener);

            apiClient.registerConnectionCallbacks(successListener);
            apiClient.registerConnectionFailedListener(failedListener);

            apiClient.connect();
        } else {
            // Already connected: the listener runs synchronously on the calling thread before the
            // method returns.
            listener.onClient(apiClient, null);
        }

        return apiClient;
    }
}
