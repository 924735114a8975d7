/*
 * Collects device context for analytics: carrier name, connection type (WIFI, 2G, 3G or 4G), GSM
 * cell ID, signal strength and a coarse location. The constructor reads the carrier, seeds
 * latitude and longitude from the last known fix, and subscribes to location and signal-strength
 * updates. Each update pushes a small key/value map to the supplied LocationEventListener.
 * getCompleteInformation refreshes connection type and cell ID on demand and returns a snapshot of
 * everything gathered so far. Cell ID and signal strength are static, so every instance and the
 * static phone-state listener share them.
 */
package com.akamai.android.analytics;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LocationDataManager {

    /**
     * Static, so it is written by the static MyPhoneStateListener and read by
     * getCompleteInformation of any instance; it stays 0 until a signal update arrives.
     */
    private static int currentSignalStrength;
    /**
     * Shared across instances like the signal strength; it is 0 until updateCellId or a
     * cell-location callback sets it, and it keeps its value on CDMA or unknown phone types.
     */
    private static int cellID;

    /**
     * Both start at 0.0 and are overwritten by the last known fix and by every location update, so
     * 0.0 can mean that no fix has arrived yet.
     */
    private double longitude;
    private double latitude;
    private String carrierName;
    /**
     * Null until updateConnectionType sets it; it keeps its previous value when permission is
     * missing or the network type is not one of the listed ones.
     */
    private String connectionType;
    private Context context;
    private LocationListener locationListener;
    private LocationManager managerInstance;
    private LocationEventListener locationEventListener;


    /**
     * Receives each change event together with a map holding only the changed values, keyed by
     * CSMAKEYS names.
     */
    interface LocationEventListener {
        void event(InternalCodes.LOCATION_MANAGER_EVENT event, Map<String, String> data);
    }

    
    /**
     * All setup happens here, so the caller gets location and signal events from construction on,
     * with no separate start call.
     */
    public LocationDataManager(Context context, LocationEventListener locationEventListener) {
        this.context = context;
        this.locationEventListener = locationEventListener;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Read only once; an empty name later makes getCompleteInformation leave out the operator,
        // cell and signal entries.
        carrierName = telephonyManager.getNetworkOperatorName();

        // Location tracking is set up only with fine-location permission; without it
        // managerInstance and locationListener stay null, and stopLocationService depends on both.
        if (Utils.hasPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {

                        // Keeps the fields current so getCompleteInformation reflects the latest
                        // fix even between events.
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();

                        Map<String, String> data = new HashMap<String, String>();


                        data.put(CSMAKEYS.longitude.toString(), String.valueOf(longitude));
                        data.put(CSMAKEYS.latitude.toString(), String.valueOf(latitude));


                        locationEventListener.event(InternalCodes.LOCATION_MANAGER_EVENT.LOCATION_CHANGED, data);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        Log.e(InternalCodes.debugTAG, "onProviderDisabled " + provider);
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        Log.d(InternalCodes.debugTAG, "onProviderEnabled " + provider);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        Log.d(InternalCodes.debugTAG, "onStatusChanged provider : " + provider + " Status : " + status);
                    }
                };

                managerInstance = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
                // Asks for coarse accuracy at medium power; getBestProvider with true considers
                // only enabled providers and returns null if none fits.
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

                String locationProvider = managerInstance.getBestProvider(criteria, true);

                if (locationProvider != null) {
                    // Seeds the coordinates so a snapshot taken before the first update already
                    // has a position when the device has one cached.
                    Location location = managerInstance.getLastKnownLocation(locationProvider);

                    if (location != null) {
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                    }

                    // Requests updates no more often than every 60 s (60 * 1000 ms) and after at
                    // least 1000 m of movement.
                    managerInstance.requestLocationUpdates(locationProvider, 60 * 1000, 1000, locationListener);

                } else {
                    Log.e(InternalCodes.debugTAG, "Location services is not enabled.");
                }

            } catch (Exception e) {
                // Any failure here leaves location unset but lets the constructor go on to
                // register the signal listener.
                Log.e(InternalCodes.debugTAG, "Exception occured");
            }

        }

        // Signal-strength callbacks exist from API 7 on, which matches the TargetApi on
        // MyPhoneStateListener.
        if (Build.VERSION.SDK_INT >= 7) {
            try {
                // Only signal strengths are subscribed, so this registration does not drive
                // onCellLocationChanged; the cell ID comes from updateCellId.
                telephonyManager.listen(new MyPhoneStateListener(this.locationEventListener), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } catch (Exception e) {
                Log.e(InternalCodes.debugTAG, "exception", e);
            }
        }

    }

    /**
     * Removes the listener registered in the constructor. Nulling it afterwards drops the
     * reference to the callback.
     */
    public void stopLocationService() {
        managerInstance.removeUpdates(locationListener);
        locationListener = null;
    }

    /**
     * Refreshes the two values that are polled rather than pushed by callbacks.
     */
    public void updateAllData() {
        updateConnectionType();
        updateCellId();
    }

    /**
     * Builds a fresh map on each call. With a carrier name set, the snapshot has six entries. With
     * a null or empty name it has three: connection, longitude and latitude. The connection value
     * can be null if the type was never determined.
     */
    public Map<String, String> getCompleteInformation() {
        this.updateAllData();
        Map<String, String> data = new HashMap<>();

        if (carrierName != null && !carrierName.isEmpty()) {
            data.put(CSMAKEYS.mobileoperator.toString(), carrierName);
            data.put(CSMAKEYS.cellid.toString(), Integer.toString(cellID));
            data.put(CSMAKEYS.signalstrength.toString(), Integer.toString(currentSignalStrength));
        }

        data.put(CSMAKEYS.connection.toString(), connectionType);

        data.put(CSMAKEYS.longitude.toString(), String.valueOf(longitude));
        data.put(CSMAKEYS.latitude.toString(), String.valueOf(latitude));

        return data;

    }

    /**
     * Maps the active network to a label. No active network gives the No Connection text and WIFI
     * gives WIFI. MOBILE is split by radio type, so NETWORK_TYPE_HSPA, for example, gives 3G.
     * Other type names and unlisted radio types keep the previous value.
     */
    private void updateConnectionType() {
        if (Utils.hasPermission(this.context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            TelephonyManager tm = (TelephonyManager)
                    this.context.getSystemService(Context.TELEPHONY_SERVICE);

            ConnectivityManager connManager = (ConnectivityManager)
                    this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            if (networkInfo == null) {
                connectionType = "No Connection\n";
            } else if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                connectionType = "WIFI";
            } else if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                switch (tm.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        connectionType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        connectionType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        connectionType = "4G";
                        break;
                    default:
                        Log.d(InternalCodes.debugTAG, "Could not detect the connection type");
                }
            }
        }
    }

    /**
     * Only GSM phones yield a cell ID; CDMA and other phone types fall through and keep the
     * previous value.
     */
    private void updateCellId() {
        if (Utils.hasPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

            int phoneType = telephonyManager.getPhoneType();

            switch (phoneType) {

                case (TelephonyManager.PHONE_TYPE_CDMA):
                    break;

                case (TelephonyManager.PHONE_TYPE_GSM):
                    GsmCellLocation loc = (GsmCellLocation) telephonyManager.getCellLocation();
                    if (loc != null) {
                        cellID = loc.getCid();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A static nested class, so it holds no reference to the outer instance and writes only the
     * shared static fields plus its own listener.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    private static class MyPhoneStateListener extends PhoneStateListener {

        private LocationEventListener locationEventListener;

        public MyPhoneStateListener(LocationEventListener locationEventListener) {
            this.locationEventListener = locationEventListener;
        }

        /* Get the Signal strength from the provider, each time there is an update */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // The value is stored before the event is sent, so a later snapshot matches what was
            // reported.
            currentSignalStrength = signalStrength.getGsmSignalStrength();

            Map<String, String> data = new HashMap<String, String>();
            data.put(CSMAKEYS.signalstrength.toString(), Integer.toString(currentSignalStrength));

            locationEventListener.event(InternalCodes.LOCATION_MANAGER_EVENT.SIGNAL_STRENGTHS_CHANGED, data);
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            // Casts the update to GsmCellLocation and stores its cid in the shared static field
            // before notifying the listener.
            GsmCellLocation loc = (GsmCellLocation) location;
            cellID = loc.getCid();

            Map<String, String> data = new HashMap<String, String>();
            data.put(CSMAKEYS.cellid.toString(), Integer.toString(cellID));

            locationEventListener.event(InternalCodes.LOCATION_MANAGER_EVENT.CELL_ID_CHANGED, data);
        }

    }

}
