/*
 * Posts a local notification built from the "message" field when the app is in the background. It
 * records this config as the last local push and, unless silent, registers the "tapped" actions as
 * deferred handlers.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPushActionHandler extends ActionHandler {

    /**
     * Differs from the id used by PublisherPushActionHandler.
     */
    public static final int NOTIFICATION_ID = 323000002;
    private static String TAG = "inmarket." + LocalPushActionHandler.class.getCanonicalName();
    /**
     * Set through setSilent before running; when true, tap actions are not registered and the flag
     * is forwarded to sendNotification.
     */
    private boolean silent = false;

    public LocalPushActionHandler(JSONObject config) {
        super(config);
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    protected void handle(ActionHandlerContext context) {
        Log.v(TAG, "Executing local push");
        State.singleton().getDecisionData().setLastLocalPushHandler(config);
        String messageToDisplay = config.optString("message");
        // Title and body both come from the single "message" string through UiUtil.
        String title = UiUtil.getTitle(messageToDisplay);
        String message = UiUtil.getMessage(messageToDisplay , title);
        if (!silent) {
            Object actionHandlerObject = config.opt("tapped");
            try {
                // Without a "tapped" key, null is passed on.
                State.singleton().getDecisionData().addDeferredActionHandler(actionHandlerObject);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
        }

        try {
            if (messageToDisplay != null) {
                // While the app is in the foreground nothing is posted; the case is only logged.
                if (! State.singleton().isForeground(context.androidContext())) {

                    UiUtil.sendNotification(context.androidContext(), NOTIFICATION_ID, title,  message, silent);
                } else {
                    Log.e(TAG, "App is in Foreground, no local push");
                }
            } else {
                Log.e(TAG, "Message is null");
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException", e);
        }
    }
}
