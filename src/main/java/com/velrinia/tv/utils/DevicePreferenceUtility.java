/*
 * Stores and reads strings in a private "device_preference" SharedPreferences file, kept apart
 * from the user session file.
 */
package com.velrinia.tv.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DevicePreferenceUtility {

    public  static final String DEVICE_PREFERENCE = "device_preference";


    public static void saveDeviceID(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DEVICE_PREFERENCE,
                Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously, unlike commit, though reads in this process see the
        // value at once.
        editor.apply();
    }


    public static String getDeviceID(Context context, String key, String defaultValue) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(DEVICE_PREFERENCE,
                Context.MODE_PRIVATE);
        // Returns defaultValue when nothing was saved under key.
        return sharedPrefs.getString(key, defaultValue);
    }
}
