/*
 * Prepares the VPAID web view and loads the template page. It initialises the web view on the
 * owner, resets its history and cache, installs the owner's web client and a chrome client bound
 * to this loader, enables JavaScript, DOM storage and gesture-free media playback, picks the
 * template URL, and after loading arms an error timer from the UI config's timeout. Nothing loads
 * if initialisation leaves no web view or no template URL is set.
 */
package com.brameno.ad.sdk.view;

import android.os.Build;
import android.view.View;

import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.Util;

/**class used to call vpaid template**/
public final class RhythmVpaidTemplateLoader implements Runnable {

    public RhythmVpaidTemplateLoader(RhythmVideoAdInternal rhythmvideoadinternal) {
        owner = rhythmvideoadinternal;
    }

    @Override
    public final void run() {
        // Stays true throughout; it only supplies the value for the boolean settings below.
        boolean enabled = true;
        try {
            owner.initWebView();
            if (null != owner.rhythmVpaidAdView) {
                owner.loadingFirstTime = enabled;
                owner.rhythmVpaidAdView.setVisibility(View.VISIBLE);
                owner.rhythmVpaidAdView.clearHistory();
                owner.rhythmVpaidAdView.clearCache(enabled);
                // The byte argument selects a constructor of the owner's inner client class.
                owner.rhythmVpaidAdView.setWebViewClient(owner.new AppWebViewClient((byte)0));
                owner.rhythmVpaidAdView.setWebChromeClient(new RhythmVpaidChromeClient(this));
                owner.rhythmVpaidAdView.setHorizontalScrollBarEnabled(false);
                owner.rhythmVpaidAdView.setVerticalScrollBarEnabled(false);
                owner.rhythmVpaidAdView.getSettings().setNeedInitialFocus(false);
                owner.rhythmVpaidAdView.getSettings().setUserAgentString(owner.userAgent);
                owner.rhythmVpaidAdView.getSettings().setJavaScriptEnabled(enabled);
                owner.rhythmVpaidAdView.getSettings().setDomStorageEnabled(enabled);
                owner.rhythmVpaidAdView.getSettings().setLoadWithOverviewMode(enabled);
                Util.enableChromeDebugging();
                // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices
                // skip it.
                if (Build.VERSION.SDK_INT >= 17)
                    owner.rhythmVpaidAdView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                // A non-blank custom VPAID URL from the ad parameters replaces vpaidTemplate; a
                // null or all-whitespace value keeps the existing template.
                if (null != RhythmAdParameters.getValidString(owner.rhythmAdParameters.customVpaidUrl) && RhythmAdParameters.getValidString(owner.rhythmAdParameters.customVpaidUrl).trim().length() > 0)
                    owner.vpaidTemplate = RhythmAdParameters.getValidString(owner.rhythmAdParameters.customVpaidUrl);
                new StringBuilder("=================loading vpaid template ==").append(owner.vpaidTemplate);
                if (!Util.isNull(owner.vpaidTemplate)) {
                    owner.rhythmVpaidAdView.loadUrl(owner.vpaidTemplate);
                    // Set to true here; RhythmVideoStartEvent clears it when playback starts.
                    owner.timeOut = enabled;
                    // The timeout string is parsed as seconds, for example "7.5" gives 7.5; a
                    // missing or non-numeric value throws here after loadUrl has run, so the steps
                    // below are skipped and the exception is reported.
                    owner.startErrorTimer(Double.parseDouble(owner.uiHashMap.get("vpaidTimeoutSeconds")), NoAdReason.VPAID_TEMPLATE_TIMEOUT_ERROR.toString());
                    owner.setTimeoutValues();
                    // Reached only when the template load was started and the error timer armed.
                    owner.saveActivityOrientationBeforeAdOnscreen();
                }
            }
        } catch (Exception exception) {
            if (null != owner.rhythmVideoAd)
                owner.rhythmVideoAd.reportException(exception);
        }
    }

    final RhythmVideoAdInternal owner;
}
