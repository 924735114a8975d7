/*
 * Turns a queued interstitial action into a display-interstitial action and runs it once the
 * shared web view is ready. `handle` may first reset the stored survey settings. It copies its
 * config with the type switched to the display type and a seconds timestamp added, records that
 * copy in the shared decision data, and then posts the web view work to the main thread. There the
 * web view is reset and prepared with a listener. The listener runs the display handler at once if
 * the app is in the foreground; otherwise it preloads and runs the handler when preloading
 * completes. `executeDisplayActionHandler` is synchronized and flag-guarded, so one instance
 * submits the display handler at most once.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.SniffAndTellConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.webview.GenericM2MWebViewClientListener;
import com.nortafen.m2m.internal.webview.M2MWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class QueueInterstitialActionHandler extends ActionHandler {

    static String TAG = "inmarket." + QueueInterstitialActionHandler.class.getSimpleName();
    /**
     * Assigned only inside the main-thread runnable, never on the thread that calls `handle`.
     */
    private M2MWebView myWebView = null;
    /**
     * Stays null until it is built inside the reset callback; `executeDisplayActionHandler` will
     * not run while it is null.
     */
    private DisplayInterstitialActionHandler displayHandler;
    /**
     * Stored by `handle` so that `executeDisplayActionHandler`, reached later from web view
     * callbacks, can check foreground state; that method needs `handle` to have run first.
     */
    private ActionHandlerContext context;

    /**
     * Set to true once the display handler has been submitted and never cleared, so later
     * callbacks on this instance do nothing.
     */
    private boolean didExecuteActionHandler = false;

    public QueueInterstitialActionHandler(JSONObject config) {
        super(config);
    }

    /**
     * Returns true at the first network whose state is CONNECTED; returns false if the service or
     * its list is null, or if no network is connected.
     */
    public boolean isNetworkAvailable(Context context) {
        boolean isAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo[] allNetInfo = cm.getAllNetworkInfo();

            if (allNetInfo != null) {
                for (int i = 0; i < allNetInfo.length; i++) {
                    if (allNetInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        isAvailable = true;
                        break;
                    }
                }
            }
        }

        return isAvailable;
    }

    @Override
    protected void handle(final ActionHandlerContext context) {
        this.context = context;

        try {
            // Only when "sniffandtell" is true: clears the wild range count and saves survey
            // settings with no id, a zero timestamp, and "range_time_before_survey" (1 if absent).
            if (config.optBoolean("sniffandtell", false) == true) {
                State.singleton().clearWildRangeNum();

                SniffAndTellConfig satConfig = new SniffAndTellConfig(context.androidContext());

                satConfig.setSurvey_id(null);
                satConfig.setSurveyTimesatamp(0);
                satConfig.setRange_for_survey(config.optLong("range_time_before_survey", 1));
                satConfig.save();
            }

            // The copy is made from the JSON text, so the type and timestamp written below do not
            // change this handler's own config.
            JSONObject displayInterstitialConfigObj = new JSONObject(config.toString());
            displayInterstitialConfigObj.put("type", ActionHandler.Type.DISPLAY_INTERSTITIAL.jsonName);
            // Whole seconds since the epoch: integer division drops the milliseconds, so 12,345 ms
            // becomes 12.
            displayInterstitialConfigObj.put("timestamp", System.currentTimeMillis() / 1000L);

            try {
                //set the current action handler
                State.singleton().getDecisionData().setInterstitialActionHandler(displayInterstitialConfigObj);
            } catch (JSONException e) {
                // A failure to store the record is only logged, and the flow continues with the
                // copy.
                Log.w(TAG, "JSONException", e);
            }

            final Context appContext = this.context.androidContext();
            // Read now, before the main-thread work, and written back into the decision data
            // inside the reset callback.
            final String payload = State.singleton().getDecisionData().getCompleteActionPayLoad();

            // `handle` returns before the web view is touched; exceptions thrown inside this
            // runnable are not caught by the surrounding try.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                myWebView = M2MWebView.instance(appContext);

                myWebView.resetIfNeeded(() -> {
                    Log.v(TAG, "handle() - myWebView.resetIfNeeded runnable entered");

                    try {
                        State.singleton().getDecisionData().setCompleteActionPayLoad(payload);
                    } catch (JSONException e) {
                        Log.e(TAG, "Exception - " + e.getMessage(), e);
                    }

                    // Fetches the instance again after the reset instead of reusing the one
                    // obtained before it.
                    myWebView = M2MWebView.instance(appContext);
                    try {
                        // If the factory throws, `displayHandler` stays null, and
                        // `executeDisplayActionHandler` then logs and skips the display.
                        displayHandler = (DisplayInterstitialActionHandler) ActionHandler.Type.factoryObject(displayInterstitialConfigObj);
                        displayHandler.setContext(new ActionHandlerContext(context.androidContext()));
                    } catch (ActionHandlerFactoryException e) {
                    }

                    Log.v(TAG, "Queue interstital Webview State " + M2MWebView.getState().name());
                    Log.PUB_INFO.i("inmarket.M2M", "Webview State " + M2MWebView.getState().name());

                    // The terminal callbacks each remove this listener. The one exception is the
                    // background path of `loadFinished`, which keeps the listener attached so it
                    // can still receive `preloadCompleted`.
                    myWebView.prepare(new GenericM2MWebViewClientListener() {
                        @Override
                        public void loadFinished(M2MWebView webView) {
                            super.loadFinished(webView);

                            Log.v(TAG, "handle() - myWebView.prepare runnable - Call loadFinished from Queue Interstitial");
                            Log.PUB_INFO.i("inmarket.M2M", "loadFinished:Queue " + M2MWebView.getState().name());
                            State.singleton().getListenerManager().engagementReceived();

                            // In the foreground the listener detaches and the display runs now; in
                            // the background it stays attached and starts a preload, which leads
                            // to `preloadCompleted`.
                            if (State.singleton().isForeground(appContext)) {
                                webView.getWebViewClient().removeListener(this);
                                executeDisplayActionHandler();
                            } else {
                                webView.preload();
                            }
                        }

                        @Override
                        public void removeM2MWebViewActivity(M2MWebView webView) {
                            super.removeM2MWebViewActivity(webView);

                            webView.getWebViewClient().removeListener(this);
                            Log.v(TAG, "handle() - myWebView.prepare runnable - removeM2MWebViewActivity called");

                            // A dismissed web view activity is reported to listeners as a
                            // dismissed engagement.
                            State.singleton().getListenerManager().engagementDismissed();
                        }

                        @Override
                        public void onError(M2MError m2mError, M2MWebView webView) {
                            super.onError(m2mError, webView);
                            webView.getWebViewClient().removeListener(this);
                            Log.v(TAG, "handle() - myWebView.prepare runnable - onError called");
                            Log.PUB_INFO.e("inmarket.M2M", "Error:" + m2mError.toJson().toString());
                            // Listeners receive the error as its JSON form.
                            State.singleton().getListenerManager().onError(m2mError.toJson());
                        }

                        @Override
                        public void preloadCompleted(M2MWebView webView) {
                            super.preloadCompleted(webView);

                            webView.getWebViewClient().removeListener(this);
                            Log.v(TAG, "handle() - myWebView.prepare runnable - preloadCompleted called");
                            // The listener is already removed at this point. If the app has left
                            // the foreground meanwhile, `executeDisplayActionHandler` skips the
                            // display, and nothing here tries again.
                            executeDisplayActionHandler();
                        }
                    });
                });
            });
        } catch (Exception e) {
            // Catches only failures in the synchronous part, before the post.
            Log.e(TAG, "Exception", e);
        }
    }

    synchronized final void executeDisplayActionHandler() {
        boolean inForeground = State.singleton().isForeground(context.androidContext());
        Log.v(TAG, "executeDisplayActionHandler() - ExecutionHandler in foreground? " + String.valueOf(inForeground));

        // All four conditions must hold: not yet run, shared state ready for engagement, app in
        // the foreground, and a display handler built. The flag is set only after the handler has
        // been handed to `ExecutorUtil`.
        if (didExecuteActionHandler == false &&
                State.singleton().isReadyForEngagement() &&
                State.singleton().isForeground(context.androidContext()) &&
                displayHandler != null) {
            ExecutorUtil.executeTask(displayHandler);
            didExecuteActionHandler = true;
        } else {
            Log.e(TAG, "executeDisplayActionHandler() - Display Interstitial not executed");
        }
    }
}
