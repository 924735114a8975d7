/*
 * Drives a VPAID ad inside the WebView that the view supplies. load() injects a small HTML page
 * that pulls in the player script from a configurable URL and exposes a Java bridge under the name
 * the page's script calls. The page reports player events back through onVpaidEvent, which turns
 * them into start, skip, complete, time-update and error callbacks on the ad group's trigger.
 * Play, pause and skip go the other way as JavaScript calls, and are sent only after the AdLoaded
 * event has set _isAdLoaded. _isSkippable, set by AdSkippableStateChange, decides whether skip()
 * asks the player to skip or to stop.
 */
package com.brarevio.internal.controllers.html;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.brarevio.internal.beacons.BeaconDumper;
import com.brarevio.internal.util.SPXLog;
import com.brarevio.internal.vast.Ad;
import com.brarevio.internal.vast.Creative;
import com.brarevio.internal.vast.MediaFile;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;

import java.util.Locale;

public class VPAIDAdController extends HTMLAdController {

    private static final String TAG = VPAIDAdController.class.getSimpleName();
    /**
     * Format template with one %s for the player script URL. Five seconds after the page's load
     * event, if no global vpaidPlayer exists, the page itself reports an AdError through the
     * bridge.
     */
    private final String VPAID_HTML = "<html><head><script type='text/javascript' src='%s'></script><script type='text/javascript'>window.addEventListener('load', function(event) {window.setTimeout(function() { if (!window['vpaidPlayer']) { SpotXSDK.onVpaidEvent('AdError','NoSDK js Failed to Load.'); } }, 5000);});</script></head><body style='padding:0px;margin:0px;'></body></html>";
    private boolean _isSkippable = false;
    /**
     * Set only by the AdLoaded event and cleared by load() and skip(). It gates every command sent
     * to the player and decides whether AdStopped counts as completion.
     */
    private boolean _isAdLoaded = false;
    private Ad _vast;

    public VPAIDAdController(SpotXAd ad, SpotXAdGroup adGroup, HTMLAdController.View view){
        super(ad, adGroup, view);
        // _vast is resolved before the beacon observer is built because the observer receives the
        // JavaScript media URL derived from it.
        _vast = _friend.getVastAd(ad);
        _adGroup.registerObserver(new BeaconDumper(adGroup.getContext(), ad, getVPAIDMediaUrl(_vast)));
    }

    /**
     * Returns the URL of the creative's media file stored under the JavaScript MIME type. It
     * returns an empty string, never null, when the ad, the creative, the media files or that
     * entry is missing.
     */
    private String getVPAIDMediaUrl(com.brarevio.internal.vast.Ad ad){
        if (ad != null){
            Creative c = ad.getCreative();
            if (c != null && !c.mediaFiles.isEmpty()){
                MediaFile m = c.mediaFiles.get("application/javascript");
                return (m != null)?m.url:"";
            }
        }
        return "";
    }

    private void notifyQuartile(double percent, SpotXAd ad){
        // Converts a fraction of the VAST duration in seconds to milliseconds, rounding up; for
        // example, a 30 s ad at 0.25 gives ceil(7500.0) = 7500 ms.
        int position = (int) Math.ceil(_vast.duration * 1000.0 * percent);
        _adGroup.trigger.onTimeUpdate(_ad, position);
    }

    @Override
    public void load() {
        super.load();
        _isAdLoaded = false;

        String url = _adGroup.getContext().getSettings().getString("vpaid.vpaid_url",
                "http://m.adsdk.example/vpaid/v1/vpaid_sdk.js");
        // An empty configured value falls back to the same default as a missing one.
        if(url.isEmpty()) {
            url = "http://m.adsdk.example/vpaid/v1/vpaid_sdk.js";
        }

        final String html = String.format(Locale.ENGLISH, VPAID_HTML, url);
        WebView webView = _webAdView.getWebView();
        // The bridge is registered before the page loads so the page's scripts can reach it from
        // their first run.
        webView.addJavascriptInterface(new VPAIDBridge(), "SpotXSDK");
        webView.loadData(html, "text/html", "utf-8");
    }

