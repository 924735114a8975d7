/*
 * Opens the publisher link stored in State after filling its {key} placeholders from the context.
 * Like the deep-link handler, it goes through a background task and then posts the activity start
 * to the main thread. It differs in parsing the link with default intent-URI flags and, on newer
 * platforms, clearing the target task.
 */
package com.nortafen.m2m.internal.actions;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ExecutorUtil;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class PublisherLinkActionHandler extends ActionHandler {

    private static String TAG = "inmarket." + PublisherLinkActionHandler.class.getCanonicalName();

    public PublisherLinkActionHandler(JSONObject config) {
        super(config);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void handle(final ActionHandlerContext context) {
        // A null publisher link stays null through replaceFields, so nothing is scheduled.
        final String url = context.replaceFields(State.singleton().getPublisherLink());

        if (url != null) {
            ExecutorUtil.executeTask(new Runnable() {
                @Override
                public void run() {
                    final Context androidContext = context.androidContext();

                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent intent = null;

                                try {
                                    // Parsed without URI_INTENT_SCHEME and, unlike
                                    // AdDeepLinkActionHandler, without clearing any component or
                                    // selector the parsed intent carries.
                                    intent = Intent.parseUri(url, 0);
                                } catch (URISyntaxException use) {
                                    Log.w(TAG, "Unable to parse url " + url, use);
                                }

                                if (intent == null) {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                }

                                if (M2mConstants.GTE_HONEYCOMB) {
                                    // CLEAR_TASK, which only works together with NEW_TASK, empties
                                    // the task the activity lands in before starting it; older
                                    // platforms lack that flag and get NEW_TASK alone.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                } else {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }

                                androidContext.startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                Log.w(TAG, "PublisherLinkActionHandler::handle() - Unable to find activity for publisher link " + url, anfe);
                            }
                        }
                    });
                }
            });
        }
    }
}
