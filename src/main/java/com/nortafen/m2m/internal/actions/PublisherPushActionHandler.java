/*
 * Shows the publisher's notification, with title and body taken from State and their placeholders
 * filled. Any "tapped" actions are built into handlers and registered as deferred.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PublisherPushActionHandler extends ActionHandler {

    private static String TAG = "inmarket." + PublisherPushActionHandler.class.getCanonicalName();
    private static final int NOTIFICATION_ID = 323000001;

    public PublisherPushActionHandler(JSONObject config) {
        super(config);
    }

    @Override
    protected void handle(ActionHandlerContext context) {
        String title = context.replaceFields(State.singleton().getPublisherNotifyTitle());
        String message = context.replaceFields(State.singleton().getPublisherNotify());

        Object actionHandlerObject = this.config.opt("tapped");

        if (actionHandlerObject != null) {
            try {
                try {
                    // Unlike LocalPushActionHandler, the tapped JSON becomes handler objects
                    // before deferral; a factory or JSON failure skips registration, but the
                    // notification still goes out.
                    State.singleton().getDecisionData().addDeferredActionHandler(Type.factory(actionHandlerObject));
                } catch (JSONException e) {
                    Log.w(TAG, "JSONException", e);
                }
            } catch (ActionHandlerFactoryException e) {
                Log.e(TAG, "ClassNotFoundException", e);
            }
        }
        try {
            // A null title suppresses the notification entirely, while a null message becomes an
            // empty body; nothing is posted while the app is in the foreground.
            if (! State.singleton().isForeground(context.androidContext()) && title != null) {
                UiUtil.sendNotification(context.androidContext(), NOTIFICATION_ID, title, (message != null) ? message : "", false);
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ActionHandlerFactoryException", e);
        }
    }
}
