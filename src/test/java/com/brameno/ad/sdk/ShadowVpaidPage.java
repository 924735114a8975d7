package com.brameno.ad.sdk;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brameno.ad.sdk.view.RhythmVideoAdInternal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the web engine running the VPAID template page (stubs/server/data/rhythm-vpaid.html)
 * in the ad's WebView: Robolectric's WebView loads no page and runs no script. A loaded http page
 * reports itself finished, and the SDK's net.rnmd calls are answered through the page's bridge
 * (rnmdBridgeCalls) as the page's script answers them: the ad loads, plays for its VAST duration
 * and reports its remaining time, its heartbeat, skip and stop.
 */
@Implements(WebView.class)
public class ShadowVpaidPage extends ShadowWebView {
    /** Whether the page answers the SDK's heartbeat; a hung page does not. */
    public static volatile boolean answersHeartbeat = true;

    /**
     * Reads hh:mm:ss, so "<Duration>00:01:30" gives 90 seconds.
     */
    private static final Pattern DURATION = Pattern.compile("<Duration>(\\d+):(\\d+):(\\d+)");
    private final Handler main = new Handler(Looper.getMainLooper());
    private int durationSeconds;
    private long startedAt;
    private boolean ended;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Non-http URLs go to the normal shadow with no page callbacks.
        if (!url.startsWith("http")) {
            super.loadUrl(url);
            return;
        }
        // Posted, so the load finishes on a later looper turn instead of inside loadUrl.
        main.post(() -> {
            performSuccessfulPageLoadClientCallbacks();
            ShadowVpaidPage.super.loadUrl(url);
            performNoPageLoadClientCallbacks();
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // Only a view with the bridge registered under "rnmdBridgeCalls" gets answers. Scripts
        // sent to any other view are only recorded.
        Object bridge = getJavascriptInterface("rnmdBridgeCalls");
        if (bridge instanceof RhythmVideoAdInternal.WebAppInterface) {
            // Posted, so the answer arrives after evaluateJavascript has returned, as a script's
            // answer would.
            main.post(() -> answer((RhythmVideoAdInternal.WebAppInterface) bridge, script));
        }
    }

    private void answer(RhythmVideoAdInternal.WebAppInterface page, String script) {
        if (script.contains("net.rnmd.loadCreative(")) {
            Matcher duration = DURATION.matcher(script);
            // Without a Duration tag the duration is 0, so the first remaining-time query ends the
            // ad.
            durationSeconds = duration.find() ? Integer.parseInt(duration.group(1)) * 3600
                    + Integer.parseInt(duration.group(2)) * 60 + Integer.parseInt(duration.group(3)) : 0;
            page.onBridgeCalls("sdk://onAdLoaded?adDuration=" + durationSeconds);
        } else if (script.contains("vpaid.startAd()")) {
            // Remaining-time queries are answered only after this start time is set.
            startedAt = System.currentTimeMillis();
            page.onBridgeCalls("sdk://onAdStarted");
            page.onBridgeCalls("sdk://onAdVideoStart");
            page.onBridgeCalls("sdk://onAdPlaying");
        } else if (script.contains("vpaid.getAdRemainingTime()") && startedAt > 0 && !ended) {
            // With a duration of 5 and 2000 ms gone, the remaining time is 3.0.
            double remaining = durationSeconds - (System.currentTimeMillis() - startedAt) / 1000.0;
            if (remaining > 0) {
                page.getAdRemainingTime(String.valueOf(remaining));
            } else {
                // Set so completion and stop are reported once; later time queries get no answer.
                ended = true;
                page.onBridgeCalls("sdk://onAdVideoComplete");
                page.onBridgeCalls("sdk://onAdStopped");
            }
        } else if (script.contains("vpaid.heartbeat()") && answersHeartbeat) {
            page.heartbeat("true");
        } else if (script.contains("vpaid.getAdSkippableState()")) {
            page.getAdSkippableState("true");
        } else if (script.contains("vpaid.skipAd()")) {
            page.onBridgeCalls("sdk://onAdSkipped");
        } else if (script.contains("vpaid.stopAd()")) {
            page.onBridgeCalls("sdk://onAdStopped");
        }
    }
}
