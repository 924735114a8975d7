/*
 * Opens the action's "url" as an external link by starting an activity. handle first hands off to
 * a background task through ExecutorUtil, which then posts the actual launch onto the main thread.
 * The url is parsed as an intent URI, with a plain VIEW intent as fallback. canRun holds the
 * action back while the web view reports SHOWING.
 */
package com.nortafen.m2m.internal.actions;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.webview.M2MWebView;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class AdDeepLinkActionHandler extends ActionHandler {
    private static String TAG = "inmarket." + AdDeepLinkActionHandler.class.getCanonicalName();

    public AdDeepLinkActionHandler(JSONObject config) {
        super(config);
    }

    /**
     * Empty string when "url" is missing, in which case handle does nothing.
     */
    public String getUrl() {
        return config.optString("url");
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void handle(final ActionHandlerContext context) {
        final String url = getUrl();

        if (url.length() > 0) {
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
                                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                    // Adding BROWSABLE and clearing component and selector limit
                                    // the parsed intent to activities that accept browsable links,
                                    // ignoring any explicit target named in the URI.
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.setComponent(null);
                                    intent.setSelector(null);
                                } catch (URISyntaxException e) {
                                    Log.w(TAG, "Unable to parse url " + url, e);
                                }

                                if (intent == null) {
                                    // Reached only when parsing failed; the raw url becomes the
                                    // data of a VIEW intent.
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                }

                                if (M2mConstants.GTE_HONEYCOMB) {
                                    // NEW_TASK lets the activity start from a non-activity
                                    // context; SINGLE_TOP with CLEAR_TOP reuses an existing
                                    // instance of the target instead of stacking a new one.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                } else {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                }

                                androidContext.startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                // When no installed app handles the link, the failure is logged
                                // and nothing is launched.
                                Log.w(TAG, "AdDeepLinkActionHandler::handle() - Unable to find activity for deeplink " + url, anfe);
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Returns false while M2MWebView is SHOWING, so a deep link does not launch over a displayed
     * web view.
     */
    public boolean canRun(ActionHandlerContext actionHandlerContext) {
        return M2MWebView.getState() != M2MWebView.State.SHOWING;
    }
}
