/*
 * Hosts the skip button's web content in a WebView of the given pixel size, wrapped in two nested
 * LinearLayouts, and exposes a JavaScript bridge that the page uses to report a skip. When a page
 * whose URL exactly equals skipButtonUrl finishes loading, the view runs net.rnmd.initSkip(true)
 * in it. The page then calls onBridgeCalls; a clickSkip message with skipped=true either closes an
 * expanded display ad or skips the ad, then clears the ad's busy state. Every failure is reported
 * through rhythmVideoAd when it exists and is otherwise swallowed.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.RhythmConstants;
import com.brameno.ad.sdk.util.Util;

/**
 * Custom view that hosts the skip button web content.
 * 
 */

public final class RhythmSkipView extends RelativeLayout {

    /**
     * Name under which the bridge object appears to page JavaScript, so the page calls
     * rnmdBridgeCalls.onBridgeCalls(message).
     */
    private final String TIMER_BRIDGE_NAME = "rnmdBridgeCalls";
    private LinearLayout parentLinearLayout;
    LinearLayout webviewLinearLayout;
    WebView webview = null;
    /**
     * Matched with exact String.equals against each finished URL, so a redirect or an extra query
     * string means initSkip is never sent.
     */
    String skipButtonUrl = "";
    int height, width;
    RhythmVideoAdInternal rhythmVideoAdInternal;

    public RhythmSkipView(Context context, RhythmVideoAdInternal rhythmVideoAdInternal, int width, int height){
        super(context);
        this.height = height;
        this.width = width;
        this.rhythmVideoAdInternal = rhythmVideoAdInternal;

        parentLinearLayout = new LinearLayout(context);
        webviewLinearLayout = new LinearLayout(context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One params object sizes both the inner layout and the webview, so both get exactly width
        // by height pixels.
        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(width, height);

        parentLinearLayout.setLayoutParams(params);
        webviewLinearLayout.setLayoutParams(childParams);

        webview = new WebView(context);
        webview.setLayoutParams(childParams);
        webviewLinearLayout.addView(webview);
        parentLinearLayout.addView(webviewLinearLayout);
        this.setLayoutParams(params);
        this.addView(parentLinearLayout);

        // Registered before any page is loaded, because an added interface only becomes visible to
        // pages loaded after the call.
        this.webview.addJavascriptInterface(new WebTimerInterface(context), TIMER_BRIDGE_NAME);

        webview.setWebViewClient(new AppWebViewClient());
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.setScrollContainer(false);
        webview.getSettings().setNeedInitialFocus(false);
        webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        Util.enableChromeDebugging();
        webview.setBackgroundColor(Color.TRANSPARENT);
        // The tag lets other code find this webview with findViewWithTag.
        webview.setTag(RhythmConstants.UI_TAG_SKIP_WEBVIEW);
    }

    /**
     * Run a call on the UI thread.
     * 
     * @param action
     */
    final void performOnUiThread(Runnable action) {
        // When the context is not an Activity, the action is dropped and never runs.
        if (this.getContext() instanceof Activity) {
            ((Activity) this.getContext()).runOnUiThread(action);
        }
    }

    /*
     * Bridge exposed to the skip button page's JavaScript.
     */
    public class WebTimerInterface {

        Context mContext;

        WebTimerInterface(Context c) {
            mContext = c;
        }

        /**
         * WebView calls this on its own background thread, not the UI thread, so the ad methods
         * below run off the UI thread.
         */
        @JavascriptInterface
        public void onBridgeCalls(String message) {

            try {

                new ClickHandler();
                ClickHandler.ClickEventType eventType = ClickHandler.getEventType(message);

                // Messages that ClickHandler does not recognize are ignored.
                if (eventType == null) {
                    return;
                }

                switch (eventType) {
                    case clickSkip:
                        // Only a value of "true", in any letter case, counts as skipped; any other
                        // value leaves the ad running.
                        Boolean skipped = Boolean.valueOf(Boolean.parseBoolean(ClickHandler.getQueryParameters(message, "skipped")));
                        if (skipped) {
                            // An expanded display ad is closed instead of skipped
                            if (rhythmVideoAdInternal.isDisplayAd
                                    && rhythmVideoAdInternal.displayState != RhythmVideoAdInternal.DisplayState.DEFAULT) {
                                rhythmVideoAdInternal.removeExpandedViewBeforeAdClose();
                            } else {
                                rhythmVideoAdInternal.skipAd("");
                            }
                            // The busy state is cleared after both the close path and the skip
                            // path.
                            if (rhythmVideoAdInternal.rhythmVideoAd != null)
                                rhythmVideoAdInternal.rhythmVideoAd.clearBusyState();
                        }
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e) {
                // Errors are reported here instead of being passed back to the page's JavaScript.
                if (rhythmVideoAdInternal != null && rhythmVideoAdInternal.rhythmVideoAd != null) {
                    rhythmVideoAdInternal.rhythmVideoAd.reportException(Thread.currentThread(), e);
                }
            }
        }
    }

    /*
     * inner class to track the skip button load
     */
    private final class AppWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning false lets the webview itself load every URL the skip page navigates to.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                if (url.equals(skipButtonUrl)) {
                    final String js = "net.rnmd.initSkip(true)";
                    // onPageFinished already runs on the UI thread, and runOnUiThread runs the
                    // action at once in that case.
                    performOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // A javascript: URL runs the script inside the loaded page; here
                                // it becomes javascript:net.rnmd.initSkip(true).
                                webview.loadUrl(String.format("javascript:%s", js));
                            }
                            catch (Exception e) {
                                if (rhythmVideoAdInternal != null && rhythmVideoAdInternal.rhythmVideoAd != null) {
                                    rhythmVideoAdInternal.rhythmVideoAd.reportException(Thread.currentThread(), e);
                                }
                            }
                        }
                    });
                }
            }
            catch (Exception e) {
                if (rhythmVideoAdInternal != null && rhythmVideoAdInternal.rhythmVideoAd != null) {
                    rhythmVideoAdInternal.rhythmVideoAd.reportException(Thread.currentThread(), e);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }
    }
}
