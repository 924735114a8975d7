/*
 * Provides a default listener whose callbacks only log. The decision, available-opps and detection
 * callbacks write the JSON payload to the verbose log through toString, so a null payload throws
 * there; the engagement and service-start callbacks write a fixed message to the public info log,
 * and onError does nothing. A subclass can override just the events it cares about.
 */
package com.nortafen.m2m;

import com.nortafen.m2m.internal.log.Log;

import org.json.JSONObject;

public class M2MListener implements M2MListenerInterface {
    private static String TAG = "inmarket." + M2MListener.class.getSimpleName();

    @Override
    public void onM2mDecisionWithData(JSONObject data) {
        Log.v(TAG, "on M2M Decision " + data.toString());
    }

    @Override
    public void engagementReceived() {
        Log.PUB_INFO.i("inmarket.M2M", "Engagement Received");
    }

    @Override
    public void engagementShowing() {
        Log.PUB_INFO.i("inmarket.M2M", "Showing Engagement");
    }

    @Override
    public void engagementDismissed() {
        Log.PUB_INFO.i("inmarket.M2M", "Dismiss Engagement");
    }

    @Override
    public void engagementNotAvailable() {
        Log.PUB_INFO.i("inmarket.M2M", "No Engagement Available");
    }

    @Override
    public void onStartM2MService() {
        Log.PUB_INFO.i("inmarket.M2M", "M2M SDK has been initialized");
    }

    @Override
    public void onAvailableOpps(JSONObject data) {
        Log.v(TAG, "Available Checkin Oppurtunites " + data.toString());
    }

    @Override
    public void onDetection(JSONObject data) {
        Log.v(TAG, "Available Checkin Oppurtunites " + data.toString());
    }

    /**
     * Errors are dropped silently unless a subclass overrides this method.
     */
    @Override
    public void onError(JSONObject data) { }
}
