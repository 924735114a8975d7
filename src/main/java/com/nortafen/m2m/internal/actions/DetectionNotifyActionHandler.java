package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.M2MServiceUtil;

import org.json.JSONObject;

/**
 * The server's "detection-notify" action: tells the host app's listeners (onDetection, on the
 * main thread) that a beacon of its was detected, with the action as the payload.
 */
public class DetectionNotifyActionHandler extends ActionHandler {

    public DetectionNotifyActionHandler(JSONObject config) {
        super(config);
    }

    @Override
    protected void handle(ActionHandlerContext context) {
        // The config goes on as it is; the context is not used.
        M2MServiceUtil.notifyAMIBeacon(config);
    }
}
