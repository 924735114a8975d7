package com.nortafen.m2m.internal.beaconservice;

import android.content.Context;

import com.nortafen.m2m.internal.data.IBeacon;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.Collection;

/**
 * Counts the sightings of our beacons while a range is under way (BeaconConsumerImpl hands them
 * on): during a naked range (the interstitial's "range") into the naked ranged beacons that go to
 * the page, otherwise into the ranged beacons of the next /i-beacon/notify.
 */
public class RangeNotifierImpl implements RangeNotifier {
    private final ServiceState serviceState;

    /**
     * The context is not kept.
     */
    public RangeNotifierImpl(Context context, ServiceState serviceState) {
        this.serviceState = serviceState;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // An empty batch does nothing. Each beacon is wrapped and tagged with the region it was
        // ranged in.
        for (Beacon beacon : beacons) {
            IBeacon iBeacon = new IBeacon(beacon);
            iBeacon.setRegion(region);
            // Checked for each beacon, so a mode change during a batch splits the batch between
            // the two counts.
            if (serviceState.isNakedRanging()) {
                serviceState.beaconSeenDuringNakedRanging(iBeacon);
            } else {
                serviceState.beaconSeenDuringRanging(iBeacon);
            }
        }
    }
}
