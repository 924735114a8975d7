/*
 * Shows the queued interstitial by launching the web view activity, unless a non-sniff-and-tell
 * engagement has expired. For an expired engagement it reports an error to the listeners, once
 * directly and once from the main thread. It then runs the "dismissed" handlers and returns
 * without launching. For a live one it registers the "dismissed" JSON as deferred handlers before
 * launching.
 */
package com.nortafen.m2m.internal.actions;

import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.webview.M2MWebViewActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayInterstitialActionHandler extends ActionHandler {

    private static String TAG = "inmarket." + DisplayInterstitialActionHandler.class.getSimpleName();

    public DisplayInterstitialActionHandler(JSONObject config) {
        super(config);
    }

    @Override
    protected void handle(ActionHandlerContext context) {

        Log.v(TAG, "Display action handler with " + config.toString());
        // Sniff-and-tell displays skip the expiry checks and "dismissed" handling and go straight
        // to the launch.
        boolean sniffAndTell = config.optBoolean("sniffandtell");


        if (!sniffAndTell) {
            Object actionHandlerObject = config.opt("dismissed");
            long timestamp = config.optLong("timestamp");
            long expiredMs = config.optLong("expiration");
            long currentSecs = System.currentTimeMillis() / 1000;
            long expireDtime = config.optLong("expire_dtime", -1);
            // Two tests, both against epoch seconds: an absolute expire_dtime when present, or
            // timestamp plus expiration. With timestamp 1000 and expiration 300, the display
            // counts as expired once the clock reaches 1300; with both fields missing the sum is
            // 0, so the display always counts as expired.
            boolean expired = (expireDtime != -1) && (expireDtime <= currentSecs);

            if (expired || (timestamp + expiredMs <= currentSecs)) {
                M2MError e = new M2MError(-400, "The pending engagement has expired");
                Log.PUB_INFO.e("inmarket.M2M", "Error:" + e.toJson().toString());
                State.singleton().getListenerManager().onError(e.toJson());

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        M2MError e = new M2MError(-400, "The available engagement has expired.");
                        State.singleton().getListenerManager().onError(e.toJson());
                    }
                });

                if (null != actionHandlerObject) {
                    try {
                        List<ActionHandler>  ahList = ActionHandler.Type.factory(actionHandlerObject);

                        // An interrupt while the handlers run is logged and handle still returns
                        // without launching.
                        ExecutorUtil.executeActionHandlersSynchronous(context, ahList);
                    } catch (InterruptedException ie) {
                        Log.e(TAG, "InterruptedException waiting \"dismissed\" ActionHandler objects to finish", ie);
                    } catch (ActionHandlerFactoryException ahfe) {
                        Log.e(TAG, "ActionHandlerFactoryException", ahfe);
                    }
                }

                return;
            }

            if (null != actionHandlerObject) {
                try {
                    // Passed as raw JSON, whereas PublisherPushActionHandler defers handlers
                    // already built by the factory.
                    State.singleton().getDecisionData().addDeferredActionHandler(actionHandlerObject);
                } catch (JSONException je) {
                    Log.w(TAG, "JSONException", je);
                }
            }
        }

        M2MWebViewActivity.launch(context.androidContext());
    }

}
