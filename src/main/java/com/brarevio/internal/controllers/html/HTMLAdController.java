package com.brarevio.internal.controllers.html;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.brarevio.internal.controllers.AdController;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;

/**
 * Base of the controllers whose ad runs in a web view; scripts are run on the main thread.
 */
public abstract class HTMLAdController extends AdController {
    protected final View _webAdView;
    private final Handler _main = new Handler(Looper.getMainLooper());

    public HTMLAdController(SpotXAd ad, SpotXAdGroup adGroup, View view) {
        super(ad, adGroup, view);
        _webAdView = view;
    }

    /**
     * Runs the script in the ad's page; nothing once the web view is gone.
     */
    protected void execJS(final String script) {
        // Posted to the main looper because the WebView must be used on its own thread. The script
        // always runs later, never within this call.
        _main.post(new Runnable() {
            @Override
            public void run() {
                // Read when the task runs rather than when it is posted, so a view that is gone by
                // then is skipped.
                WebView webView = _webAdView.getWebView();
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    /**
     * The view an HTML ad runs in.
     */
    public interface View extends AdController.View {
        WebView getWebView();

        boolean isVisible();
    }
}
