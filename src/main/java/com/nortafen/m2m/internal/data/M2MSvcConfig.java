/*
 * Holds the SDK's runtime settings as one process-wide object that is loaded from a serialized
 * file in the app's cache directory and saved back to it. instance(Context) reads the file on
 * first use and caches the result in a static field. When there is no file, or the stored object
 * is not of this class, it uses a fresh default object instead. instance() then returns that
 * cached object, or null if instance(Context) has not run yet. Setters change only the in-memory
 * object, so callers must call commit(Context) to write the whole object back. shouldStart()
 * combines the stopped flag, the start history and the instance id into one decision.
 */
package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nortafen.m2m.M2MConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.IoUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class M2MSvcConfig implements Serializable, M2MConfig {

    private final static transient String TAG = "inmarket." + M2MSvcConfig.class.getSimpleName();
    /**
     * File name under the cache directory; because it is the canonical class name, renaming or
     * moving the class points at a different file and earlier saved settings are no longer found.
     */
    private final static transient String M2M_CONFIG_FILE = M2MSvcConfig.class.getCanonicalName();

    /**
     * Shared instance; being static it is not part of the serialized form. Guarded by the class
     * lock that both instance methods and commit use.
     */
    private static transient M2MSvcConfig config = null;
    /**
     * Must stay equal to the value used when a file was written; standard Java deserialization
     * rejects a stored object whose serialVersionUID differs.
     */
    public static final long serialVersionUID = 20180201140500L;

    private M2MSvcConfig lastInitConfig = null;

    private String applicationUuid = null;
    private String publisherUserId = null;
    private boolean beaconOptin = true;
    private boolean foreground = true;
    private boolean background = true;
    private boolean didEverStart = false;
    private int sessionTime = 15;
    private int decisionInterval = 5;
    private int iBeaconCooldown = 60;
    private int feralBeaconCooldown = 120;
    private int locationFeralCooldown = 120;
    private boolean webviewDebugging = false;
    private int locationLogInterval = 1200;
    /**
     * These lists are serialized with the object, so every element put in them must be
     * Serializable or Java serialization of the config throws.
     */
    private List<String> proximityUuids = new LinkedList<>();
    private List<IBeacon> beaconsList = new LinkedList<>();
    private List<UserLocation> locationsList = new LinkedList<>();
    private String instanceId = null;
    private String instanceIdSignature = null;
    /**
     * Default is 600 seconds, that is ten minutes.
     */
    private int initInterval = 10 * 60;
    private long server_time_offset = 0;
    private int monitorSessionTime = 10;
    private int monitorSleepInterval = 60;
    private int monitorMaxSleepInterval = 180;
    private int monitorPercentageDecay = 20;
    private int monitorExpireSeconds = 30;
    private boolean scanSyncEnabled = false;
    private int refreshLocationTimeout = 4;
    /**
     * Defaults to a platform star icon until a caller sets an app resource id.
     */
    private int notificationDrawableId = android.R.drawable.star_on;
    private String notificationChannelId = null;
    private boolean geofencingEnabled = true;
    private int geofencingLocationFetchRetries = 3;
    private boolean enableLocalPushes = true;
    private boolean stopped = false;
    private boolean demoModeOn = false;
    private boolean waitForReady = false;
    private boolean moatEnabled = false;
    private String adUrl = null;
    private boolean enableDebugLog = false;
    private String strategyType = "original";
    /**
     * Generated randomly when an object is first built and has no setter; once committed it is
     * read back with the file, so it stays the same across loads until the file is lost.
     */
    private String notificationSecret = UUID.randomUUID().toString();
    private boolean androidLScanningDisabled = true;
    private boolean scheduledScanJobsEnabled = false;
    /**
     * instance(Context) fills this in for loaded objects that lack it.
     */
    private String lastUpdatedVersion = "309";
    private List<String> deviceLogTypes = new ArrayList<>();

    public int getLocationFeralCooldown() {
        return locationFeralCooldown;
    }

    public void setLocationFeralCooldown(int locationFeralCooldown) {
        this.locationFeralCooldown = locationFeralCooldown;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public boolean isEnableDebugLog() {
        return enableDebugLog;
    }

    public void setEnableDebugLog(boolean enableDebugLog) {
        this.enableDebugLog = enableDebugLog;
    }

    //private constructor to prevent other classes from instantiating this class
    private M2MSvcConfig() {
    }

    /**
     * Returns only what instance(Context) has already loaded; null before the first such call in
     * this process.
     */
    public static synchronized M2MSvcConfig instance() {
        return config;
    }

    public static synchronized M2MSvcConfig instance(Context context) {

        // Loading happens once per process; later calls return the cached object even if the file
        // changes on disk.
        if (config == null) {
            File configFile = getConfigFile(context.getApplicationContext());
            if (configFile.exists()) {
                // A file whose content is not this class leaves config null here, which is logged
                // below and then replaced by defaults.
                Object o = IoUtil.deserializeObject(configFile);
                if (o instanceof M2MSvcConfig) {
                    config = (M2MSvcConfig) o;
                }
                if (config != null) {
                    // A saved object without lastUpdatedVersion gets stopped cleared and the
                    // version filled in; these changes live only in memory until commit(Context)
                    // is called.
                    if (config.lastUpdatedVersion == null) {
                        Log.PUB_INFO.i("inmarket.M2M", "does not have lastUpdatedVersion");
                        config.stopped = false;
                        config.lastUpdatedVersion = "309";
                    } else {
                        Log.PUB_INFO.i("inmarket.M2M", "lastUpdatedVersion :" + config.lastUpdatedVersion);
                    }
                } else {
                    Log.PUB_INFO.i("inmarket.M2M", "Incompatible  M2MSvcConfig Class");
                }
            }
            // No saved or compatible config: start with defaults
            if (config == null) {
                // A fresh object carries the field defaults declared above, including a new
                // notificationSecret.
                config = new M2MSvcConfig();
            }
        }
        return config;
    }

    public void onInitSuccess(Context context) {

    }

    public void onInitFailed(Context context) {

    }

    public M2MSvcConfig commit(Context context) {
        // Same lock as the static synchronized instance methods, so a save cannot interleave with
        // the first load.
        synchronized (M2MSvcConfig.class) {
            Log.PUB_INFO.i("inmarket.M2M", "Stop Flag is " + stopped);
            // Writes every non-transient field, replacing the previous file content.
            IoUtil.serializeObject(getConfigFile(context.getApplicationContext()), this);
            return this;
        }
    }

    public void setInitInterval(int sec) {
        this.initInterval = sec;
    }

    public int getInitInterval() {
        return initInterval;
    }

    public boolean getBeaconOptin() {
        return beaconOptin;
    }

    /**
     * Setters that return this allow several changes to be chained before a single
     * commit(Context).
     */
    public M2MSvcConfig setBeaconOptin(boolean beaconOptin) {
        this.beaconOptin = beaconOptin;
        return this;
    }

    public boolean monitorInForeground() {
        return foreground;
    }

    public M2MSvcConfig setForeground(boolean foreground) {
        this.foreground = foreground;
        return this;
    }

    public boolean monitorInBackground() {
        return background;
    }

    public M2MSvcConfig setBackground(boolean background) {
        this.background = background;
        return this;
    }

    public int getSessionTime() {
        return sessionTime;
    }

    public M2MSvcConfig setSessionTime(int time) {
        sessionTime = time;
        return this;
    }

    public int getDecisionInterval() {
        return decisionInterval;
    }

    public M2MSvcConfig setDecisionInterval(int interval) {
        decisionInterval = interval;
        return this;
    }

    public int getIBeaconCooldown() {
        return iBeaconCooldown;
    }

    public M2MSvcConfig setIBeaconCooldown(int cooldown) {
        iBeaconCooldown = cooldown;
        return this;
    }

    public int getFeralBeaconCooldown() {
        return feralBeaconCooldown;
    }

    public void setFeralBeaconCooldown(int feralBeaconCooldown) {
        this.feralBeaconCooldown = feralBeaconCooldown;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this config directly; they still
     * need commit(Context) to persist.
     */
    public List<String> getProximityUuids() {
        return proximityUuids;
    }

    public M2MSvcConfig setProximityUuids(List<String> uuids) {
        proximityUuids = uuids;
        return this;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * instanceId must be non-null for shouldStart() to return true.
     */
    public M2MSvcConfig setInstanceId(String id) {
        instanceId = id;
        return this;
    }

    public String getInstanceIdSignature() {
        return instanceIdSignature;
    }

    public M2MSvcConfig setInstanceIdSignature(String instanceIdSignature) {
        this.instanceIdSignature = instanceIdSignature;
        return this;
    }

    public int getMonitorSessionTime() {
        return monitorSessionTime;
    }

    public void setMonitorSessionTime(int monitorSessionTime) {
        this.monitorSessionTime = monitorSessionTime;
    }

    public int getMonitorSleepInterval() {
        return monitorSleepInterval;
    }

    public void setMonitorSleepInterval(int monitorSleepInterval) {
        this.monitorSleepInterval = monitorSleepInterval;
    }

    public int getGeofenceLocRefreshRetries() {
        return geofencingLocationFetchRetries;
    }

    public void setGeofenceLocRefreshRetries(int count) {
        this.geofencingLocationFetchRetries = count;
    }

    public int getNotificationDrawableId() {
        return notificationDrawableId;
    }

    public void setNotificationDrawableId(int notificationDrawableId) {
        this.notificationDrawableId = notificationDrawableId;
    }

    @Override
    public boolean isOptedInForGeofencing() {
        return geofencingEnabled;
    }

    public void setOptInForGeofencing(boolean geofencingEnabled) {
        this.geofencingEnabled = geofencingEnabled;
    }

    @Override
    public boolean isOptedInForPush() {
        return enableLocalPushes;
    }

    public void setOptInForPush(boolean enableLocalPushes) {
        this.enableLocalPushes = enableLocalPushes;
    }

    @Override
    public boolean isWaitForReady() {
        return waitForReady;
    }

    public void setWaitForReady(boolean waitForReady) {
        this.waitForReady = waitForReady;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * While true, shouldStart() returns false regardless of the other fields.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public boolean isDemoModeOn() {
        return demoModeOn;
    }

    public void setDemoModeOn(boolean demoModeOn) {
        this.demoModeOn = demoModeOn;
    }

    public String getPublisherUserId() {
        return publisherUserId;
    }

    public void setPublisherUserId(String publisherUserId) {
        this.publisherUserId = publisherUserId;
    }

    public String getApplicationUuid() {
        return applicationUuid;
    }

    public void setApplicationUuid(String applicationUuid) {
        this.applicationUuid = applicationUuid;
    }

    /**
     * Uses no config state: scans every network the ConnectivityManager reports and returns true
     * at the first one in the CONNECTED state. Returns false when the service is missing, the
     * array is null, or no entry is connected.
     */
    public boolean isNetworkAvailable(Context context) {
        boolean networkAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        networkAvailable = true;
                        break;
                    }
                }
            }
        }
        return networkAvailable;
    }

    public long getServer_time_offset() {
        return server_time_offset;
    }

    public void setServer_time_offset(long server_time_offset) {
        this.server_time_offset = server_time_offset;
    }

    public String getStrategyType() {
        return strategyType;
    }

    public void setStrategyType(String strategyType) {
        this.strategyType = strategyType;
    }

    public List<IBeacon> getBeaconsList() {
        return beaconsList;
    }

    public void setBeaconsList(List<IBeacon> beaconsList) {
        this.beaconsList = beaconsList;
    }

    public List<UserLocation> getLocationsList() {
        return locationsList;
    }

    public void setLocationsList(List<UserLocation> locationsList) {
        this.locationsList = locationsList;
    }

    public String getNotificationSecret() {
        return notificationSecret;
    }

    private static File getConfigFile(Context context) {
        // Android may delete cache files when storage runs low; the next process then starts from
        // defaults.
        File dir = context.getApplicationContext().getCacheDir();
        return new File(dir, M2M_CONFIG_FILE);
    }

    public int getMonitorExpireSeconds() {
        return monitorExpireSeconds;
    }

    public void setMonitorExpireSeconds(int monitorExpireSeconds) {
        this.monitorExpireSeconds = monitorExpireSeconds;
    }

    public int getRefreshLocationTimeout() {
        return refreshLocationTimeout;
    }

    public void setRefreshLocationTimeout(int refreshLocationTimeout) {
        this.refreshLocationTimeout = refreshLocationTimeout;
    }

    public boolean getDidEverStart() {
        return didEverStart;
    }

    /**
     * Must be true for shouldStart() to return true.
     */
    public void setDidEverStart(boolean didEverStart) {
        this.didEverStart = didEverStart;
    }

    /**
     * Checks run in a fixed order and only the first failing reason is logged; for example stopped
     * true together with didEverStart false logs "stopped". Returns true only when the service is
     * not stopped, has started before and has an instance id.
     */
    public boolean shouldStart() {
        String shouldStartReasoning = null;
        if (stopped) {
            shouldStartReasoning = "stopped";
        } else if (!didEverStart) {
            shouldStartReasoning = "never started";
        } else if (instanceId == null) {
            shouldStartReasoning = "instance id is null";
        }
        boolean shouldStart = shouldStartReasoning == null;
        Log.v(TAG, "shouldStart() - M2M Service Config SHOULD START?  "
                + ((shouldStart) ? "YES" : "NO (" + shouldStartReasoning + ")"));
        return shouldStart;
    }

    public int getMonitorMaxSleepInterval() {
        return monitorMaxSleepInterval;
    }

    public void setMonitorMaxSleepInterval(int monitorMaxSleepInterval) {
        this.monitorMaxSleepInterval = monitorMaxSleepInterval;
    }

    public int getMonitorPercentageDecay() {
        return monitorPercentageDecay;
    }

    public void setMonitorPercentageDecay(int monitorPercentageDecay) {
        this.monitorPercentageDecay = monitorPercentageDecay;
    }

    public boolean isWebviewDebugging() {
        return webviewDebugging;
    }

    public void setWebviewDebugging(boolean webviewDebugging) {
        this.webviewDebugging = webviewDebugging;
    }

    public void setNotificationChannelId(String channelId) {
        this.notificationChannelId = channelId;
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    public Boolean isScanSyncEnabled() {
        return scanSyncEnabled;
    }

    /**
     * The Boolean parameter is unboxed into a primitive field, so passing null throws
     * NullPointerException.
     */
    public void setScanSyncEnabled(Boolean scanSyncEnabled) {
        this.scanSyncEnabled = scanSyncEnabled;
    }

    public boolean isMoatEnabled() {
        return moatEnabled;
    }

    public void setMoatEnabled(boolean moatEnabled) {
        this.moatEnabled = moatEnabled;
    }

    public boolean isAndroidLScanningDisabled() {
        return androidLScanningDisabled;
    }

    public void setAndroidLScanningDisabled(boolean androidLScanningDisabled) {
        this.androidLScanningDisabled = androidLScanningDisabled;
    }

    public void setScheduledScanJobsEnabled(boolean enabled) {
        scheduledScanJobsEnabled = enabled;
    }

    public boolean isScheduledScanJobsEnabled() {
        return scheduledScanJobsEnabled;
    }

    public void setLocationLogInterval(int locationLogInterval) {
        this.locationLogInterval = locationLogInterval;
    }

    public int getLocationLogInterval() {
        return locationLogInterval;
    }

    public void setDeviceLogTypes(List<String> deviceLogTypes) {
        this.deviceLogTypes = deviceLogTypes;
    }

    public List<String> getDeviceLogTypes() {
        return deviceLogTypes;
    }
}
