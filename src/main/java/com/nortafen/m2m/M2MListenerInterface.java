package com.nortafen.m2m;

import org.json.JSONObject;

/**
 * What the SDK tells the host app; register one with M2MBeaconMonitor.initApplication,
 * startM2MService or registerListener. M2MListener implements every method with a log line.
 */
public interface M2MListenerInterface {
    /**
     * Gets the whole config of a server "info" action, as DecisionInfoActionHandler passes it.
     */
    void onM2mDecisionWithData(JSONObject data);

    void engagementReceived();

    void engagementShowing();

    void engagementDismissed();

    void engagementNotAvailable();

    void onStartM2MService();

    void onAvailableOpps(JSONObject data);

    /**
     * Gets the JSON of a "detection-notify" action.
     */
    void onDetection(JSONObject data);

    void onError(JSONObject data);
}
