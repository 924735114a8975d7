package com.nortafen.m2m.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.m2m.internal.data.DecisionData;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.DeviceInitNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * The SDK's run-time state, one per process: the app's context and its current activity,
 * foreground or background, the device id the requests carry, the listeners, the pending
 * decision data, the ranging and sleep state of the beacon scanning. What must outlive the
 * process (init time, Bluetooth health) is kept in the app's preferences.
 */
public class State {

    public enum BEACON_SLEEP_STATE {
        REGULAR_BEACON_SLEEP, BEACON_SLEEP_DECAY, INSIDE_GEOFENCE_RESET_BEACON_SLEEP
    }

    private static final String SHARED_PREFS = "m2m.state";
    /**
     * Built lazily under the class lock in singleton().
     */
    private static State instance;

    /**
     * Volatile fields are read and written from several threads without a lock.
     */
    private volatile Context context;
    /**
     * A weak reference, so this process-wide object never keeps a finished activity alive; get()
     * may return null.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private volatile boolean foreground;
    private final ListenerManager listenerManager = new ListenerManager();
    private volatile String deviceUuid;
    private volatile String deviceUuidSource;
    private volatile boolean limitAdTracking;
    /**
     * Starts true: engagements may be shown until something sets it false.
     */
    private volatile boolean readyForEngagement = true;
    /** The publisher's own link and notification texts for engagements; nothing sets them yet. */
    private String publisherLink;
    private String publisherNotify;
    private String publisherNotifyTitle;
    private volatile HashMap<String, String> m2mKeywords;
    /**
     * Guarded by this object's lock in its accessors, because ++ is not atomic.
     */
    private int wildRangeNum;
    /**
     * Milliseconds, as the setters take them.
     */
    private volatile long rangeStartTime;
    private volatile long rangeEndTime;
    private volatile BEACON_SLEEP_STATE beaconSleepState = BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP;

    public static synchronized State singleton() {
        if (instance == null) {
            instance = new State();
        }
        return instance;
    }

    private State() {
    }

    /**
     * Always through the application context, so every caller reaches the same file whichever
     * context it passes.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /** Whether the init interval of the config has passed since the last successful init. */
    public static boolean isInitIntervalExpired(Context context) {
        long lastInit = prefs(context).getLong("last_init", 0);
        // Both sides are seconds. With last_init 1000 and now 4600, 3600 have passed, so an
        // interval of 3600 has expired. With no init recorded, last_init is 0, so the whole time
        // since the epoch counts.
        return System.currentTimeMillis() / 1000 - lastInit >= M2MSvcConfig.instance(context).getInitInterval();
    }

    /** Records when (seconds since the epoch) the last successful init was. */
    public static void setInitIntervalPreference(Context context, long seconds) {
        // commit writes before it returns, so the time is stored even if the process dies right
        // after; it blocks the calling thread.
        prefs(context).edit().putLong("last_init", seconds).commit();
    }

    public Context getContext() {
        return context;
    }

    /** Keeps the application's context, never an activity's. */
    public void setContext(Context context) {
        // When there is no application context, the given context is kept as it is.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    void setCurrentActivity(Activity activity) {
        // A new reference each time; null clears the current activity.
        currentActivity = new WeakReference<>(activity);
    }

    public boolean isForeground(Context context) {
        // The context is not used; the flag is one for the whole process.
        return foreground;
    }

    public boolean isBackground(Context context) {
        return !isForeground(context);
    }

    public void setForeground(Context context, boolean foreground) {
        this.foreground = foreground;
    }

    public ListenerManager getListenerManager() {
        return listenerManager;
    }

    public DecisionData getDecisionData() {
        return DecisionData.singleton(this);
    }

    /** The id the requests carry (header M2M_UUID) and its kind (M2M_UUID_SRC). */
    public void setDeviceUuid(String source, String uuid) {
        // Both are set in one call so that the id and its kind stay paired.
        deviceUuidSource = source;
        deviceUuid = uuid;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public String getDeviceUuidSource() {
        return deviceUuidSource;
    }

    public void setLimitAdTracking(boolean limitAdTracking) {
        this.limitAdTracking = limitAdTracking;
    }

    public boolean getLimitAdTracking() {
        return limitAdTracking;
    }

    public void setReadyForEngagement(boolean ready) {
        readyForEngagement = ready;
    }

    public boolean isReadyForEngagement() {
        return readyForEngagement;
    }

    /** Registers the push messaging token with the server (/device/init). */
    public void setPushToken(Context context, String token) {
        // The context is not used. The token travels in a new task handed to ExecutorUtil, so the
        // request is made after this returns.
        DeviceInitNetTask task = new DeviceInitNetTask();
        task.pushToken = token;
        ExecutorUtil.executeTask(task);
    }

    public String getPublisherLink() {
        return publisherLink;
    }

    public String getPublisherNotify() {
        return publisherNotify;
    }

    public String getPublisherNotifyTitle() {
        return publisherNotifyTitle;
    }

    /** Whether advertisers may notify the user (the local push opt-in of the config). */
    public boolean isAdNotify() {
        // False until setContext has been called.
        return context != null && M2MSvcConfig.instance(context).isOptedInForPush();
    }

    public HashMap<String, String> getM2mKeywords() {
        return m2mKeywords;
    }

    public void setM2mKeywords(HashMap<String, String> keywords) {
        // The map is kept as given, not copied, so later changes to it by the caller show here.
        m2mKeywords = keywords;
    }

    /** How many special (sniff-and-tell) ranges are under way. */
    public synchronized int getWildRangeNum() {
        return wildRangeNum;
    }

    public synchronized void incrementRangeNum() {
        wildRangeNum++;
    }

    public synchronized void clearWildRangeNum() {
        wildRangeNum = 0;
    }

    public long getRangeStartTime() {
        return rangeStartTime;
    }

    public void setRangeStartTime(long millis) {
        rangeStartTime = millis;
    }

    public long getRangeEndTime() {
        return rangeEndTime;
    }

    public void setRangeEndTime(long millis) {
        rangeEndTime = millis;
    }

    public BEACON_SLEEP_STATE getBeaconSleepState() {
        return beaconSleepState;
    }

    public void setBeaconSleepState(BEACON_SLEEP_STATE state) {
        beaconSleepState = state;
    }

    /** Bluetooth has been found unusable on consecutive checks (BLEStateChangeHelper). */
    public boolean isBtBroken() {
        // Broken only when the last check found Bluetooth unusable and at least one unusable check
        // has been counted (-1 or lower). On a fresh install the flag is false and the count is 0,
        // so it reads as not broken. It is also false before setContext.
        return context != null && !isBleObtainable(context) && getBleLastObtained(context) <= -1;
    }

    public boolean isBleObtainable(Context context) {
        // False until a check has stored a result.
        return prefs(context).getBoolean("ble_obtainable", false);
    }

    public void setBleObtainable(Context context, boolean obtainable) {
        // Written with commit, so the value is on disk before the next check reads it.
        prefs(context).edit().putBoolean("ble_obtainable", obtainable).commit();
    }

    /** How many checks in a row found Bluetooth usable (positive) or unusable (negative). */
    public int getBleLastObtained(Context context) {
        // 0 when no check has been counted.
        return prefs(context).getInt("ble_last_obtained", 0);
    }

    public void setBleLastObtained(Context context, int count) {
        prefs(context).edit().putInt("ble_last_obtained", count).commit();
    }
}
