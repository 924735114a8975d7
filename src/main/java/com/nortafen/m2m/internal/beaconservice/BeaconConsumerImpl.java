/*
 * Gives the AltBeacon library the app's context and handles the raw BLE scan records the library
 * reports as non-beacon scans. Each record is parsed with a custom layout and compared with the
 * monitored and ranged regions whose ids start with "m2m-". For a match, a first sighting updates
 * service state, fires a region entry and arms a one-off timer that processes ranged beacons after
 * the configured session time. While ranging is active, every matching sighting also goes to the
 * range notifier. Beacons that match no such region are reported through the monitor notifier as
 * feral. Notifier calls are handed to `ExecutorUtil.executeTask`.
 */
package com.nortafen.m2m.internal.beaconservice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.beaconservice.data.BeaconStates;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BeaconConsumerImpl implements BeaconConsumer, NonBeaconLeScanCallback {
    private static final String TAG = "inmarket." + BeaconConsumerImpl.class.getSimpleName();

    /**
     * Holds the application context, which binding, unbinding and state lookups use; the notifiers
     * receive the context as passed in.
     */
    private Context context;
    private Runnable callback;
    private BeaconParser beaconParser;
    private MonitorNotifierImpl monitorNotifier;
    private RangeNotifierImpl rangeNotifier;
    private ServiceState serviceState;
    /**
     * Non-null while a session timer is pending; the null check below prevents a second timer from
     * being armed during that time.
     */
    private Handler rangingHandler;

    public BeaconConsumerImpl(Context context, ServiceState serviceState, Runnable callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.serviceState = serviceState;
        monitorNotifier = new MonitorNotifierImpl(context, serviceState);
        rangeNotifier = new RangeNotifierImpl(context, serviceState);
        beaconParser = new BeaconParser("m2m-ibeacon").setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
    }

    @Override
    public void onBeaconServiceConnect() {
        // Runs the callback supplied by the creator each time the library reports the service
        // connection.
        callback.run();
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        Log.w(TAG, "unbinding service connection");

        context.unbindService(connection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
        Log.w(TAG, "binding service connection");

        return context.bindService(intent, connection, mode);
    }

    @Override
    public void onNonBeaconLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        Beacon beacon = beaconParser.fromScanData(scanRecord, rssi, bluetoothDevice);
        // Records that do not fit the parser's layout give null and are ignored.
        if (beacon == null) {
            return;
        }
        Log.d(TAG, "beacon " + beacon);

        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        IBeacon beaconObj = new IBeacon(beacon);

        // anything of our beacons?
        List<Region> regions = BeaconService.getMonitoredRegionsCopy();
        List<Region> rangingRegions = new ArrayList<>(beaconManager.getRangedRegions());
        // A region that is in both lists appears twice here, so a matching beacon is handled once
        // per occurrence.
        regions.addAll(rangingRegions);
        boolean isFeralBeacon = true;

        // The first pass only decides ownership, so a beacon matching any "m2m-" region is never
        // treated as feral.
        for (Region region : regions) {
            if (region.getUniqueId().startsWith("m2m-")) {
                if (region.matchesBeacon(beacon)) {
                    isFeralBeacon = false;
                }
            }
        }

        if (isFeralBeacon == false) {
            // it's one of ours...
            for (Region region : regions) {
                if (region.getUniqueId().startsWith("m2m-")) {
                    if (region.matchesBeacon(beacon)) {
                        Log.d(TAG, "beacon " + beacon + " matches region " + region);

                        boolean firstSighting = true;

                        // a ranged naked-ranging region never counts as a first sighting
                        if (region.getUniqueId().equalsIgnoreCase("m2m-naked-ranging") && rangingRegions.contains(region)) {
                            firstSighting = false;
                        } else {
                            firstSighting = BeaconStates.singleton(context).ourBeaconSeen(beaconObj);
                        }

                        beaconObj.setRegion(region);
                        if (firstSighting) {
                            // The feral beacon cooldown is loaded before the sighting is recorded
                            // in service state.
                            serviceState.loadFeralBeaconCooldown(context);

                            if (serviceState.isNakedRanging()) {
                                serviceState.beaconSeenDuringNakedRanging(beaconObj);
                            }
                            serviceState.beaconSeenDuringRanging(beaconObj);

                            ExecutorUtil.executeTask(() ->
                                    monitorNotifier.didEnterRegion(region)
                            );

                            // set up the range session
                            M2MSvcConfig svcConfig = M2MSvcConfig.instance(context);
                            // Example: a session time of 30 posts the task at current uptime plus
                            // 30,000 ms. First sightings within those 30 s do not extend it; the
                            // task clears the field first, so the next first sighting arms a new
                            // timer.
                            if (rangingHandler == null) {
                                final int time = svcConfig.getSessionTime();

                                rangingHandler = new Handler(Looper.getMainLooper());
                                rangingHandler.postAtTime(() -> {
                                        rangingHandler = null;
                                        BeaconService.processRangedBeacons();
                                    },SystemClock.uptimeMillis() + TimeUnit.SECONDS.toMillis(time));


                            }
                        }
                        // Checked whether or not this was a first sighting; each sighting is
                        // forwarded as a one-element list.
                        if (serviceState.isRanging(context)) {
                            List<Beacon> beacons = new ArrayList<>();
                            beacons.add(beacon);
                            ExecutorUtil.executeTask(() ->
                                    rangeNotifier.didRangeBeaconsInRegion(beacons, region)
                            );
                        }
                    }
                }
            }
        }

        // drop feral beacons that have expired
        BeaconStates.singleton(context).trimExpiredFeralBeacons();

        if (isFeralBeacon) {

            // A feral beacon is reported when `feralBeaconSeen` returns true. It is also reported,
            // regardless of that result, whenever the wild range count is above 1.
            if (BeaconStates.singleton(context).feralBeaconSeen(beaconObj)) {
                ExecutorUtil.executeTask(() ->
                        monitorNotifier.didSeeFeralBeacon(beacon)
                );
            } else if (State.singleton().getWildRangeNum() > 1) {
                ExecutorUtil.executeTask(() ->
                        monitorNotifier.didSeeFeralBeacon(beacon)
                );
            }
        }
    }
}
