/*
 * Prepares shared state at start-up. It writes device details into the VELRINIAPrefs preferences
 * and then initialises the HTTP client and the user model with them. It also creates Google
 * Analytics trackers lazily, one per TrackerName, and caches them for reuse.
 */
package com.velrinia.tv;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.velrinia.tv.model.User;
import com.velrinia.tv.network.VELRINIAClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;

public class VELRINIAApp extends Application {

    public static int GENERAL_TRACKER = 0;
    /** The phone screens' theme: 0 the default (light) one, else the night one. */
    public static int currentTheme = 0;
    private static final String PROPERTY_ID = "UA-XXXXXXX-X";
    /**
     * Cache filled by getTracker and accessed only inside that synchronized method.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();


    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }


    /**
     * Preferences are written first and the result is handed to VELRINIAClient.init; HTTP caching
     * is enabled before that init.
     */
    public static void initStaticLibs(Context context) {
        SharedPreferences prefs = null;
        prefs = setUserDefaultsAndPreferences(prefs, context);

        VELRINIAClient.enableHttpCaching(context);
        VELRINIAClient.init(prefs, context);
        User.init(context);

    }

    /**
     * Passing null makes it open VELRINIAPrefs itself. Every path returns a fresh handle to the
     * same preferences.
     */
    public static SharedPreferences setUserDefaultsAndPreferences(SharedPreferences prefs,
                                                                  Context context) {
        if (prefs == null)
            prefs = context.getSharedPreferences("VELRINIAPrefs", 0);

        String abiString = "N/A";
        try {
            // Reads Build.CPU_ABI by reflection; any failure keeps the value N/A.
            Class<?> c = Class.forName("android.os.Build");
            Field f = c.getDeclaredField("CPU_ABI");
            abiString = String.valueOf(f.get(null));
        } catch (Exception e) {
        }

        Editor editor = prefs.edit();

        // Counts launches under RATEAPP, so 0 becomes 1, then 2, and so on. A stored -1 stops the
        // counting.
        int appEvents = prefs.getInt("RATEAPP", 0);
        if (appEvents != -1) {
            appEvents++;
            editor.putInt("RATEAPP", appEvents);
            editor.commit();
        }

        String deviceId = prefs.getString("device_id", "#FFFFFF");
        // When the comparison with the #FFFFFF or ffffff marker holds, a device_id is built from
        // the secure Android ID and the Wi-Fi MAC address joined by an underscore, and HD is
        // switched off at the same time.
        if (deviceId == "#FFFFFF" || deviceId == "ffffff") {
            WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wimanager.getConnectionInfo();
            Log.v("VELRINIA", "Wifi Status : " + wifiInfo.toString());
            String macAddress = wifiInfo.getMacAddress();
            editor.putString("device_id", Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID)
                    + "_" + macAddress);

            editor.putBoolean("enable_hd", false);
        }

        editor.putString("cpu", abiString);
        String deviceType = Build.PRODUCT;
        // Build.PRODUCT is URL-encoded before storing. If encoding fails, the method returns early
        // and the cpu, product and device_id edits are never committed.
        try {
            deviceType = URLEncoder.encode(Build.PRODUCT, "UTF-8");
        } catch (Exception e) {
            Log.v("On Search Click", "Error encoding URL");
            return context.getSharedPreferences("VELRINIAPrefs", 0);
        }
        editor.putString("product", deviceType);

        editor.commit();
        return context.getSharedPreferences("VELRINIAPrefs", 0);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        initStaticLibs(this);
    }

    /**
     * Synchronized so that concurrent callers get a single tracker per name. Each new tracker
     * turns on auto activity reports, verbose logging and advertising-ID collection.
     * ECOMMERCE_TRACKER uses the app_tracker configuration.
     */
    synchronized public Tracker getTracker(TrackerName trackerName) {
        if (!mTrackers.containsKey(trackerName)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            analytics.enableAutoActivityReports(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            Tracker t;
            if (trackerName == TrackerName.APP_TRACKER) {

                t = analytics.newTracker(R.xml.app_tracker);
            } else if (trackerName == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.app_tracker);
            }

            t.enableAdvertisingIdCollection(true);

            mTrackers.put(trackerName, t);
        }
        return mTrackers.get(trackerName);
    }


}
