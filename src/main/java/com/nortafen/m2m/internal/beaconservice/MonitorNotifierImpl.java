/*
 * Receives the beacon library's region monitoring callbacks and reports them to the service as
 * device log entries. It acts only on regions whose unique id starts with "m2m-". A region exit
 * also sends an exit notification carrying the region's beacon identifiers, once a location update
 * arrives. didSeeFeralBeacon() counts sightings of each beacon in the shared serviceState map,
 * keyed by IBeacon.keyFor().
 */
package com.nortafen.m2m.internal.beaconservice;

import android.content.Context;
import android.location.Location;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.IBeaconNotifyExitNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

import java.util.Date;

public class MonitorNotifierImpl implements MonitorNotifier {
    private static final String TAG = "inmarket." + MonitorNotifierImpl.class.getSimpleName();

    private Context context;
    private ServiceState serviceState;

    /**
     * Keeps the application context and the caller's ServiceState, whose feral-beacon map this
     * class updates.
     */
    public MonitorNotifierImpl(Context context, ServiceState serviceState) {
        this.context = context.getApplicationContext();
        this.serviceState = serviceState;
    }

    @Override
    public void didEnterRegion(Region r) {

        Log.BT.v("inmarket.MONITORING", "MonitorNotifier::didEnterRegion("   + r + ")"
                );

        BeaconManager.getInstanceForApplication(context);


        // Regions with no first identifier are dropped before the prefix check; entry and exit
        // both apply these two filters.
        if (r.getId1() == null)
            return;
        if (r.getUniqueId() == null || !r.getUniqueId().startsWith("m2m-"))
            return; // region didn't come from us

        // Stays empty unless ranging is already running or the check throws. The finally block
        // sends the entry log in every case that passes the filters, with this message as its
        // prefix.
        String message = "";
        try {
            if (serviceState.isRanging(context)) {
                Log.BT.d("inmarket.RANGING","MonitorNotifier:: Already ranging operation for " + r);
                message = "Already ranging, so will not start another.  Entered region ";
            }
        }
        catch (Throwable e){
            message = "An exception occurred: " + e.getMessage() + ".  On entering region ";
            Log.e(TAG, message + r, e);
        }
        finally {
            M2MServiceUtil.sendDeviceLogEntry(State.singleton().getContext(), "region-entry", message + r.toString());
        }


    }

    @Override
    public void didExitRegion(Region r) {

        Log.BT.v("inmarket.MONITORING","MonitorNotifier::didExitRegion("+r+")");
        if (r.getId1() == null)
            return;
        if (r.getUniqueId() == null || !r.getUniqueId().startsWith("m2m-"))
            return; // region didn't come from us

        // send region exit event to svc
        M2MServiceUtil.sendDeviceLogEntry(State.singleton().getContext().getApplicationContext(), "region-exit", "Exited region " + r.toString());
        initiateNotifyExit(r);
    }

    @Override
    public void didDetermineStateForRegion(int state, Region r) {
        if (r.getUniqueId() == null || !r.getUniqueId().startsWith("m2m-"))
            return; // region didn't come from us
        // State 0 is reported as outside and any other value as inside.
        M2MServiceUtil.sendDeviceLogEntry(State.singleton().getContext().getApplicationContext(), "region-exit", "Did determine a " + (state == 0 ? "outside" : "inside") + " state for region " + r.toString());
        Log.BT.v("inmarket.MONITORING","MonitorNotifier::didDetermineStateForRegion("+state+","+r+")");


    }


    public void didSeeFeralBeacon(Beacon beacon) {
        M2MServiceUtil.sendDeviceLogEntry(context, "feral-beacons-seen", "Did see a feral beacon" + beacon.toString());
        // The lock keeps concurrent sightings of one key from being lost: the first sighting
        // stores the beacon, and each later one raises the stored count by one.
        synchronized (serviceState.getFeralBeacons()) {

            IBeacon feralBeacon = new IBeacon(beacon);
            String key = feralBeacon.keyFor();
            if (serviceState.getFeralBeacons().containsKey(key)) {
                IBeacon existingBeacon = serviceState.getFeralBeacons().get(key);
                existingBeacon.setCount(existingBeacon.getCount() + 1);
                serviceState.getFeralBeacons().put(key, existingBeacon);
                Log.BT.d("inmarket.FERALBEACON", "MonitorNotifier::didSeeFeralBeacon() - " + key +"already exists, seen before " + existingBeacon.getCount());
            }
            else {
                Log.BT.d("inmarket.FERALBEACON", "MonitorNotifier::didSeeFeralBeacon() - adding " + key + "to feral beacon list");
                serviceState.getFeralBeacons().put(key, feralBeacon);
            }

        }
    }

    private void initiateNotifyExit(Region r) {
        final Context ctx = context;
        final M2MSvcConfig config = M2MSvcConfig.instance(ctx);
        final IBeacon iBeacon = new IBeacon();
        iBeacon.setProximityUuid(r.getId1().toString());
        // Seconds since the epoch, from milliseconds divided by 1000; for example, 1234567 ms
        // gives 1234 s.
        iBeacon.setTimestamp(new Date().getTime() / 1000);
        // Major and minor are set only when both are present, so a UUID-only region such as a
        // world region reports the UUID alone.
        if (r.getId2() != null && r.getId3() != null) {
            // specific iBeacon region
            iBeacon.setMajor(r.getId2().toInt());
            iBeacon.setMinor(r.getId3().toInt());
        }

        final IBeaconNotifyExitNetTask task = new IBeaconNotifyExitNetTask();

        task.beacon = iBeacon;
        int refreshLocationTimeout = config.getRefreshLocationTimeout();
        // The task is executed only from the location callback, after its location has been set.
        LocationManager.singleton(ctx).getLocationUpdate(ctx, refreshLocationTimeout, new LocationManager.LocationCallback() {
            @Override
            public void onLocation(Location location) {
                task.location = location;

                ExecutorUtil.executeTask(task);
            }
        });

    }

}
