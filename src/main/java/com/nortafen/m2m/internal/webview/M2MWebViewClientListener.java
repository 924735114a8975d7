package com.nortafen.m2m.internal.webview;

import android.content.Intent;

import com.nortafen.m2m.internal.data.M2MError;

/**
 * What M2MWebViewClient reports of the interstitial page (GenericM2MWebViewClientListener does
 * nothing on each). The client looks the methods up by name and argument classes.
 */
public interface M2MWebViewClientListener {
    /**
     * Renaming a method or changing its parameter types breaks the client's by-name lookup without
     * a compile error.
     */
    void onPageLoadFinished(M2MWebView webView);

    void loadFinished(M2MWebView webView);

    void preloadCompleted(M2MWebView webView);

    void show(M2MWebView webView);

    void beginUnload(M2MWebView webView);

    void removeM2MWebViewActivity(M2MWebView webView);

    void fireIntent(M2MWebView webView, Intent intent);

    void willSendRequestWithUrl(M2MWebView webView, String url);

    void showPendingAd(M2MWebView webView);

    void rangeBeacons(M2MWebView webView);

    /**
     * The error comes first here, unlike the other methods. The lookup must match this order.
     */
    void onError(M2MError err, M2MWebView webView);
}
