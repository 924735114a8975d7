/*
 * Applies server-sent settings to the persisted service config and reloads the shared web view
 * when the engagement URL changes. handle writes the server offset, debug logging flag and ad URL
 * into M2MSvcConfig and commits it. Only then does it post the reload to the main thread. The
 * listener it registers removes itself after the first load or error, resets the view, and
 * preloads it only after a successful load.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.webview.GenericM2MWebViewClientListener;
import com.nortafen.m2m.internal.webview.M2MWebView;

import org.json.JSONObject;

public class ConfigActionHandler extends ActionHandler {
    static String TAG = "inmarket." + ConfigActionHandler.class.getSimpleName();
    private M2MWebView myWebView = null;
    /**
     * Kept in a field so the posted Runnable can reach the Android context after handle has
     * returned.
     */
    private Context configContext = null;

    public ConfigActionHandler(JSONObject config) {
        super(config);
    }

    @Override
    protected void handle(ActionHandlerContext context) {
        boolean reloadIfDifferent = false;
        configContext = context.androidContext();

        M2MSvcConfig svcConfig = M2MSvcConfig.instance(context.androidContext());
        // A missing "server_offset" sets the offset to 0 rather than keeping the previous value.
        svcConfig.setServer_time_offset(this.config.optInt("server_offset", 0));

        // Debug logging.
        final int debugFlag = this.config.optInt("debug_log", -1);
        // -1 marks the key as absent; any positive value enables logging and any other value
        // disables it, e.g. 2 gives true and 0 gives false.
        if (debugFlag != -1) {
            svcConfig.setEnableDebugLog((debugFlag > 0));
        }

        // Engagement Url Change.
        final String oldUrl = svcConfig.getAdUrl();
        final String newUrl = this.config.optString("interstitial_url", svcConfig.getAdUrl());
        // Adds the os_type and relsno parameters, using "&" when a query string already exists.
        // Without "interstitial_url" the stored URL is kept as it is, so no reload happens.
        String url = (!this.config.has("interstitial_url")) ? oldUrl
                : (newUrl.contains("?")) ? (newUrl + "&os_type=android&relsno=309") : (newUrl + "?os_type=android&relsno=309");

        if (!url.equalsIgnoreCase(oldUrl)) {
            Log.d(TAG, "engagement :  " + url + " != ad url " + svcConfig.getAdUrl());
            svcConfig.setAdUrl(url);
            reloadIfDifferent = true;
        } else {
            Log.d(TAG, "engagement :  " + url +  " = ad url " + svcConfig.getAdUrl());
        }

        // Committed whether or not the URL changed, since the offset and debug flag may have.
        svcConfig.commit(context.androidContext());
        if (reloadIfDifferent) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A showing view keeps its state; otherwise it is marked UNDEFINED before
                    // prepare.
                    if (M2MWebView.getState() != M2MWebView.State.SHOWING) {
                        M2MWebView.setState(M2MWebView.State.UNDEFINED);
                    }
                    M2MWebView.instance(configContext).prepare(
                            new GenericM2MWebViewClientListener() {
                                @Override
                                public void loadFinished(M2MWebView view) {
                                    Log.v(TAG,"handle() - client.loadFinished() - so reseting if needed, and then preloading");
                                    // Removing the listener first keeps it from firing again on
                                    // later loads of the same shared view.
                                    view.getWebViewClient().removeListener(this);
                                    view.resetIfNeeded(null);
                                    view.preload();
                                }

                                @Override
                                public void onError(M2MError e, M2MWebView webView) {
                                    Log.PUB_INFO.e("inmarket.M2M", "Error:" + e.toJson().toString());
                                    webView.getWebViewClient().removeListener(this);
                                    webView.resetIfNeeded(null);
                                }
                            });
                }
            });
        }
    }
}
