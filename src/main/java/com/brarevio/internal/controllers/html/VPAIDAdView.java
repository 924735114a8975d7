/*
 * Android view that hosts a single WebView and creates a VPAID controller bound to it, passing
 * itself as the controller's view. load, play, pause and skip are forwarded to that controller.
 * After dispose() the controller is dropped, so those calls do nothing.
 */
package com.brarevio.internal.controllers.html;

import android.content.Context;
import android.webkit.WebView;

import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;
import com.brarevio.v3.view.SpotXAdView;

public class VPAIDAdView extends SpotXAdView implements HTMLAdController.View {
    private final static String TAG = VPAIDAdView.class.getSimpleName();
    private VPAIDAdController _controller;
    private WebView _webview;

    public VPAIDAdView(Context context, SpotXAd ad, SpotXAdGroup group) {
        super(context, ad, group);

        // The WebView is created and set as content before the controller exists, because the
        // controller's load() obtains it through getWebView().
        this._webview = new WebView(context);
        setContentView(_webview);

        _controller = new VPAIDAdController(ad, group, this);
    }

    @Override
    public void load() {
        if (_controller != null) {
            _controller.load();
        }
    }

    @Override
    public void play() {
        if (_controller != null) {
            _controller.play();
        }
    }

    @Override
    public void pause() {
        if (_controller != null) {
            _controller.pause();
        }
    }

    @Override
    public void skip() {
        if (_controller != null) {
            _controller.skip();
        }
    }

    @Override
    public void dispose() {
        removeAllViews();
        if (_webview != null) {
            // A blank page is loaded before destroy() so the ad page stops running. The field is
            // then nulled, so getWebView() returns null afterwards.
            _webview.loadUrl("about:blank");
            _webview.destroy();
            _webview = null;
        }
        _controller = null;
    }

    @Override
    public WebView getWebView() {
        return _webview;
    }

    @Override
    public void setCloseButtonVisible(boolean visible) {
        showCloseButton(visible);
    }

    @Override
    public boolean isVisible() {
        return super.isVisible();
    }
}
