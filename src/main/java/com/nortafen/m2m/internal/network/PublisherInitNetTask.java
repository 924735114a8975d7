/*
 * Collects device, app and registration details, sends them in the POST body for /publisher/init,
 * and applies the server's reply to local settings. The constructor reads package info, carrier,
 * battery level, device uuid, location permission and the stored wait-for-ready flag. The
 * application uuid, publisher user id, push, demo, geofencing and stopped fields are not set here
 * and go out as null or false unless assigned before postBody runs. On success parseJson copies
 * the reply into M2MSvcConfig and GeofenceConfig, commits them and restarts location updates when
 * the geofence settings changed; on error the failure is recorded and announced.
 */
package com.nortafen.m2m.internal.network;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.LocationUtil;
import com.nortafen.m2m.internal.util.M2MUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publisher Init task, to upload some basic device and registration state and download the latest config
 * <p/>
 * /publisher/init
 */
public class PublisherInitNetTask extends PostNetworkTask {
    public String uuid;
    public String uuidType;
    public Context context;

    public String applicationName;
    public String packageName;
    public String versionName;
    public String versionCode;
    public String carrier;
    /**
     * Percentage from getBatteryLevel, or -1 when the level is unknown.
     */
    public float batteryLevel;
    public boolean stopped;

    /**
     * Not filled by this class; postBody sends whatever the caller assigned.
     */
    public String applicationUuid;
    public String publisherUserId;
    public boolean enablePushMessage;
    public boolean demoModeOn;
    public boolean geofencingEnabled;
    /**
     * Overwritten in the constructor; postBody only reports "always" or "notDetermined" from it.
     */
    public boolean locationPermission = false;
    public boolean waitForReady;

    public PublisherInitNetTask(Context context) {
        this.context = context;
        // If the package lookup fails, the four app fields stay null, and org.json's put drops a
        // key whose value is null, so those keys are left out of the body.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            applicationName = info.applicationInfo
                    .loadLabel(manager).toString();
            packageName = info.packageName;
            versionName = info.versionName;
            versionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        carrier = manager.getNetworkOperatorName();

        batteryLevel = getBatteryLevel(context);

        // Read once at construction, so later changes in State are not picked up by this task.
        this.uuid = State.singleton().getDeviceUuid();
        this.uuidType = State.singleton().getDeviceUuidSource();

        locationPermission = M2MBeaconMonitor.checkLocationPermission(context);
        // Taken from the stored config, which parseJson later overwrites with the server's value.
        waitForReady = M2MSvcConfig.instance(context).isWaitForReady();
    }