    @Override
    public void play() {
        super.play();
        // Before AdLoaded the player may not exist, so only the base-class step runs; the typeof
        // guard keeps the script from throwing if vpaidPlayer is absent.
        if (_isAdLoaded){
            execJS("(typeof vpaidPlayer != 'undefined') && vpaidPlayer.play();");
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (_isAdLoaded){
            execJS("(typeof vpaidPlayer != 'undefined') && vpaidPlayer.pause();");
        }
    }

    @Override
    public void skip() {
        super.skip();
        // Captured before the flag is cleared. When the player is asked to skip, its AdSkipped
        // event reports the skip, so reporting it here as well would count it twice.
        boolean skipReportedByPlayer = _isAdLoaded && _isSkippable;
        if (_isAdLoaded){
            if (_isSkippable){
                execJS("(typeof vpaidPlayer != 'undefined') && vpaidPlayer.skip();");
            } else {
                execJS("(typeof vpaidPlayer != 'undefined') && vpaidPlayer.stop();");
            }
            // Once the flag is cleared, an AdStopped event that arrives after stop() is no longer
            // reported as completion.
            _isAdLoaded = false;
        }
        if (!skipReportedByPlayer) {
            _adGroup.trigger.onSkip(_ad);
        }
    }

    /**
     * Object exposed to the page's JavaScript; each annotated method can be called from script and
     * reads or updates the controller's state.
     */
    private class VPAIDBridge {
        @JavascriptInterface
        public String getVPAIDUrl(){
            return getVPAIDMediaUrl(_vast);
        }

        @JavascriptInterface
        public String getVPAIDAdParameters() {
            if (_vast != null){
                Creative c = _vast.getCreative();
                return (c != null)?c.adParameters:"";
            }
            return "";
        }

        @JavascriptInterface
        public void onVpaidEvent(final String name, final String param) {
            SPXLog.d(TAG, "VPAID::Event::" + name);

            // Any exception while handling an event, such as a malformed number or a null
            // parameter, becomes an error on the trigger instead of propagating back into the
            // page's script.
            try {
                switch (name) {
                    case "AdLoaded":
                        _isAdLoaded = true;
                        // Playback starts at once only if the view is showing; otherwise a later
                        // play() call starts it.
                        if (_webAdView.isVisible()) {
                            play();
                        }
                        break;

                    case "AdStarted":
                        _adGroup.trigger.onStart(_ad);
                        break;

                    case "AdStopped":
                        if (_isAdLoaded) {
                            _adGroup.trigger.onComplete(_ad);
                        }
                        break;

                    case "AdSkipped":
                        _adGroup.trigger.onSkip(_ad);
                        break;

                    case "AdRemainingTimeChange":
                            // The parameter is the remaining time in seconds, and elapsed time is
                            // the duration minus that. A 30 s ad with 12.6 s left gives (int) 17.4
                            // = 17, then 17000 ms.
                            double position = Double.parseDouble(param);
                            // A negative remaining time sends no update.
                            if (position >= 0) {
                                // elapsed time is truncated to whole seconds before conversion to ms
                                position = (int) (_vast.duration - position) * 1000;

                                _adGroup.trigger.onTimeUpdate(_ad, (int) position);
                            }
                        break;

                    case "AdVideoFirstQuartile":
                        notifyQuartile(0.25, _ad);
                        break;

                    case "AdVideoMidpoint":
                        notifyQuartile(0.50, _ad);
                        break;

                    case "AdVideoThirdQuartile":
                        notifyQuartile(0.75, _ad);
                        break;

                    case "AdSkippableStateChange":
                        // Boolean.parseBoolean gives true only for "true" in any letter case, so
                        // any other non-empty text makes the ad non-skippable.
                        if (!param.isEmpty()) {
                            _isSkippable = Boolean.parseBoolean(param);
                        }
                        break;

                    case "AdError":
                        // Any parameter text is appended after a colon so the error carries the
                        // player's reason.
                        Error err = new Error("VPAID AdError" + ((param != null && !param.isEmpty()) ? (":" + param) : ""));
                        _adGroup.trigger.onError(_ad, err);
                        break;
                }
            } catch(Exception ex){
                Error err = new Error("VAPID AdError (Internal Exception) : " + ex.getMessage());
                _adGroup.trigger.onError(_ad, err);
            }
        }
    }
}
