/*
 * Hands the web view's full-screen show and hide requests to the VPAID ad view of the loader's
 * owner. While that view is null, both calls do nothing and the callback is left unused.
 */
package com.brameno.ad.sdk.view;

import android.view.View;
import android.webkit.WebChromeClient;

/** The ad web view's chrome client: a creative's full-screen video is shown over the ad. */
final class RhythmVpaidChromeClient extends WebChromeClient {
    final RhythmVpaidTemplateLoader loader;

    RhythmVpaidChromeClient(RhythmVpaidTemplateLoader vpaidLoader) {
        loader = vpaidLoader;
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        // The owner's ad view is read on every call rather than kept from construction, so a view
        // set after this client was made still gets the request.
        if (loader.owner.rhythmVpaidAdView != null) {
            loader.owner.rhythmVpaidAdView.onShowCustomView(view, callback);
        }
    }

    @Override
    public final void onHideCustomView() {
        if (loader.owner.rhythmVpaidAdView != null) {
            loader.owner.rhythmVpaidAdView.onHideCustomView();
        }
    }
}