    /**
     * Adds every field to the JSON object passed in and returns that same object.
     */
    @Override
    public JSONObject postBody(JSONObject json) throws JSONException {
        json.put("uuid", uuid);
        json.put("uuid_type", uuidType);
        json.put("platform", "android");
        json.put("device_model", Build.MODEL);
        json.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        json.put("carrier", carrier);
        json.put("battery_level", String.valueOf(batteryLevel));
        json.put("remote_notifications_enabled", String.valueOf(new M2MUtil(context).areNotificationsEnabled()));
        // bluetooth_enabled is added only when this permission is granted and a default adapter
        // exists; a SecurityException from isEnabled falls back to "false".
        boolean hasBluetoothPermission = (ContextCompat.checkSelfPermission(context.getApplicationContext(),
                Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED);
        json.put("bluetooth_permission", String.valueOf(hasBluetoothPermission));
        if (hasBluetoothPermission) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                String bluetoothEnabled = "false";
                try {
                    bluetoothEnabled = String.valueOf(bluetoothAdapter.isEnabled());
                } catch (SecurityException e) {
                }
                json.put("bluetooth_enabled", bluetoothEnabled);
            }
        }
        json.put("app_uuid", applicationUuid);
        json.put("pub_uid", publisherUserId);
        // Flags go out as "1"/"0" strings, while the notification and Bluetooth keys above use
        // "true"/"false" strings.
        json.put("enable_local_push", enablePushMessage ? "1" : "0");
        json.put("demo_mode", demoModeOn ? "1" : "0");
        json.put("geofencing_enabled", geofencingEnabled ? "1" : "0");
        json.put("stopped", stopped ? "1" : "0");
        json.put("m2m_rels", "309");
        json.put("app_name", applicationName);
        json.put("app_pkg", packageName);
        json.put("app_build", versionName);
        json.put("app_rels", versionCode);
        // Whole seconds since the epoch; integer division drops the milliseconds, e.g. 12345999 ms
        // becomes "12345".
        json.put("client_timestamp", String.valueOf((new Date().getTime() / 1000)));
        json.put("location_permission", (locationPermission ? "always" : "notDetermined"));
        json.put("limit_ad_tracking", (State.singleton().getLimitAdTracking() ? "1" : "0"));
        json.put("wait_for_ready", (waitForReady ? "1" : "0"));
        return json;
    }

    /**
     * A null receiver returns the last sticky battery broadcast without registering anything. For
     * example, level 45 with scale 50 gives 0.9 * 100 = 90.0; a missing intent or extra returns
     * -1.
     */
    public float getBatteryLevel(Context context) {
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = -1;
        int scale = -1;
        if (batteryIntent != null) {
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        if (level == -1 || scale == -1) {
            return (float) -1.0;
        }
        return ((float) level / (float) scale) * 100.0f;
    }

    @Override
    public String urlPath() {
        return "/publisher/init";
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        Log.NETWORK.v("inmarket.M2M-Network", "parseJson() - Parsing json for Publisher Init: " + json.toString());
        // If we get this far it is safe to say we had a successful initialization with our server so we
        // can properly manage the sync process for initialization
        State.setInitIntervalPreference(this.context, System.currentTimeMillis() / 1000);

        // The geofence hash is taken before any edits so the check near the end can tell whether
        // the server changed those settings.
        M2MSvcConfig config = M2MSvcConfig.instance(context.getApplicationContext());
        GeofenceConfig geofenceConfig = GeofenceConfig.load(context.getApplicationContext());
        int geofenceConfigHash = geofenceConfig.hashCode();

        if (json.has("config")) {
            JSONObject configBody = json.getJSONObject("config");

            // Every key is optional: a missing key falls back to the default shown, and an on/off
            // value is true only when it equals 1, e.g. "foreground": 0 gives false.
            config.setBeaconOptin(configBody.optInt("beacon_optin", 1) == 1);
            config.setForeground(configBody.optInt("foreground", 1) == 1);
            config.setBackground(configBody.optInt("background", 1) == 1);
            config.setSessionTime(configBody.optInt("session_time", 15));
            config.setDecisionInterval(configBody.optInt("decision_interval", 5));
            config.setIBeaconCooldown(configBody.optInt("ibeacon_cooldown", 120));
            config.setFeralBeaconCooldown(configBody.optInt("feral_beacon_cooldown", 120));
            config.setMonitorSessionTime(configBody.optInt("monitor_session_time", 10));
            config.setMonitorSleepInterval(configBody.optInt("monitor_sleep_interval", 60));
            config.setMonitorMaxSleepInterval(configBody.optInt("monitor_max_sleep_interval", 180));
            config.setMonitorPercentageDecay(configBody.optInt("monitor_decay_percentage", 20));
            config.setMonitorExpireSeconds(configBody.optInt("monitor_expire_seconds", 30));
            config.setInitInterval(configBody.optInt("init_interval", 600));
            config.setDemoModeOn(configBody.optInt("demo_mode", 0) == 1);
            config.setWebviewDebugging(configBody.optInt("webview_debugging", 0) == 1);
            config.setOptInForPush(configBody.optInt("local_push_optin", 1) == 1);
            config.setOptInForGeofencing(configBody.optInt("geofence_optin", 1) == 1);
            config.setGeofenceLocRefreshRetries(configBody.optInt("geofence_loc_refresh_retries", 3));
            // No default is given here, so a missing key sets 0.
            config.setRefreshLocationTimeout(configBody.optInt("beacon_location_refresh_timeout"));
            config.setWaitForReady(configBody.optInt("wait_for_ready", 0) == 1);
            config.setMoatEnabled(configBody.optInt("enable_moat", 0) == 1);
            config.setScanSyncEnabled(configBody.optInt("scan_sync_enabled", 1) == 1);
            config.setScheduledScanJobsEnabled(configBody.optInt("scheduled_scan_jobs_enabled", 0) == 1);
            config.setAndroidLScanningDisabled(configBody.optInt("android_l_scanning_disabled", 1) == 1);
            config.setLocationLogInterval(configBody.optInt("location_log_interval", 1200));

            // A comma-separated list; entries are not trimmed, and an empty or missing value
            // splits into one empty string, so the list is never empty.
            String deviceLogString = configBody.optString("device_log_types", "");
            String[] types = deviceLogString.split(",");
            List<String> typeList = new ArrayList<>();
            Collections.addAll(typeList, types);
            config.setDeviceLogTypes(typeList);

            // Geofencing config
            geofenceConfig.sleepSeconds = configBody.optInt("geofence_normal_sleep", 300);
            // The server sends feet; the value is converted to meters and truncated to an int by
            // the cast.
            geofenceConfig.topOppRange = (int) LocationUtil.convertFeetToMeters(configBody.optDouble("geofence_topopps_dist", 300.0));
            geofenceConfig.desiredAccuracy = (int) LocationUtil.convertFeetToMeters(configBody.optInt("geofence_desired_accuracy", 100));
            geofenceConfig.desiredAccuracyTimeout = (int) configBody.optDouble("geofence_desired_accuracy_timeout", 10);
            geofenceConfig.locationRefreshAccuracyCheckEnabled = (configBody.optInt("location_refresh_accuracy_check_enabled", 0) == 1);
            geofenceConfig.locationUpdatePriority = configBody.optInt("location_update_priority", 102); // defaults to LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            geofenceConfig.minDistanceForLocationUpdate = configBody.optInt("min_distance_location_update", 1000);
            geofenceConfig.geofenceExpiryInterval = configBody.optInt("geofence_expiry_interval", 3600);
            geofenceConfig.minDwellTimeForValidEntry = configBody.optInt("dwell_time", 0);
            geofenceConfig.boundaryRegionRadius = configBody.optInt("boundary_region_radius", 500);
            geofenceConfig.locationExitsEnabled = (configBody.optInt("location_exits_enabled", 0) == 1);
            geofenceConfig.locationUpdateFastestInterval = configBody.optInt("fastest_update_interval", 0);

            // Geofence settings are saved only when the reply has a config object; otherwise the
            // loaded values are left as they were.
            geofenceConfig.save();
        }

        // optString gives an empty string for a missing id or signature, which replaces any stored
        // value.
        if (json.has("instance")) {
            JSONObject instanceBody = json.getJSONObject("instance");
            Log.v("inmarket.M2M-Network", "parseJson() - PublisherInit: Got instance object: " + instanceBody.toString());


            config.setInstanceId(instanceBody.optString("id"));
            config.setInstanceIdSignature(instanceBody.optString("signature"));
        }

        if (json.has("proximity_uuids")) {
            JSONArray uuids = json.getJSONArray("proximity_uuids");

            // Handle changes to our proximity UUIDs...
            List<String> proximityUUIDs = config.getProximityUuids();
            // The config's own list is cleared and refilled in place, so the reply replaces the
            // UUIDs rather than adding to them; without this key the stored list is kept.
            proximityUUIDs.clear();

            for (int i = 0; i < uuids.length(); i++) {
                // Upper-cased so the stored UUIDs share one case whatever case the server sends.
                proximityUUIDs.add(uuids.getString(i).toUpperCase());
            }
        }

        // Config is committed before onInitSuccess and postInit so that code reacting to the init
        // sees the new values.
        config.commit(context);
        config.onInitSuccess(context);
        Log.PUB_INFO.i("inmarket.M2M", "Successful PublisherInit");

        // Restart Location Manager if the geofence config changed
        if (geofenceConfigHash != geofenceConfig.hashCode()) {
            // Runs only when the hash differs from the one taken before the edits, so an unchanged
            // geofence config does not restart location updates.
            LocationManager.restartService(this.context);
        }

        // Sent last, after config is committed and any location restart has been requested.
        M2MServiceUtil.postInit(context);
    }

    @Override
    public void onError(M2MError error) {
        // The base class handles the error first; the failure is then recorded on the config
        // loaded through State's context rather than this task's context.
        super.onError(error);

        // Record the init failure.
        M2MSvcConfig.instance(State.singleton().getContext()).onInitFailed(State.singleton().getContext());

        // Let anyone interested know that init failed.
        M2MServiceUtil.postInitFailure(context);
    }
}
