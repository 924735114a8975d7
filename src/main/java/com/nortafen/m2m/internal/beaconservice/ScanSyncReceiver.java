/*
 * Coordinates background beacon-scan wake times between installed apps that carry this receiver.
 * pingOthers clears the shared record. It then sends this app's wake time and monitor settings, as
 * explicit copies of one broadcast, to each matching receiver. onReceive filters incoming pings
 * and stores each acceptable one in private SharedPreferences, keyed by package-name hash. It also
 * arms one main-looper callback that, after one monitor sleep interval, picks the best stored
 * entry and reschedules BeaconPeriodicTasksBroadcastReceiver to that app's time. An "evaluated"
 * flag in the same preferences closes the round, so later pings are ignored while a periodic task
 * is still scheduled.
 */
package com.nortafen.m2m.internal.beaconservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.IoUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanSyncReceiver extends BroadcastReceiver
{
    private static final String TAG = "inmarket." + ScanSyncReceiver.class.getSimpleName();

    /**
     * The same action is used for the runtime filter in register and for finding targets in
     * sendImplicitBroadcast; onReceive rejects any other action, compared without regard to case.
     */
    public static final String ACTION_SCAN_SYNC =
            "com.nortafen.m2m.internal.beaconservice.BeaconPeriodicTasksBroadcast.SYNC";

    /**
     * Pending evaluation callback, non-null only from posting in onReceive until the callback
     * starts running, so this receiver instance has at most one evaluation queued at a time.
     */
    private Handler updateWakeHandler;

    /**
     * When scan sync is disabled in config nothing is registered, so this instance receives no
     * pings through this registration.
     */
    public static synchronized void register(Context ctx, ScanSyncReceiver syncReceiver)
    {
        if (!M2MSvcConfig.instance(ctx).isScanSyncEnabled())
        {
            Log.v(TAG, "register() - scan sync is not enabled; returning");
            return;
        }

        Log.v(TAG, "register() - entering");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SCAN_SYNC);
        ctx.registerReceiver(syncReceiver, intentFilter);
    }

    /**
     * Starts a new sync round by announcing nextWakeTime, in epoch milliseconds as the Date log
     * shows; it does nothing when sync is disabled or the app is in the foreground.
     */
    public static synchronized void pingOthers(Context ctx, long nextWakeTime)
    {
        if (!M2MSvcConfig.instance(ctx).isScanSyncEnabled())
        {
            Log.v(TAG, "pingOthers() - scan sync is not enabled; returning");
            return;
        }

        if (State.singleton().isForeground(ctx))
        {
            Log.v(TAG, "pingOthers() - in foreground, so not emitting scan sync broadcast");
            return;
        }

        int pkgHashCode = ctx.getPackageName().hashCode();
        Log.v(TAG, "pingOthers() - " +
                "Pinging others with wake time " + new Date(nextWakeTime) + " from app with hash code " + pkgHashCode);

        // Clearing the flag and the stored map first keeps an earlier round's entries out of this
        // one and lets onReceive arm a fresh evaluation callback.
        setOtherAppWakeTimeEvald(ctx, false);
        setOtherAppWakeTimes(ctx, new HashMap<Integer, AppInfo>());

        Intent broadcastIntent = new Intent(ACTION_SCAN_SYNC);
        AppInfo appInfo = new AppInfo();
        appInfo.populateWithMyInfo(ctx, nextWakeTime);
        appInfo.addToIntent(broadcastIntent);

        sendImplicitBroadcast(ctx, broadcastIntent);
    }

    /*
     * Sends a copy of the intent explicitly to every receiver that matches it
     */

    private static void sendImplicitBroadcast(Context ctx, Intent i)
    {
        PackageManager pm = ctx.getPackageManager();
        // This query returns manifest-declared receivers, so a receiver added only through
        // register is not reached by this loop.
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);

        for (ResolveInfo resolveInfo : matches)
        {
            // Each target gets its own copy so setting the component leaves the template
            // untouched; an explicit component lets manifest receivers in other packages receive
            // it under Android's background broadcast limits.
            Intent explicit = new Intent(i);
            Log.v(TAG, "sending sync ping to " + resolveInfo.activityInfo.applicationInfo.packageName);
            ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
            explicit.setComponent(cn);
            ctx.sendBroadcast(explicit);
        }
    }

    @Override
    public void onReceive(final Context ctx, Intent i)
    {
        // Every guard below returns before any stored state is read or written.
        if (!M2MSvcConfig.instance(ctx).getBeaconOptin())
        {
            Log.v(TAG, "onReceive() - beacon optin false; returning");
            return;
        }

        if (!M2MSvcConfig.instance(ctx).isScanSyncEnabled())
        {
            Log.v(TAG, "onReceive() - scan sync is not enabled; returning");
            return;
        }

        if (State.singleton().isForeground(ctx))
        {
            Log.v(TAG, "onReceive() - in foreground, so not processing received scan sync broadcast");
            return;
        }

        if (i.getAction() == null || !i.getAction().equalsIgnoreCase(ACTION_SCAN_SYNC))
        {
            Log.w(TAG, "onReceive() - Wrong intent action for the sync receiver");
            return;
        }

        final AppInfo receivedAppInfo = new AppInfo(i);

        // A missing extra reads as 0, and hasWhatWeNeed treats 0 as absent.
        if (!receivedAppInfo.hasWhatWeNeed())
        {
            Log.w(TAG, "onReceive() - Expected extras not received");
            return;
        }

        // Own app info for comparison, with a wake time far in the future
        final AppInfo myAppInfo = new AppInfo();
        // The offset of 1,000,000 ms is about 16.7 minutes; this time is reused as the baseline
        // candidate in the callback, so a stored entry must beat it through isBetterThan.
        myAppInfo.populateWithMyInfo(ctx, System.currentTimeMillis() + 1000000);

        // Locking on this instance serializes receipt with the callback's evaluation on the same
        // receiver; the static accessors additionally lock on the class.
        synchronized (this)
        {
            if (!receivedAppInfo.isDoable(myAppInfo))
            {
                Log.v(TAG, "onReceive() - " +
                        "ignoring (not doable) received wake time \"" + new Date(receivedAppInfo.nextWakeTime) +
                        "\" from package hashCode " + receivedAppInfo.pkgHashCode);
                return;
            }

            // The flag is true once this round's callback has run. If a periodic task is still
            // scheduled the round stays closed; if none is, the flag is reset so this ping reopens
            // the round and a new callback can be armed below.
            if (getOtherAppWakeTimeEvald(ctx))
            {
                if (BeaconPeriodicTasksBroadcastReceiver.isScheduled(ctx))
                {
                    Log.v(TAG, "onReceive() - " +
                            "ignoring (wake handler already ran this round) received wake time \"" + new Date(receivedAppInfo.nextWakeTime) +
                            "\" from package hashCode " + receivedAppInfo.pkgHashCode);
                    return;
                }

                Log.v(TAG, "onReceive() - " +
                        "(would ignore, except no intent is scheduled) received wake time \"" + new Date(receivedAppInfo.nextWakeTime) +
                        "\" from package hashCode " + receivedAppInfo.pkgHashCode);

                setOtherAppWakeTimeEvald(ctx, false);
            }

            Log.v(TAG, "onReceive() - " +
                    "recording wake time \"" + new Date(receivedAppInfo.nextWakeTime) +
                    "\" from package hashCode " + receivedAppInfo.pkgHashCode);

            // Read-modify-write on the persisted map; a repeat ping from the same package hash
            // replaces that package's earlier entry.
            HashMap<Integer, AppInfo> wakeTimesByHashCode = getOtherAppWakeTimes(ctx);
            wakeTimesByHashCode.put(receivedAppInfo.pkgHashCode, receivedAppInfo);
            setOtherAppWakeTimes(ctx, wakeTimesByHashCode);
        }

        synchronized (this)
        {
            // Arms a callback only when none is pending and the round is not marked evaluated.
            if (updateWakeHandler == null && !getOtherAppWakeTimeEvald(ctx))
            {
                updateWakeHandler = new Handler(Looper.getMainLooper());

                // postAtTime uses the uptime clock; the monitor sleep interval is treated as
                // seconds, so for example 30 gives a 30,000 ms delay, during which further pings
                // keep accumulating in the map.
                updateWakeHandler.postAtTime(
                        () ->
                        {
                            Log.v(TAG, "onReceive().updateWakeHandler entering runnable");
                            // Cleared before the lock is taken so the field does not stop a later
                            // ping from arming the next round's callback.
                            updateWakeHandler = null;

                            synchronized (ScanSyncReceiver.this)
                            {
                                // Marking the round evaluated before reading the map closes it
                                // even when the map is empty and nothing is rescheduled.
                                setOtherAppWakeTimeEvald(ctx, true);
                                HashMap<Integer, AppInfo> wakeTimesByHashCode = getOtherAppWakeTimes(ctx);

                                if (wakeTimesByHashCode.size() == 0)
                                {
                                    Log.v(TAG, "onReceive().updateWakeHandler no wakeTimes accumulated");
                                    return;
                                }

                                AppInfo bestAppInfo = new AppInfo();
                                // The baseline is this app's own info with the far-future time
                                // captured at receipt; a stored entry replaces it only when its
                                // wake time is more than 250 ms ahead and isBetterThan holds.
                                bestAppInfo.populateWithMyInfo(ctx, myAppInfo.nextWakeTime);

                                for (Map.Entry<Integer, AppInfo> mapEntry : wakeTimesByHashCode.entrySet())
                                {
                                    AppInfo candidateAppInfo = mapEntry.getValue();

                                    if (candidateAppInfo.nextWakeTime > System.currentTimeMillis() + 250L &&
                                            candidateAppInfo.isBetterThan(bestAppInfo))
                                        bestAppInfo = candidateAppInfo;
                                }

                                // If no stored entry won, best still carries this app's hash, so
                                // the inner check leaves the schedule untouched.
                                if (bestAppInfo.nextWakeTime > System.currentTimeMillis() + 250L)
                                {
                                    if (bestAppInfo.pkgHashCode != myAppInfo.pkgHashCode)
                                    {
                                        Log.v(TAG, "SyncReceiver.onReceive() - " +
                                                "accepted wake time \"" + new Date(bestAppInfo.nextWakeTime) +
                                                "\" from package hashCode " + bestAppInfo.pkgHashCode +
                                                " (my hash code " + myAppInfo.pkgHashCode + ")");

                                        // Cancel then schedule replaces this app's pending
                                        // periodic task so its next run falls at the chosen app's
                                        // wake time.
                                        BeaconPeriodicTasksBroadcastReceiver.cancel(ctx);
                                        BeaconPeriodicTasksBroadcastReceiver.schedule(ctx, bestAppInfo.nextWakeTime, true);
                                    }
                                    else
                                        Log.v(TAG, "SyncReceiver.onReceive() - " +
                                                "the selected app to sync with has the same hashcode as ours, so ignoring");
                                }
                                else
                                    Log.v(TAG, "SyncReceiver.onReceive() - " +
                                            "rejecting old wake time \"" + new Date(bestAppInfo.nextWakeTime) +
                                            "\" from package hashCode " + bestAppInfo.pkgHashCode +
                                            " (my hash code " + myAppInfo.pkgHashCode + ")");
                            }
                        },
                        SystemClock.uptimeMillis() + M2MSvcConfig.instance(ctx).getMonitorSleepInterval() * 1000);
            }
        }
    }

    /*
     * Accessors
     */

    public static synchronized HashMap<Integer, AppInfo> getOtherAppWakeTimes(Context ctx)
    {
        // The map is stored as Base64 of Java serialization under one key in a private preferences
        // file, shared with setOtherAppWakeTimes; with no stored value a new empty map is
        // returned.
        SharedPreferences sp = ctx.getSharedPreferences("m2m_scan_wake_times", Context.MODE_PRIVATE);
        String wakeTimesByHashCodeBase64 = sp.getString("wakeTimesByHashCode", null);

        if (wakeTimesByHashCodeBase64 == null)
            return new HashMap<>();

        byte[] serializedBytes = Base64.decode(wakeTimesByHashCodeBase64, Base64.DEFAULT);
        HashMap<Integer, AppInfo> wakeTimesByHashCode = (HashMap<Integer, AppInfo>)
                IoUtil.deserializeObject(serializedBytes);

        return wakeTimesByHashCode;
    }

    public static synchronized void setOtherAppWakeTimes(Context ctx, HashMap<Integer, AppInfo> wakeTimesByHashCode)
    {
        SharedPreferences sp = ctx.getSharedPreferences("m2m_scan_wake_times", Context.MODE_PRIVATE);

        byte[] serializedBytes = IoUtil.serializeObject(wakeTimesByHashCode);

        // When serialization yields null nothing is written, so the previously stored map stays in
        // place.
        if (serializedBytes != null)
        {
            String wakeTimesByHashCodeBase64 = Base64.encodeToString(serializedBytes, Base64.DEFAULT);
            // commit writes synchronously, so a read right after, such as the callback's, sees the
            // new value.
            sp.edit().
                    putString("wakeTimesByHashCode", wakeTimesByHashCodeBase64).
                    commit();
        }
    }

    public static synchronized Boolean getOtherAppWakeTimeEvald(Context ctx)
    {
        SharedPreferences sp = ctx.getSharedPreferences("m2m_scan_wake_times", Context.MODE_PRIVATE);
        // Defaults to false when never written, so the first round starts open.
        return sp.getBoolean("wakeTimeEvald", false);
    }

    public static synchronized void setOtherAppWakeTimeEvald(Context ctx, Boolean otherAppWakeTimeEvald)
    {
        SharedPreferences sp = ctx.getSharedPreferences("m2m_scan_wake_times", Context.MODE_PRIVATE);
        sp.edit().
                putBoolean("wakeTimeEvald", otherAppWakeTimeEvald).
                commit();
    }

    /*
     * Helper classes
     */

    static class AppInfo implements Serializable
    {
        /**
         * Fixed so maps persisted through getOtherAppWakeTimes can still be deserialized after the
         * class is recompiled with compatible fields.
         */
        public static final long serialVersionUID = 20170829120402L;

        /**
         * Together with the fields below, this is what each ping carries as extras and what the
         * shared map stores per package hash.
         */
        public long nextWakeTime;
        public int pkgHashCode;
        public int m2mRelsno;
        public int currentSleepInterval;
        public int monitorSessionTime;
        public int monitorMaxSleepInterval;
        public int monitorSleepInterval;
        public int monitorPercentageDecay;

        public AppInfo()
        {
        }

        /**
         * Uses the same extra keys as addToIntent; any absent extra becomes 0.
         */
        public AppInfo(Intent i)
        {
            nextWakeTime = i.getLongExtra("next_wake_time", 0);
            pkgHashCode = i.getIntExtra("pkg_hash_code", 0);
            m2mRelsno = i.getIntExtra("m2m_relsno", 0);
            currentSleepInterval = i.getIntExtra("current_sleep_interval", 0);
            monitorSessionTime = i.getIntExtra("monitor_session_time", 0);
            monitorMaxSleepInterval = i.getIntExtra("monitor_max_sleep_interval", 0);
            monitorSleepInterval = i.getIntExtra("monitor_sleep_interval", 0);
            monitorPercentageDecay = i.getIntExtra("monitor_percentage_decay", 0);
        }

        /**
         * m2mRelsno is parsed from a fixed string, so it is equal for every app running this same
         * code; currentSleepInterval is read from the service's shared state.
         */
        public void populateWithMyInfo(Context ctx, long wakeTime)
        {
            this.nextWakeTime = wakeTime;
            pkgHashCode = ctx.getPackageName().hashCode();
            m2mRelsno = Integer.valueOf("309");
            currentSleepInterval = BeaconService.serviceState.getCurrentSleepInterval();
            monitorSessionTime = M2MSvcConfig.instance(ctx).getMonitorSessionTime();
            monitorMaxSleepInterval = M2MSvcConfig.instance(ctx).getMonitorMaxSleepInterval();
            monitorSleepInterval = M2MSvcConfig.instance(ctx).getMonitorSleepInterval();
            monitorPercentageDecay = M2MSvcConfig.instance(ctx).getMonitorPercentageDecay();
        }

        public void addToIntent(Intent i)
        {
            i.putExtra("next_wake_time", nextWakeTime);
            i.putExtra("pkg_hash_code", pkgHashCode);
            i.putExtra("m2m_relsno", m2mRelsno);
            i.putExtra("current_sleep_interval", currentSleepInterval);
            i.putExtra("monitor_session_time", monitorSessionTime);
            i.putExtra("monitor_max_sleep_interval", monitorMaxSleepInterval);
            i.putExtra("monitor_sleep_interval", monitorSleepInterval);
            i.putExtra("monitor_percentage_decay", monitorPercentageDecay);
        }

        /**
         * Zero in any checked field counts as missing; monitorPercentageDecay is not checked, so a
         * decay of 0 is accepted.
         */
        public boolean hasWhatWeNeed()
        {
            return !(nextWakeTime == 0 ||
                    pkgHashCode == 0 ||
                    m2mRelsno == 0 ||
                    currentSleepInterval == 0 ||
                    monitorSessionTime == 0 ||
                    monitorMaxSleepInterval == 0 ||
                    monitorSleepInterval == 0);
        }

        /**
         * Requires the wake time to fall inside a window and all four monitor settings to match
         * ours; currentSleepInterval and m2mRelsno are not compared. For example, with a sleep
         * interval of 30 s and a max of 300 s, the window runs from now+20 s to now+310 s, so
         * now+25 s passes while now+15 s and now+320 s fail. The bounds come from config, not from
         * my.
         */
        public boolean isDoable(AppInfo my)
        {
            long now = System.currentTimeMillis();

            boolean doable =
                    (nextWakeTime > now + M2MSvcConfig.instance().getMonitorSleepInterval() * 1000 - 10000) // allow for a little jitter in the different phones
                            &&
                            (nextWakeTime < now + M2MSvcConfig.instance().getMonitorMaxSleepInterval() * 1000 + 10000) // allow for a little jitter in the different phones
                            &&
                            ((my.monitorMaxSleepInterval == monitorMaxSleepInterval) &&
                                    (my.monitorSessionTime == monitorSessionTime) &&
                                    (my.monitorPercentageDecay == monitorPercentageDecay) &&
                                    (my.monitorSleepInterval == monitorSleepInterval));

            Log.v(TAG, "isDoable(" + nextWakeTime + ") - is " + (doable ? "" : "NOT ") + "doable.");

            return doable;
        }

        /**
         * A higher m2mRelsno wins outright; when the values are equal, the earlier wake time wins.
         * For example, (5, t=100) beats (5, t=200), but (4, t=50) does not beat (5, t=200). A tie
         * on both loses, so the current best is kept.
         */
        public boolean isBetterThan(AppInfo oi)
        {
            return (m2mRelsno > oi.m2mRelsno) ||
                    (m2mRelsno >= oi.m2mRelsno && nextWakeTime < oi.nextWakeTime);
        }
    }
}
