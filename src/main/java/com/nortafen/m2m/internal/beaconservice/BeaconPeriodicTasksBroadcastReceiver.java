/*
 * Runs a repeating beacon monitoring cycle driven by an exact wall-clock alarm that fires this
 * receiver. Each broadcast cancels the alarm, may recompute the sleep interval, and, while beacon
 * opt-in is on, sets the next alarm, starts the beacon service and posts a delayed stop check on
 * the main thread. It also sends exit-region events for expired beacons and passes feral beacons
 * that are not cooling down to a network task once a location fix arrives. The static schedule,
 * cancel and isScheduled methods all build the same PendingIntent (same class, action, package and
 * request code), so they all act on one alarm. The sleep interval, the wild range count and the
 * feral beacon maps are shared through the ServiceState and State singletons.
 */
package com.nortafen.m2m.internal.beaconservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.beaconservice.data.BeaconStates;
import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.SniffAndTellConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.IBeaconNotifyWildNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BeaconPeriodicTasksBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "inmarket." +
            BeaconPeriodicTasksBroadcastReceiver.class.getSimpleName();
    /**
     * Set as the intent action so that every PendingIntent built here matches the others when the
     * system looks one up.
     */
    private static final String ACTION = BeaconPeriodicTasksBroadcastReceiver.class.getCanonicalName();

    /**
     * Created on the first onReceive of this instance and reused by every exit-region task that
     * the instance queues.
     */
    private MonitorNotifierImpl monitorNotifier;

    /**
     * With FLAG_NO_CREATE the lookup returns null instead of creating an intent, so a non-null
     * result means a matching PendingIntent is still live; cancel() cancels that intent, so this
     * returns false after cancel().
     */
    public synchronized static boolean isScheduled(Context context) {
        return (getPendingIntent(context, PendingIntent.FLAG_NO_CREATE) != null);
    }

    /**
     * The meaning of timeMillis depends on force: when force is false it is a delay in seconds
     * turned into an absolute time (30 becomes now + 30000 ms); when force is true it is used
     * as-is as an absolute epoch time in milliseconds.
     */
    public synchronized static void schedule(Context context, long timeMillis, boolean force) {
        Context applicationContext = context.getApplicationContext();
        if (timeMillis == 0) {
            // Zero is not acceptable, fall back to 5.
            timeMillis = 5;
        }
        if (!force) {
            timeMillis = System.currentTimeMillis() + timeMillis * 1000;
        }

        // A normal call leaves an alarm that is already pending alone, while a forced call always
        // replaces it.
        if (BeaconPeriodicTasksBroadcastReceiver.isScheduled(context) && !force) {
            Log.BT.v(
                    TAG,
                    "schedule() - the intent " + BeaconPeriodicTasksBroadcastReceiver.class.getCanonicalName() +
                            " is already scheduled, so doing nothing");
        } else {
            Log.BT.v(TAG, "schedule() - next checkup at \"" + new Date(timeMillis) + "\"");
            // FLAG_CANCEL_CURRENT drops any matching PendingIntent first, so the alarm below is
            // bound to a new one.
            PendingIntent pendingIntent =
                    BeaconPeriodicTasksBroadcastReceiver.getPendingIntent(context, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
            // From API 19 set() became inexact, so setExact is used there; from API 23
            // setExactAndAllowWhileIdle lets the alarm fire in Doze; below 19 set() is already
            // exact.
            if (Build.VERSION.SDK_INT >= 19) {
                if (Build.VERSION.SDK_INT >= 23) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
                }
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
            }
            // Only relative (non-forced) schedules pass their computed fire time on to
            // ScanSyncReceiver.pingOthers.
            if (!force) {
                ScanSyncReceiver.pingOthers(context, timeMillis);
            }
        }
    }

    /**
     * The class hashCode serves as the request code, and FLAG_IMMUTABLE is always added on top of
     * the caller's flags.
     */
    private static PendingIntent getPendingIntent(Context context, int flags) {
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), BeaconPeriodicTasksBroadcastReceiver.class);
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(
                context.getApplicationContext(),
                BeaconPeriodicTasksBroadcastReceiver.class.hashCode(),
                intent,
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    public synchronized static void cancel(Context context) {
        Log.BT.v(TAG, "cancel() - entering");
        AlarmManager aMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // If the pending intent is null, the alarm was not scheduled and doesn't need to be canceled.
        PendingIntent canceledPendingIntent =
                BeaconPeriodicTasksBroadcastReceiver.getPendingIntent(context, PendingIntent.FLAG_NO_CREATE);

        // Both the alarm and the PendingIntent are cancelled, so a later isScheduled() lookup
        // finds nothing.
        if (canceledPendingIntent != null) {
            aMgr.cancel(canceledPendingIntent);
            canceledPendingIntent.cancel();
        }
        Log.PUB_INFO.i("inmarket.M2M", "cancel() - Canceled Operation");
    }

    public BeaconPeriodicTasksBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.BT.d(
                TAG, (new StringBuilder()).append("onReceive() - entering with intent: ")
                        .append(intent).toString());

        M2MServiceUtil.sendDeviceLogEntry(context, "beacon-periodic-tasks", intent+"");

        // The interval is recomputed only when at most one wild range is counted and nothing is
        // ranging, so it does not change in the middle of ranging.
        if (State.singleton().getWildRangeNum() <= 1
                && !BeaconService.serviceState.isRanging(context)) {
            // adjust the sleep interval for this run for scheduling.
            updateScanIntervalAndSessionLength (context.getApplicationContext());
        }
        // Stop the existing timer
        BeaconPeriodicTasksBroadcastReceiver.cancel(context);

        // The alarm was just cancelled, so the non-forced schedule() below is not skipped by its
        // already-scheduled check and always sets a new alarm.
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        // Only reschedule while beacon optin is on
        if(M2MSvcConfig.instance(context).getBeaconOptin())
        {
            // Schedule a new timer
            long timerInterval = BeaconService.serviceState.getCurrentSleepInterval() +
                    M2MSvcConfig.instance(context).getMonitorSessionTime();
            // The interval is in seconds: with a 60 s sleep interval and a 10 s session time the
            // next alarm fires at now + 70000 ms.
            BeaconPeriodicTasksBroadcastReceiver.schedule(context.getApplicationContext(), timerInterval, false);
            // Queues the stop check on the main thread one session length from now.
            scheduleStopScan(context.getApplicationContext());
            // If the service is not started, it will be started here
            BeaconService.start(context);
            // The first call always flips the current mode, and the second always ends with
            // background mode set to false, so the manager goes through a change whatever mode it
            // was in.
            if(BeaconService.isStarted()) {
                // Flip the background mode once, then set it back to background
                beaconManager.setBackgroundMode(!beaconManager.getBackgroundMode());
                beaconManager.setBackgroundMode(false);
            }
        }
        else
        {
            Log.BT.v(TAG, "onReceive() - beacon_optin is 0, so not rescheduling");
        }//end-else
        if (monitorNotifier == null) {
            monitorNotifier = new MonitorNotifierImpl(context, BeaconService.serviceState);
        }
        BeaconStates beaconStates = BeaconStates.singleton(context);
        // trimExpiredOurBeacons returns the expired beacons; each one gets an exit event on the
        // executor, built from its region id and its UUID, major and minor. A malformed UUID
        // string would throw in that task, not in onReceive.
        for (final IBeacon ibeacon : beaconStates.trimExpiredOurBeacons()) {
            ExecutorUtil.executeTask(new Runnable() {
                public void run() {
                    monitorNotifier.didExitRegion(new Region(
                            ibeacon.getRegion().getUniqueId(),
                            Identifier.fromUuid(UUID.fromString(ibeacon.getProximityUuid())),
                            Identifier.fromInt(ibeacon.getMajor()),
                            Identifier.fromInt(ibeacon.getMinor())));
                }
            });
        }

        // Uses the same condition as the interval update above, and passes true so cooldowns are
        // checked against the clock.
        if (State.singleton().getWildRangeNum() <= 1
                && !BeaconService.serviceState.isRanging(context)) {
            // Report only when this is the last range at the end of the monitor.
            reportFeralBeacons(context, true);
        }

        // Expired feral beacons are trimmed only after the report has taken its snapshot of the
        // map.
        BeaconStates.singleton(context).trimExpiredFeralBeacons();
        BLEStateChangeHelper altBeaconBluetoothAdapterBusPassenger = new BLEStateChangeHelper();
        altBeaconBluetoothAdapterBusPassenger.checkOnBluetoothAdapter(context.getApplicationContext());
    }

    /**
     * Each feral beacon not in the cooldown map gets a cooldown end of now + cooldown seconds *
     * 1000 and stays in the report. If startCoolDown is true, a beacon whose cooldown has ended
     * loses its cooldown entry and stays, and one still cooling is dropped from the feral map. If
     * it is false, the beacon stays and its cooldown is left unchanged. Example with a 300 s
     * cooldown: first seen at t=0, reported, cooling until 300000; seen at 100000, dropped; seen
     * at 400000, entry removed and reported.
     */
    static void reportFeralBeacons(final Context context, boolean startCoolDown) {
        ServiceState serviceState = BeaconService.serviceState;
        M2MSvcConfig svcConfig = M2MSvcConfig.instance(context);
        List<IBeacon> ibeaconList = new ArrayList<IBeacon>();
        int numFeralBeacons;
        // Locking the feral map makes the iterator removals and the list copy below one step;
        // iter.remove() avoids a ConcurrentModificationException while looping.
        synchronized (serviceState.getFeralBeacons()) {
            // Beginning of cool down phase
            Iterator<Map.Entry<String, IBeacon>> iter = serviceState.getFeralBeacons().entrySet().iterator();
            while (iter.hasNext()) {
                String beaconKey = iter.next().getKey();
                // Check the cooldown period of each feral beacon. Beacons past their cool down
                // stay in the report; beacons still cooling down are removed from the map.
                if (serviceState.getFeralBeaconCooldown().containsKey(beaconKey)) {
                    // the beacon exists in the map, check when will the cool down expire
                    if (startCoolDown) {
                        Long coolDownTill = serviceState.getFeralBeaconCooldown().get(beaconKey);
                        Date coolDownEndsAt = new Date(coolDownTill);
                        Date now = new Date();
                        if (now.after(coolDownEndsAt)) {
                            Log.BT.d("inmarket.FERALBEACON", "IBeacon " + beaconKey + " has been cool for " + (now.getTime() - coolDownEndsAt.getTime()) + " milliseconds now.");
                            serviceState.getFeralBeaconCooldown().remove(beaconKey);
                        } else {
                            iter.remove();
                            Log.BT.d("inmarket.FERALBEACON", "IBeacon " + beaconKey + " has NOT cooled down yet, still " + (coolDownEndsAt.getTime() - now.getTime()) + " milliseconds to go.");
                        }
                    } else {
                        Log.BT.d("inmarket.FERALBEACON", "IBeacon " + beaconKey + "already exists. Do not modify the cool down");
                    }
                } else {
                    // The beacon is not present in the map, start its cool down
                    Log.BT.v("inmarket.FERALBEACON", "reportFeralBeacons() - adding " + beaconKey + " to the cooldown map");
                    serviceState.getFeralBeaconCooldown().put(beaconKey,
                            (System.currentTimeMillis() + svcConfig.getFeralBeaconCooldown() * 1000));
                }
            }//end-while
            Log.BT.i("inmarket.FERALBEACON", "feralBeaconCooldown" + serviceState.getFeralBeaconCooldown().toString());
            // The cooldown map is saved before the early returns below, so new cooldowns are kept
            // even when nothing is sent.
            serviceState.saveFeralBeaconCooldown(context);

            numFeralBeacons = serviceState.getFeralBeacons().size();
            ibeaconList = new ArrayList<IBeacon>(serviceState.getFeralBeacons().values());
        } // end synchronized (serviceState.feralBeacons)
        // While a notify task is running, the feral map is left as it is (not cleared), so these
        // beacons go out with a later report.
        if (ExecutorUtil.isNetworkTaskActive(IBeaconNotifyWildNetTask.class)) {
            Log.BT.v("inmarket.FERALBEACON",
                    "M2M IBeaconNotifyWildNetTask is already executing...saving feral beacons for later");

            return;
        }
        final SniffAndTellConfig satConfig = new SniffAndTellConfig(context);
        // Use the survey id only if it is no more than 40 secs old
        String surveyId = null;
        // When no beacons are left to report, the wild range count is cleared and the stored
        // survey id and timestamp are reset.
        if(0 == numFeralBeacons) {
            Log.PUB_INFO.i("inmarket.M2M", "No Feral Beacons To Report");
            State.singleton().clearWildRangeNum();
            // Invalidate the survey id and its timestamp
            satConfig.setSurvey_id(null);
            satConfig.setSurveyTimesatamp(0);
            satConfig.save();
            return;
        } else {
            // A stored survey id is sent only if it is at most 40 s old: with a timestamp 30 s ago
            // it is used, with one 50 s ago surveyId stays null.
            if (null != satConfig && null!=satConfig.getSurvey_id()) {
                long beginTimeStamp = satConfig.getSurveyTimesatamp();
                Date now = new Date();
                long nowTS = now.getTime();
                long currentAge = nowTS - beginTimeStamp;
                final long MS_TO_S = 1000;
                final long REFRESH_BEACON_SURVEY_SECS_MS = 40 * MS_TO_S;
                if (currentAge > REFRESH_BEACON_SURVEY_SECS_MS) {
                    Log.PUB_INFO.i("inmarket.M2M", "The survey is " + currentAge / 1000 + " secs old. So not using it in NotifyWild ");
                } else {
                    surveyId = satConfig.getSurvey_id();
                }
            }
        }
        Log.PUB_INFO.i("inmarket.M2M", "Found Ferral Beacons:" + numFeralBeacons);
        Log.BT.d("inmarket.FERALBEACON", "reportFeralBeacons() - Calling /i-beacon/notify-wild with " +
                numFeralBeacons + " iBeacons");
        Log.PUB_INFO.i("inmarket.M2M", "SurveyId:" + surveyId);

        // The task gets the list copied under the lock, so clearing the feral map right after does
        // not empty what will be sent.
        final IBeaconNotifyWildNetTask task = new IBeaconNotifyWildNetTask(surveyId);
        task.ibeacons = ibeaconList;

        serviceState.getFeralBeacons().clear();

        // On success the wild range count is cleared only when there is no SAT action block;
        // on error it is always cleared and the sniff and tell config is reset.
        int locationTimeout = svcConfig.getRefreshLocationTimeout();

        // The task runs only after the location callback fires, because its listeners are attached
        // and it is queued inside onLocation.
        LocationManager.singleton(context).getLocationUpdate(context, locationTimeout,
                new LocationManager.LocationCallback() {
                    @Override
                    public void onLocation(Location location) {
                        task.location = location;
                        task.setSuccessListener(() -> {
                            Log.PUB_INFO.i("inmarket.M2M", "Successful IBeaconNotifyWild Request");
                            if (!task.isHasSATActionBlock()) {
                                // Nothing more to do here
                                State.singleton().clearWildRangeNum();
                            }
                        });
                        // Any failure clears the wild range count and resets the sniff-and-tell
                        // config, so the next report starts without a survey id.
                        task.setErrorListener((M2MError e) -> {
                            Log.PUB_INFO.i("inmarket.M2M", "IBeaconNotifyWildNetTask failed with error:" + e.toString());

                            // cleanup always.
                            State.singleton().clearWildRangeNum();
                            satConfig.reset();

                        });

                        ExecutorUtil.executeTask(task);
                    }
                });
    }

    /**
     * Chooses the sleep interval from the beacon sleep state. In REGULAR state the base interval
     * is used, and the state moves to DECAY when the app is in the background. After a geofence
     * reset the base interval is used with DECAY, or REGULAR in the foreground. In any other state
     * the foreground returns to the base interval with REGULAR. Otherwise the interval grows by
     * the decay percentage, capped at the maximum. With no geofence config the base interval is
     * always used.
     */
    private void updateScanIntervalAndSessionLength(Context context) {
        Log.PUB_INFO.i("inmarket.M2M", "static updateScanIntervalAndSessionLength() entered for " + context.getPackageName());

        ServiceState serviceState = BeaconService.serviceState;
        M2MSvcConfig svcConfig = M2MSvcConfig.instance(context);
        State m2mState = State.singleton();
        GeofenceConfig geofenceConfig = GeofenceConfig.load(context);

        if (geofenceConfig != null) {
            if (m2mState.getBeaconSleepState() == State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP) {
                // Override the current sleep interval with the regular sleep one.
                serviceState.setCurrentSleepInterval(svcConfig.getMonitorSleepInterval());
                if (!m2mState.isForeground(context)) {
                    // Decay happens while backgrounded
                    m2mState.setBeaconSleepState(State.BEACON_SLEEP_STATE.BEACON_SLEEP_DECAY);
                }
            } else if (m2mState.getBeaconSleepState() == State.BEACON_SLEEP_STATE.INSIDE_GEOFENCE_RESET_BEACON_SLEEP) {
                // Do a lazy reset of the beacon sleep state after geofence exit
                // start monitor from beginning
                serviceState.setCurrentSleepInterval(svcConfig.getMonitorSleepInterval());
                // DECAY is set first and then replaced with REGULAR in the foreground, so only a
                // backgrounded app is left decaying.
                m2mState.setBeaconSleepState(State.BEACON_SLEEP_STATE.BEACON_SLEEP_DECAY);
                if (m2mState.isForeground(context)) {
                    // In foreground, stay on the regular sleep state
                    m2mState.setBeaconSleepState(State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP);
                }
            } else if (m2mState.isForeground(context)) {
                serviceState.setCurrentSleepInterval(svcConfig.getMonitorSleepInterval());
                m2mState.setBeaconSleepState(State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP);
            } else {
                // Grow the sleep interval by the decay percentage, capped at the maximum
                int maxSleepInterval = svcConfig.getMonitorMaxSleepInterval();
                int decayPercentage = svcConfig.getMonitorPercentageDecay();
                // Rounded growth: with a 60 s interval and 50% decay, the increase is 30, giving
                // 90; with a 120 s cap the next run gives 135, which is cut to 120.
                int decayValue = (int) Math.round(((double) serviceState.getCurrentSleepInterval() * decayPercentage / (double) 100));

                int newlCurrentSleepInterval = serviceState.getCurrentSleepInterval() + decayValue;
                Log.BT.v(TAG, "currentSleepInterval " + serviceState.getCurrentSleepInterval() + " newSleepInterval " + newlCurrentSleepInterval + " decay percentage " + decayPercentage
                        + " decayValue " + decayValue + " maxSleepInterval " + maxSleepInterval);

                if (newlCurrentSleepInterval <= maxSleepInterval) {
                    serviceState.setCurrentSleepInterval(newlCurrentSleepInterval);
                } else {
                    serviceState.setCurrentSleepInterval(maxSleepInterval);
                }
            }
        } else {
            serviceState.setCurrentSleepInterval(svcConfig.getMonitorSleepInterval());
        }
        Log.PUB_INFO.i("inmarket.M2M", "updateScanIntervalAndSessionLength() for " + context.getPackageName() + " for " + serviceState.getCurrentSleepInterval() + " seconds");

        Log.BT.v(TAG, "static updateScanIntervalAndSessionLength() entered for " + context.getPackageName() + " for " + serviceState.getCurrentSleepInterval() + " with " + svcConfig.getMonitorSleepInterval() + " bstate " + m2mState.getBeaconSleepState().toString());

        // Apply the scan and sleep periods for the next run
        BeaconService.updateScanAndSleep(
                BeaconManager.getInstanceForApplication(context),
                serviceState.getCurrentSleepInterval(),
                svcConfig.getMonitorSessionTime());
    }

    /**
     * The Runnable holds this receiver instance and the given context until it runs on the main
     * looper, after session seconds * 1000 ms.
     */
    public void scheduleStopScan(final Context context) {
        M2MSvcConfig svcConfig = M2MSvcConfig.instance(context);
        int scanTime = svcConfig.getMonitorSessionTime();
        Log.v(TAG, "scheduleStopScan() - STOP_SCAN - in " + scanTime + " seconds");

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                handleStopScan(context);
            }
        }, scanTime * 1000);
    }

    /**
     * Uses the same condition as onReceive: the service is stopped and unbound only when at most
     * one wild range is counted and nothing is ranging. Otherwise the check is posted again, and
     * keeps repeating each session length until ranging ends.
     */
    public void handleStopScan(Context context) {
        if (State.singleton().getWildRangeNum() <= 1 && !BeaconService.serviceState.isRanging(context)) {
            // Nothing is ranging anymore, stop all processing
            Log.v(TAG, "handleStopScan() - STOP_SCAN - stopping beacon service");
            BeaconService.stopAndUnbind();
        } else {
            // Keep running and try again later.
            Log.v(TAG, "handleStopScan() - STOP_SCAN - still ranging, so will schedule another stop");
            scheduleStopScan(context);
        }
    }
}
