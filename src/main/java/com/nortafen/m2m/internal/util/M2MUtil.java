/*
 * Checks device capabilities through the stored Context: Bluetooth beacon availability via the
 * AltBeacon BeaconManager, and whether notifications are enabled.
 */
package com.nortafen.m2m.internal.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import org.altbeacon.beacon.BeaconManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class M2MUtil {
    Context context = null;

    public M2MUtil(Context ctx) {
        context = ctx;
    }

 

    /**
     * Returns Boolean false when beacons are unavailable, true when they are, or the caught
     * Exception itself, so callers must check the type of the result.
     */
    public Object verifyBluetooth() {

        try {
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
            if (!beaconManager.checkAvailability()) {
                return false;
            }
        } catch (Exception e) {
            return e;
            
        }

        return true;

    }

    public boolean areNotificationsEnabled() {

        Boolean rc = true;
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        try {
            // Looked up by reflection; if the method is absent the result stays true, while access
            // or invocation failures are rethrown unchecked.
            Method m = manager.getClass().getMethod("areNotificationsEnabled");
            rc = (Boolean)m.invoke(manager);
        } catch (NoSuchMethodException e) {
            // method not available, assume notifications are enabled
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        return rc;
    }
}
