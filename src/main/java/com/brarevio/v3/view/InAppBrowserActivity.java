/*
 * Shows a full-screen WebView that loads the URL passed in the launching intent's extra, with
 * JavaScript on and database and DOM storage off. Back steps through the WebView's history first.
 * When there is no history left, the activity finishes and the WebView is cleared and sent to
 * about:blank. A second client destroys the WebView once that blank page finishes. Pause and
 * resume are forwarded to the WebView and its timers while it still exists.
 */
package com.brarevio.v3.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppBrowserActivity extends Activity {

    public static final String URL = "in_app_browser_url";

    private WebView _webView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _webView = new WebView(this);
        // Installs a client whose link handling loads each requested URL in this same WebView.
        _webView.setWebViewClient(new InAppWVClient());

        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDatabaseEnabled(false);
        _webView.getSettings().setDomStorageEnabled(false);

        String clickthroughURL = getIntent().getStringExtra(URL);
        _webView.loadUrl(clickthroughURL);

        setContentView(_webView);
    }

    @Override
    public void onBackPressed() {
        // The field becomes null once DestroyWVClient has destroyed the WebView, so later back
        // presses go straight to the default handling.
        if (_webView == null) {
            super.onBackPressed();
        }
        else {
            if (_webView.canGoBack()) {
                _webView.goBack();
            }
            else {
                super.onBackPressed();

                // Clear everything so there's no rebound.
                //
                _webView.clearHistory();
                _webView.clearCache(true);
                // Swapping the client makes the about:blank load's onPageFinished the trigger for
                // destruction, so destroy waits until that load completes.
                _webView.setWebViewClient(new DestroyWVClient());
                _webView.loadUrl("about:blank");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_webView != null) {
            _webView.onPause();
            // WebView.pauseTimers is process-wide, pausing JavaScript timers for every WebView in
            // the app until resumeTimers is called.
            _webView.pauseTimers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_webView != null) {
            _webView.onResume();
            _webView.resumeTimers();
        }
    }

    private class InAppWVClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            view.loadUrl(url);
            return false;
        }
    }

    private class DestroyWVClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);

            // Destroy the web view once the blank page has loaded
            //
            if (_webView != null) {
                _webView.destroy();
                // Nulling the field stops the back, pause and resume handlers from touching the
                // destroyed WebView.
                _webView = null;
            }
        }
    }
}
