/*
 * Wraps the AltBeacon BeaconManager in a lazily created singleton whose static, class-locked
 * methods start, stop and drive beacon scanning. start() configures the manager and a
 * BeaconConsumerImpl once, then binds it. The consumer's bind callback runs startMonitoring(), or
 * start() runs it directly when the consumer is already bound. startMonitoring() schedules the
 * periodic-task receiver and brings the monitored world regions in line with the configured
 * proximity UUIDs. Every timed ranging window goes through range(), which swaps in fast scan
 * settings and restores the saved ones when the last open window closes. The static serviceState
 * is shared with the consumer and holds the beacons that processRangedBeacons() and
 * doNakedRanging() pass on once a location arrives.
 */
package com.nortafen.m2m.internal.beaconservice;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.IBeaconNotifyNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.webview.M2MWebViewActivity;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.service.MonitoringStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BeaconService {
    public static final boolean BACKGROUND_MODE = false;
    /**
     * Shortest ranging window in seconds, and the scan-session length used while any window is
     * open; shorter requests are raised to it.
     */
    public static final int RANGING_SCAN_SEC = 6;
    /**
     * Sleep between scan sessions while ranging; zero makes the sessions run back to back.
     */
    public static final int RANGING_SLEEP_SEC = 0;

    /**
     * Unique id of the region that doNakedRanging() ranges; all its identifiers are null, so it
     * matches any beacon.
     */
    public static final String NAKED_RANGING_NAME = "m2m-naked-ranging";
    /**
     * Unique-id prefix of the monitored regions that updateWorldRegions() owns; regions without it
     * are left alone there.
     */
    private static final String WORLD_REGION_PREFIX = "m2m-world-region-";


    private static final String TAG = "inmarket." + BeaconService.class.getSimpleName();
    private static BeaconService instance;

    private BeaconConsumerImpl beaconConsumer;
    /**
     * The same object is handed to BeaconConsumerImpl in setupService(); being static, it is not
     * replaced by stop() or by a later setup.
     */
    static ServiceState serviceState = new ServiceState();

    /**
     * Application context stored by setContext(); nearly every method below reads it, so it must
     * be set first, as start() does.
     */
    private Context context;

    /**
     * Number of open ranging windows, and the scan settings saved when the first one opened.
     * Guarded by the BeaconService class lock.
     */
    private int activeRangeCount;
    private long savedSleepTime;
    private long savedSessionTime;

    /**
     * Lazily creates the one instance; every static entry point reaches the instance state through
     * it.
     */
    private static synchronized BeaconService singleton() {
        if (instance == null)
            instance = new BeaconService();
        return instance;
    }

    private BeaconService() {
        // nothing to do
    }

    /**
     * True only when a consumer exists, a context is known and the library reports at least one
     * consumer bound.
     */
    public static synchronized boolean isStarted() {
        return singleton().beaconConsumer != null && singleton().context != null && BeaconManager.getInstanceForApplication(singleton().context).isAnyConsumerBound();
    }

    public static synchronized void setContext(Context context) {
        singleton().context = context.getApplicationContext();
    }

    /**
     * Ensures that BeaconService is started.
     * @param context The app context.
     */
    public static synchronized void start(Context context) {
        // Stored first because setupService() and startMonitoring() read the singleton's context.
        setContext(context);

        BeaconService svc = singleton();
        BeaconManager iBeaconManager = BeaconManager.getInstanceForApplication(context);
        // A null consumer means either the first start or a start after stopAndUnbind(), so the
        // manager is configured again and a new consumer is built.
        if (svc.beaconConsumer == null) {
            // setup
            Log.v(TAG, "start() - beaconConsumer is null, so setting up service");
            svc.setupService();
        }
        // When the consumer is already bound, startMonitoring() runs here directly, so a repeated
        // start() re-syncs the world regions and reschedules the periodic tasks.
        if (!iBeaconManager.isBound(svc.beaconConsumer)) {
            // bind and start monitoring
            Log.v(TAG, "start() - beaconConsumer is not bound, so binding");
            iBeaconManager.bind(svc.beaconConsumer);
        }
        else {
            Log.v(TAG, "start() - beaconConsumer is bound, so will start monitoring");
            svc.startMonitoring();
        }
    }

    /**
     * Stops monitoring/ranging and unbinds the beacon consumer.  Removes any scheduled receivers.
     */
    public static synchronized void stop() {
        Log.v(TAG,"stop() - stopping beacon service");
        stopAndUnbind();
        // Runs after the unbind, so no periodic work stays scheduled once scanning is off.
        BeaconPeriodicTasksBroadcastReceiver.cancel(singleton().context);
    }

    /**
     * Stops monitoring/ranging and unbinds the beacon consumer.
     */
    public static synchronized void stopAndUnbind() {
        BeaconService svc = singleton();
        BeaconManager iBeaconManager = BeaconManager.getInstanceForApplication(svc.context);

        // Stops every region the manager monitors or ranges, including ones not created here,
        // before unbinding.
        svc.stopMonitoringAndRanging();

        if (svc.beaconConsumer != null) {
            iBeaconManager.unbind(svc.beaconConsumer);
            // Clearing the consumer makes the next start() run setupService() again.
            svc.beaconConsumer = null;
        }
    }

    public static synchronized void resetSleepTime(Context context) {

        final State state = State.singleton();
        M2MSvcConfig config = M2MSvcConfig.instance(context);

        // The sleep interval goes back to the configured monitor value only in the foreground; in
        // the background nothing changes. Only the recorded state is updated here, not the
        // manager's scan periods.
        if(state.isForeground(context)){
            serviceState.setCurrentSleepInterval(config.getMonitorSleepInterval());
            state.setBeaconSleepState(State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP);
        }
    }

    public static synchronized void doSpecialRanging(final Context context, int delay, final int range) {
        final State state = State.singleton();
        // The counter is checked before it is raised, so counts 0 and 1 proceed and 2 or more
        // return at once; this method only ever raises it.
        if(state.getWildRangeNum() > 1){
            Log.v(TAG,"already doing a special range");
            return;
        }
        state.incrementRangeNum();

        final BeaconService svc = singleton();
        BeaconManager.getInstanceForApplication(svc.context);


        // create a special region
        final Region specialRegion = new Region("special-region-m2m", Identifier.fromUuid(UUID.randomUUID()), null, null);
        // The start time is taken before the delay, so the recorded span covers the delay plus the
        // window. Example: delay 5 and range 3 gives about 5 + 6 = 11 seconds, because range()
        // raises 3 to its 6-second minimum.
        state.setRangeStartTime(new Date().getTime());
        new Handler(Looper.getMainLooper()).postAtTime(
                () -> {
                    // Ranging begins only after the delay. The feral-beacon report runs in
                    // range()'s completion, before the saved scan settings are restored.
                    svc.range(specialRegion, range, () -> {
                        state.setRangeEndTime(new Date().getTime());

                        BeaconPeriodicTasksBroadcastReceiver.reportFeralBeacons(svc.context, false);
                    });
                }
                , SystemClock.uptimeMillis() + TimeUnit.SECONDS.toMillis(delay)
        );
    }

    /**
     * Ranges all beacons for the configured session time, then waits for a location and hands the
     * collected beacons with it to the web view's ranging listener. Unlike rangeRegion(), it does
     * not check isStarted().
     */
    public static synchronized void doNakedRanging(Context context) {
        BeaconService svc = singleton();
        BeaconManager.getInstanceForApplication(svc.context);
        M2MSvcConfig config = M2MSvcConfig.instance(svc.context);
        final int refreshLocationTimeout = config.getRefreshLocationTimeout();

        int sessionTimeSec = config.getSessionTime();

        final Region nakedRegion = new Region(NAKED_RANGING_NAME, null, null, null);

        // The flag stays true for the whole window; it is cleared when the window closes and again
        // after the listener call.
        serviceState.setNakedRanging(true);
        svc.range(nakedRegion, sessionTimeSec, () -> {
            serviceState.setNakedRanging(false);

            LocationManager.singleton(context).getLocationUpdate(svc.context, refreshLocationTimeout, (location) -> {
                // Locking the list keeps the clear, refill and copy from interleaving with other
                // code that locks it. The listener gets its own copy, so later clears do not
                // change what it holds.
                synchronized (serviceState.getNakedRanges()) {

                    serviceState.getNakedRanges().clear(); //clear naked ranges so we don't get old results.
                    serviceState.getNakedRanges().addAll(serviceState.getNakedRangedBeacons().values());

                    M2MWebViewActivity.rangingListener.onRanged(location, new ArrayList<>(serviceState.getNakedRanges()));


                    // Emptied only after the listener has its copy, so the next naked window
                    // starts with no beacons.
                    serviceState.getNakedRangedBeacons().clear();
                    serviceState.setNakedRanging(false);
                }

            });


        });



    }

    /**
     * Public entry for a timed ranging window. When the service is not started it only logs a
     * warning, and onComplete never runs.
     */
    public static synchronized void rangeRegion(Region r, int sec,
                                                Runnable onComplete){
        if(!BeaconService.isStarted()) {
            Log.w(TAG, "BeaconService is not started.  Will not rangeRegion()");
            return;
        }
        BeaconService svc = BeaconService.singleton();
        svc.range(r, sec, onComplete);

    }

    /**
     * Processes uploading of currently ranged beacons
     */
    static synchronized void processRangedBeacons() {
        // The map is copied and cleared under one lock, so beacons ranged while the location is
        // being fetched go into the next batch rather than this one.
        synchronized (serviceState.getIBeaconRanged()) {
            if (serviceState.getIBeaconRanged().size() > 0) {
                Log.BT.d(TAG, "onReceive() - Calling /i-beacon/notify with " + serviceState.getIBeaconRanged().size() + " iBeacons");
                M2MSvcConfig config = M2MSvcConfig.instance();
                IBeaconNotifyNetTask task = new IBeaconNotifyNetTask();
                task.ibeacons = new ArrayList<>(serviceState.getIBeaconRanged().values());
                serviceState.getIBeaconRanged().clear();

                int refreshLocationTimeout = config.getRefreshLocationTimeout();
                //this is all handled in the callback to the getLocationUpdate
                LocationManager.singleton(singleton().context).getLocationUpdate(singleton().context, refreshLocationTimeout, (l) -> {

                    task.location = l;
                    ExecutorUtil.executeTask(task);


                });

            }
            else {
                Log.BT.d(TAG, "onReceive() - No iBeacons ranged, so not calling /i-beacon/notify");
            }
        }
    }

    /**
     * Thread-safely returns a copy of the currently monitored regions.
     * Does this by synchronizing on the internal MonitoringStatus object used by the beacon library.
     * @return ArrayList of copies of the currently monitored regions.
     */
    static List<Region> getMonitoredRegionsCopy() {
        // This method is not class-locked, so both locked and unlocked paths can call it. Callers
        // get a copy, so they can stop monitoring regions while iterating without changing the
        // list they walk.
        BeaconManager iBeaconManager = BeaconManager.getInstanceForApplication(BeaconService.singleton().context);
        synchronized(MonitoringStatus.getInstanceForApplication(singleton().context)) {
            return new ArrayList<>(iBeaconManager.getMonitoredRegions());
        }
    }

    /**
     * Foreground and background periods get the same values, so the scan rhythm does not depend on
     * the library's background mode. Seconds become milliseconds; for example, 6 becomes 6000.
     */
    static synchronized void updateScanAndSleep(BeaconManager iBeaconManager, long scanSleepSec, long sessionTimeSec) {
        Log.d(TAG, "updateScanAndSleep() - new scan sleep: " + scanSleepSec + "s, and new scan session: " + sessionTimeSec + "s");
        iBeaconManager.setBackgroundScanPeriod(TimeUnit.SECONDS.toMillis(sessionTimeSec));              //Time to scan per scan session
        iBeaconManager.setBackgroundBetweenScanPeriod(TimeUnit.SECONDS.toMillis(scanSleepSec));         //Sleep time between scan sessions
        iBeaconManager.setForegroundScanPeriod(TimeUnit.SECONDS.toMillis(sessionTimeSec));              //Time to scan per scan session
        iBeaconManager.setForegroundBetweenScanPeriod(TimeUnit.SECONDS.toMillis(scanSleepSec));         //Sleep time between scan sessions
        iBeaconManager.applySettings();
    }

    /**
     * Opens one ranging window: scanning switches to back-to-back 6-second sessions and the region
     * is ranged. When the window ends, a main-thread callback runs onComplete and stops ranging
     * the region. Overlapping windows share the fast settings, and the values in force before the
     * first window opened are restored only when the last one closes.
     */
    void range(Region r, int sec,
                              Runnable onComplete) {
        try {
            BeaconManager iBeaconManager = BeaconManager.getInstanceForApplication(context);

            int actualRangingSec;
            actualRangingSec = sec;
            // Windows no longer than one scan session are raised to it: sec 3 becomes 6, while sec
            // 10 stays 10.
            if(actualRangingSec <= RANGING_SCAN_SEC){
                actualRangingSec = RANGING_SCAN_SEC;
            }

            // Read before the fast settings are applied; they become the values to restore only if
            // no window is already open.
            long oldSleepTime = TimeUnit.MILLISECONDS.toSeconds(iBeaconManager.getBackgroundBetweenScanPeriod());
            long oldSessionTime = TimeUnit.MILLISECONDS.toSeconds(iBeaconManager.getBackgroundScanPeriod());


            //we want no sleep and sessions of 6 seconds for instant ranging
            updateScanAndSleep(iBeaconManager, RANGING_SLEEP_SEC, RANGING_SCAN_SEC);
            iBeaconManager.setBackgroundMode(false);
            iBeaconManager.startRangingBeaconsInRegion(r);
            synchronized (BeaconService.class) {
                // Only the first window saves, because a nested window would read the 0/6 ranging
                // values. Example: monitoring runs at sleep 30, session 10. Window A saves 30/10
                // and the count becomes 1. Window B reads 0/6, saves nothing, and the count
                // becomes 2. When A closes the count is 1; when B closes it is 0 and 30/10 is
                // restored.
                if (activeRangeCount == 0) {
                    savedSleepTime = oldSleepTime;
                    savedSessionTime = oldSessionTime;
                }
                activeRangeCount++;
            }
            // The deadline is measured in uptime, which does not advance in deep sleep, so in
            // wall-clock time a window can last longer.
            new Handler(Looper.getMainLooper()).postAtTime(
                    () -> {
                        try {
                            // An exception from onComplete is only logged, so the finally block
                            // still lowers the count and stops ranging.
                            onComplete.run();
                        } catch (Exception ex) {
                            Log.e(TAG, "exception", ex);
                        }
                        finally{
                            try {
                                synchronized (BeaconService.class) {
                                    activeRangeCount--;
                                    // Only the last open window restores the saved settings.
                                    if (activeRangeCount == 0) {
                                        updateScanAndSleep(iBeaconManager, savedSleepTime, savedSessionTime);
                                    }
                                }
                                iBeaconManager.setBackgroundMode(false);
                                iBeaconManager.stopRangingBeaconsInRegion(r);

                            }
                            catch (RemoteException ex) {
                                Log.e(TAG, "remote exception", ex);
                            }
                        }
                    }
                    , SystemClock.uptimeMillis() + TimeUnit.SECONDS.toMillis(actualRangingSec)
            );
        }
        catch (RemoteException ex) {
            // A RemoteException from starting the ranging lands here before any completion is
            // posted, so onComplete does not run.
            Log.e(TAG, "remote exception", ex);
        }
    }

    /**
     * Called by start() only when no consumer exists; it configures the manager and builds the
     * consumer that will trigger monitoring once bound.
     */
    private void setupService() {
        final BeaconManager iBeaconManager = BeaconManager.getInstanceForApplication(context);

        //make sure android is not in background mode regardless
        iBeaconManager.setBackgroundMode(false);
        //AltBeacon specific settings
        iBeaconManager.setEnableScheduledScanJobs(M2MSvcConfig.instance(context).isScheduledScanJobsEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        // Scheduled scan jobs, set just above, are on only when the config allows them and the
        // device runs API 26 or later. Android L scanning is switched straight from config.
        BeaconManager.setAndroidLScanningDisabled(M2MSvcConfig.instance(context).isAndroidLScanningDisabled());

        // AltBeacon equivalent of bluetooth snoop
        if (Log.BT.isEnabled()) {
            LogManager.setLogger(Loggers.verboseLogger());
        }

        final M2MSvcConfig config = M2MSvcConfig.instance();

        // set up a dummy iBeaconRange notifier
        iBeaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> iBeacons, Region region) {

            }
        });

        // set up a dummy iBeaconMonitor notifier
        iBeaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {

            }

            @Override
            public void didExitRegion(Region region) {

            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {

            }
        });

        // Monitoring starts with the configured monitor session and sleep; range() later saves and
        // restores whatever values are in force.
        long sessionTimeSec = config.getMonitorSessionTime();
        updateScanAndSleep(iBeaconManager, config.getMonitorSleepInterval(), sessionTimeSec);

        // set up our BeaconConsumer
        // the BeaconConsumerImpl will call startMonitoring when it is bound.
        beaconConsumer = new BeaconConsumerImpl(context, serviceState,
                () -> {
                    startMonitoring();
                });

        // The same consumer also receives scan results that the library does not recognise as
        // beacons.
        iBeaconManager.setNonBeaconLeScanCallback(beaconConsumer);

    }

    /**
     * Schedules the periodic-task receiver with a zero delay, then syncs the world regions. A
     * RemoteException during the sync is logged and ends the region work, but the schedule stays.
     */
    private void startMonitoring() {
        try {
            BeaconPeriodicTasksBroadcastReceiver.schedule(context, 0L, false);
            updateWorldRegions();

            for (Region r : getMonitoredRegionsCopy()) {
                Log.d(TAG, "monitoring region " + r);
            }
        }
        catch (RemoteException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    /**
     * Each loop has its own try, so a failure while stopping monitoring still lets ranging be
     * stopped. The ranged regions are copied so the loop does not walk the collection it is
     * changing.
     */
    private void stopMonitoringAndRanging() {
        final BeaconManager iBeaconManager = BeaconManager.getInstanceForApplication(context);

        try {
            for (Region r: getMonitoredRegionsCopy()) {
                iBeaconManager.stopMonitoringBeaconsInRegion(r);
            }
        }
        catch (RemoteException ex) {
            Log.e(TAG, "exception", ex);
        }

        try {
            List<Region> rangedRegionsCopy = new ArrayList<Region>(iBeaconManager.getRangedRegions());
            for (Region r: rangedRegionsCopy) {
                iBeaconManager.stopRangingBeaconsInRegion(r);
            }
        }
        catch (RemoteException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    /**
     * Makes the monitored world regions match the configured proximity UUIDs. It stops world
     * regions whose UUID is no longer configured or that carry a major or minor, and starts
     * configured UUIDs that have no region. With no configured UUIDs it returns at once and leaves
     * the current world regions running. Example: config A, B with world regions for A and C: C
     * stops, A stays, and B starts as m2m-world-region-B.
     */
    private void updateWorldRegions() throws android.os.RemoteException {
        Log.d(TAG, "entering updateWorldRegions()");

        final M2MSvcConfig config = M2MSvcConfig.instance(context);
        final BeaconManager iBeaconManager = BeaconManager.getInstanceForApplication(beaconConsumer.getApplicationContext());

        if (config.getProximityUuids() == null || config.getProximityUuids().isEmpty())
            return;
        List<String> proximities = new LinkedList<>(config.getProximityUuids());

        Collection<Region> regions = getMonitoredRegionsCopy();
        List<String> existingRegionProximities = new LinkedList<>();
        for (Region r : regions) {
            // Skip any region that wasn't created by us
            if (!r.getUniqueId().startsWith(WORLD_REGION_PREFIX))
                continue;

            // See if the proximity is in the list of config proximities
            // Stop monitoring any that aren't, or are malformed
            if (!proximities.contains(r.getId1().toString().toUpperCase()) || r.getId2() != null || r.getId3() != null) {
                Log.i(TAG, "stopping monitoring " + r);
                iBeaconManager.stopMonitoringBeaconsInRegion(r);
                continue;
            }

            // See if region already exists, if so don't start monitoring it again
            existingRegionProximities.add(r.getId1().toString().toUpperCase());
        }

        // For those proximities that don't yet have regions created, start monitoring them.
        for (String prox : proximities) {
            // Only start the ones that don't already exist
            if (existingRegionProximities.contains(prox))
                continue;

            // The unique id embeds the config string as written. The match above compares against
            // the upper-cased region UUID, so only an upper-case config entry is found among the
            // existing regions.
            Region r = new Region(WORLD_REGION_PREFIX + prox, Identifier.fromUuid(UUID.fromString(prox)), null, null);
            Log.i(TAG, "starting monitoring " + r);
            iBeaconManager.startMonitoringBeaconsInRegion(r);
        }

    }

}
