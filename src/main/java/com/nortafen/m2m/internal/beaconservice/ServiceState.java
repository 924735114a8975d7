/*
 * Holds in-memory beacon bookkeeping for the beacon service: the sleep interval that sync pings
 * report, a naked-ranging flag, and maps of sighted beacons keyed by keyFor. Both sighting methods
 * add a timestamped copy on first sight and raise its count on later sightings. Regular ranging
 * first drops beacons still in cooldown and clears cooldowns that have ended. Getters return the
 * live collections, which these methods lock on directly. Only the feral cooldown map is saved to
 * and loaded from a cache file.
 */
package com.nortafen.m2m.internal.beaconservice;

import android.content.Context;

import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.IoUtil;
import org.altbeacon.beacon.BeaconManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceState
{
    private static final String TAG = "inmarket." + ServiceState.class.getSimpleName();

    private Map<String,IBeacon> feralBeacons = new HashMap<String,IBeacon>();

    private boolean isRanging = false;

    private boolean isNakedRanging = false;

    /**
     * Beacons in range seen during naked ranging.
     */
    private List<IBeacon> nakedRanges = new ArrayList<IBeacon>();

    /**
     * Beacons seen during naked ranging, by the key from keyFor.
     */
    private Map<String, IBeacon> nakedRangedBeacons = new HashMap<String, IBeacon>();

    /**
     * For beacons in cooldown, the key from keyFor and the time the cooldown ends.
     */
    private Map<String, Date> iBeaconCooldown = new HashMap<String, Date>();

    /**
     * Saved and restored through a cache file; it is also the lock object for both of those
     * methods.
     */
    private Map<String, Long> feralBeaconCooldown = new HashMap<String, Long>();

    /**
     * Beacons seen during ranging and their counts, by the key from keyFor.
     */
    private final Map<String, IBeacon> iBeaconRanged = new HashMap<String, IBeacon>();

    /**
     * Starts at 30 until set; ScanSyncReceiver reports it in pings through
     * AppInfo.populateWithMyInfo.
     */
    private int currentSleepInterval = 30;


    public Map<String, Date> getIBeaconCooldown() {
        return iBeaconCooldown;
    }

    public Map<String, IBeacon> getIBeaconRanged() {
        return iBeaconRanged;
    }

    /**
     * Derived from the library's ranged regions rather than the isRanging field, so it is true
     * whenever any region is being ranged.
     */
    public boolean isRanging(Context context) {
        return BeaconManager.getInstanceForApplication(context).getRangedRegions().size() > 0;
    }

    public Boolean isNakedRanging() {
        return isNakedRanging;
    }

    public void setNakedRanging(Boolean b) {
        isNakedRanging = b;
    }

    public Map<String, IBeacon> getNakedRangedBeacons() {
        return nakedRangedBeacons;
    }

    public List<IBeacon> getNakedRanges() {
        return nakedRanges;
    }

    public Map<String, IBeacon> getFeralBeacons()
    {
        return feralBeacons;
    }

    public Map<String, Long> getFeralBeaconCooldown()
    {
        return feralBeaconCooldown;
    }

    public void loadFeralBeaconCooldown(Context ctx)
    {
        synchronized (feralBeaconCooldown)
        {
            // Cleared before loading, so when deserialization gives null the map ends up empty
            // rather than stale.
            feralBeaconCooldown.clear();

            File file = new File(ctx.getApplicationContext().getCacheDir(), "feralBeaconCoolDown");
            Map<String, Long> fbcd = (Map<String, Long>) IoUtil.deserializeObject(file);

            if (fbcd != null)
                feralBeaconCooldown.putAll(fbcd);
        }
    }

    public void saveFeralBeaconCooldown(Context ctx)
    {
        synchronized (feralBeaconCooldown)
        {
            File file = new File(ctx.getCacheDir(), "feralBeaconCoolDown");
            // The cast relies on the HashMap assigned at construction being Serializable; writing
            // happens under the same lock that loading uses.
            IoUtil.serializeObject(file, (Serializable) feralBeaconCooldown);
        }
    }

    public int getCurrentSleepInterval() {
        return currentSleepInterval;
    }

    public void setCurrentSleepInterval(int currentSleepInterval) {
        this.currentSleepInterval = currentSleepInterval;
    }

    /**
     * Unlike beaconSeenDuringRanging, no cooldown is consulted, so every sighting is counted.
     */
    public void beaconSeenDuringNakedRanging(IBeacon iBeacon) {
        String keyFor = iBeacon.keyFor();
        synchronized (getNakedRangedBeacons()) {
            if (!getNakedRangedBeacons().containsKey(keyFor)) { // Not in the map yet
                Log.BT.v("inmarket.RANGING", "beacon " + keyFor + " will be sent to the /i-beacon/notify endpoint.");
                IBeacon savedBeacon = new IBeacon(iBeacon);
                // The timestamp is in epoch seconds and records the first sighting only; later
                // sightings change just the count.
                savedBeacon.setTimestamp(new Date().getTime() / 1000);
                getNakedRangedBeacons().put(keyFor, savedBeacon);
            } else { // Already in map, update count
                IBeacon currentBeacon = getNakedRangedBeacons().get(keyFor);
                currentBeacon.setCount(currentBeacon.getCount() + 1);
                getNakedRangedBeacons().put(keyFor, currentBeacon);
                Log.BT.v("inmarket.RANGING", "beacon " + keyFor + " already to be sent to the /i-beacon/notify endpoint.");
            }
        }

    }

    public void beaconSeenDuringRanging(IBeacon iBeacon) {
        String keyFor = iBeacon.keyFor();
        // Takes the ranged-map lock, then the cooldown lock; other code that takes both should use
        // the same order.
        synchronized (getIBeaconRanged()) {
            synchronized (getIBeaconCooldown()) {
                if (getIBeaconCooldown().containsKey(keyFor)) { // In cooldown, check whether it has ended
                    Date releaseDate = getIBeaconCooldown().get(keyFor);
                    Date now = new Date();
                    // A sighting exactly at the release time still counts as cooling; only a later
                    // time releases the beacon and removes its entry, so later sightings skip this
                    // check.
                    if (!now.after(releaseDate)) {
                        Log.BT.d("inmarket.RANGING", "IBeacon " + keyFor + " has NOT cooled down yet, still " + (releaseDate.getTime() - now.getTime()) + " milliseconds to go.");
                        return; // Still cooling down
                    } else {
                        Log.BT.d("inmarket.RANGING", "IBeacon " + keyFor + " has been cool for " + (now.getTime() - releaseDate.getTime()) + " milliseconds now.");
                        getIBeaconCooldown().remove(keyFor);
                    }
                }
            }
            // Counting happens after the cooldown lock is released but still under the ranged-map
            // lock.
            if (!getIBeaconRanged().containsKey(keyFor)) { // Not in the map yet
                Log.BT.v("inmarket.RANGING", "beacon " + keyFor + " will be sent to the /i-beacon/notify endpoint.");
                IBeacon savedBeacon = new IBeacon(iBeacon);
                savedBeacon.setTimestamp(new Date().getTime() / 1000);
                getIBeaconRanged().put(keyFor, savedBeacon);
            } else { // Already in map, update count
                IBeacon currentBeacon = getIBeaconRanged().get(keyFor);
                currentBeacon.setCount(currentBeacon.getCount() + 1);
                getIBeaconRanged().put(keyFor, currentBeacon);
                Log.BT.v("inmarket.RANGING", "beacon " + keyFor + " already to be sent to the /i-beacon/notify endpoint.");
            }
        }
    }
}
