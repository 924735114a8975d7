package com.brameno.ad.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.config.RhythmServerConfigInterface;
import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.remote.AdServerRequestRunnable;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.remote.RhythmAdServerInterface;
import com.brameno.ad.sdk.remote.RhythmLocationManager;
import com.brameno.ad.sdk.remote.ServerConfigAPI;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.ActivityIPCHelper;
import com.brameno.ad.sdk.util.JobRunner;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.RhythmConstants;
import com.brameno.ad.sdk.util.Util;
import com.brameno.ad.sdk.view.RhythmEventTracking;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;
import com.brameno.ad.sdk.view.RhythmVpaidTemplateLoader;
import com.brameno.ad.sdk.view.VideoAdActivityListener;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One ad. initAd fetches the config (the master config at the app's "masterConfigUrl", then the
 * app config it names), requests an ad from the config's ad sources for the app's placement,
 * trying the next source when one has none, and loads it into a RhythmVideoAdInternal (the VPAID
 * template page in a web view). AdLoaded tells the app to call startAd, which shows the ad full
 * screen in BrameNoAdActivity or, for an ad that is not full screen, where the app put this view.
 * AdStopped or AdError end it.
 */
public class BrameNoAd extends RelativeLayout implements RhythmAdServerInterface, RhythmServerConfigInterface {

    /** An ad's size in pixels, from the config's adWidth/adHeight (dp); -1 fills the parent. */
    public static final class AdSize {
        public final int width;
        public final int height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public final Context context;
    public Activity fullscreenActvity;
    public VideoAdActivityListener videoAdActivityListener;
    public RhythmVideoAdInternal rhythmVideoAdInternal;
    /** The last event of the ad and its parameters, dispatched when its activity is gone. */
    public RhythmEvent event;
    public HashMap<String, String> rhythmEventInfo;
    /** Set when the ad ended with NO_AD and another ad source is left to try. */
    public boolean isNoAd;
    public boolean mIsAdRequestCancelled;
    public int mediationIndex;
    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    private final HashMap<RhythmEvent, List<RhythmEventListener>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RhythmAdParameters rhythmAdParameters;
    private RhythmLocationManager rhythmLocationManager;
    private boolean busy;

    public BrameNoAd(Context context) {
        super(context);
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Static and overwritten by every new ad, so the most recently constructed view's display
        // metrics win.
        Util.screenWidth = String.valueOf(metrics.widthPixels);
        Util.screenHeight = String.valueOf(metrics.heightPixels);
        // Looked up once per process and reused as the User-Agent of every post.
        if (Util.userAgent == null) {
            Util.userAgent = WebSettings.getDefaultUserAgent(context);
        }
    }

    public static String getSDKVersion() {
        return "6.3";
    }

    public void addRhythmEventListener(RhythmEvent rhythmEvent, RhythmEventListener listener) {
        synchronized (listeners) {
            if (!listeners.containsKey(rhythmEvent)) {
                listeners.put(rhythmEvent, new ArrayList<RhythmEventListener>());
            }
            // A listener added twice for one event is told twice.
            listeners.get(rhythmEvent).add(listener);
        }
    }

    public void removeRhythmEventListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /** Requests an ad with the app's settings; while one is loading or showing, AD_ALREADY_EXISTS. */
    public void initAd(final HashMap<String, String> appSettings) {
        if (busy) {
            dispatchError(NoAdReason.AD_ALREADY_EXISTS.toString());
            return;
        }
        busy = true;
        // Cleared so that a stopAd from an earlier ad does not cancel this request.
        mIsAdRequestCancelled = false;
        rhythmAdParameters = new RhythmAdParameters(this);
        rhythmAdParameters.appHashMap.putAll(appSettings);
        rhythmAdParameters.masterConfigUrl = appSettings.get("masterConfigUrl");
        rhythmLocationManager = new RhythmLocationManager(context);
        final ServerConfigAPI serverConfigAPI = new ServerConfigAPI(this, rhythmAdParameters);
        JobRunner.instance.submit(new Runnable() {
            public void run() {
                // the device values (the advertising id lookup blocks, so not on the UI thread)
                RhythmAdServerAPI api = new RhythmAdServerAPI(context, rhythmAdParameters);
                api.sdkSettingsHashmap = rhythmAdParameters.sdkHashMap;
                api.rhythmLocationTracker = rhythmLocationManager;
                // Runs first on the same job, so the device settings are added before the config
                // request starts.
                api.addSDKSettings();
                serverConfigAPI.requestServerConfig(BrameNoAd.this, rhythmAdParameters.masterConfigUrl,
                        Util.parseBooleanValue(appSettings.get(RhythmConstants.BYPASS_PROXY)));
            }
        });
    }

    @Override
    public void configError(NoAdReason reason) {
        dataNotLoaded(reason);
    }

    @Override
    public void configLoaded(RhythmAdParameters parameters) {
        requestAd(0);
    }

    private void requestAd(int index) {
        if (mIsAdRequestCancelled) {
            return;
        }
        // Set before the bounds check, so after the last source fails it equals the source count.
        mediationIndex = index;
        if (index >= rhythmAdParameters.getAdMediationUrls().size()) {
            // With two sources, index 2 lands here as AdError NO_AD. An empty source list ends
            // here on the first request.
            dispatchError(NoAdReason.NO_AD.toString());
            return;
        }
        AdMediation adMediation = rhythmAdParameters.getAdMediationUrls().get(index);
        RhythmAdServerAPI api = new RhythmAdServerAPI(context, rhythmAdParameters);
        api.rhythmAdServerInterface = this;
        api.adMediation = adMediation;
        JobRunner.instance.submit(new AdServerRequestRunnable(api, adMediation.url, this));
    }

    public boolean isNextMediationAvailable(int index) {
        // With 3 sources, index 1 gives true (2 < 3) and index 2 gives false. Before initAd it is
        // always false.
        return rhythmAdParameters != null && index + 1 < rhythmAdParameters.getAdMediationUrls().size();
    }

    /** No config or no ad: the next ad source is tried, else AdError (on the UI thread, as all events). */
    @Override
    public void dataNotLoaded(final NoAdReason reason) {
        mainHandler.post(new Runnable() {
            public void run() {
                // Only NO_AD moves on to the next source. Any other reason, such as a config
                // error, ends the ad at once. After stopAd no AdError is sent.
                if (reason == NoAdReason.NO_AD && isNextMediationAvailable(mediationIndex)) {
                    requestAd(mediationIndex + 1);
                } else if (!mIsAdRequestCancelled) {
                    dispatchError(reason.toString());
                }
            }
        });
    }

    /** The ad answer: its template page is loaded on the UI thread; AdLoaded follows from the page. */
    @Override
    public void videoSessionLoaded(final VideoAdSession videoSession) {
        mainHandler.post(new Runnable() {
            public void run() {
                // An answer that arrives after stopAd is dropped without creating a view.
                if (mIsAdRequestCancelled) {
                    return;
                }
                rhythmVideoAdInternal = new RhythmVideoAdInternal(context, videoSession, BrameNoAd.this, rhythmAdParameters);
                addView(rhythmVideoAdInternal, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // once the ad has its size on screen, its skip button and timer are placed
                globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // Layout passes with zero width are ignored. The listener removes itself
                        // on the first pass with a width, so this placement runs once. Later
                        // placements come from injectStartAd.
                        if (getWidth() > 0) {
                            removeLayoutObserver();
                            resizeAdView();
                        }
                    }
                };
                getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
                new RhythmVpaidTemplateLoader(rhythmVideoAdInternal).run();
            }
        });
    }

    /** Shows the loaded ad: full screen in BrameNoAdActivity, else in this view where it is. */
    public void startAd() {
        if (rhythmVideoAdInternal == null) {
            return;
        }
        if (!rhythmAdParameters.isFullscreen()) {
            injectStartAd();
            return;
        }
        Intent intent = new Intent(context, BrameNoAdActivity.class);
        intent.putExtra("activityType", 1);
        // The ad is passed to the activity through ActivityIPCHelper under this key, not inside
        // the intent.
        intent.putExtra("ipckey", ActivityIPCHelper.putParams(this));
        if (!Util.isNull(rhythmAdParameters.animationDisplay)) {
            intent.putExtra("animationDisplay", rhythmAdParameters.animationDisplay);
        }
        context.startActivity(intent);
    }

    /** The ad is on screen: starts it in its page if the page was not told yet, and lays it out. */
    public void injectStartAd() {
        if (rhythmVideoAdInternal == null) {
            return;
        }
        // The flag makes sure the page gets startAd only once, however often this is called.
        if (!rhythmVideoAdInternal.startAdInjected) {
            rhythmVideoAdInternal.startAdInjected = true;
            rhythmVideoAdInternal.injectJavaScriptWrapper("net.rnmd.vpaid.startAd();");
        }
        resizeAdView();
    }

    /** Stops the ad; a request still loading is cancelled and its page dropped. */
    public void stopAd() {
        mIsAdRequestCancelled = true;
        RhythmVideoAdInternal internal = rhythmVideoAdInternal;
        // Once the page was told to start, stopping goes through the ad itself. Busy state and
        // location updates are left as they are here, and the ad's own end event is left to finish
        // the ad.
        if (internal != null && internal.startAdInjected) {
            internal.stop();
            return;
        }
        if (internal != null) {
            // The observer is removed before the views and the web view go, so no layout callback
            // reaches a destroyed ad.
            removeLayoutObserver();
            removeAllViews();
            internal.destroyWebView();
            rhythmVideoAdInternal = null;
        }
        stopLocationUpdates();
        clearBusyState();
    }

    public void pauseAd() {
        if (rhythmVideoAdInternal != null) {
            rhythmVideoAdInternal.pauseAd();
        }
    }

    public void resumeAd() {
        if (rhythmVideoAdInternal != null) {
            rhythmVideoAdInternal.resume();
        }
    }

    public void clearBusyState() {
        busy = false;
    }

    public AdSize getAdSize() {
        return new AdSize(configSize("adWidth"), configSize("adHeight"));
    }

    private int configSize(String key) {
        try {
            float dp = Float.parseFloat(getValueFromConfig(key));
            // "-1" gives MATCH_PARENT, and "320" gives 320 dp in pixels. A missing key reads as
            // "", which fails to parse and also gives MATCH_PARENT.
            return dp == -1 ? LayoutParams.MATCH_PARENT : Util.convertDpToPixels(dp, context);
        } catch (NumberFormatException none) {
            return LayoutParams.MATCH_PARENT;
        }
    }

    /** Lays the skip button and the timer out again for the ad's current size. */
    public void resizeAdView() {
        if (rhythmVideoAdInternal != null) {
            rhythmVideoAdInternal.resetTimerAndSkipPosition();
        }
    }

    public void removeLayoutObserver() {
        if (globalLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    public void setVideoActivityBackground(int color) {
        if (fullscreenActvity instanceof BrameNoAdActivity) {
            ((BrameNoAdActivity) fullscreenActvity).setBacgroundColor(color);
        }
    }

    public void stopLocationUpdates() {
        if (rhythmLocationManager != null) {
            rhythmLocationManager.stopUpdates();
        }
    }

    public String getValueFromConfig(String key) {
        Object value = rhythmAdParameters == null ? null : rhythmAdParameters.configKeyValuePairs.get(key);
        // Never null. Without a config or key the result is "", which the parsers above treat as
        // absent.
        return value == null ? "" : value.toString();
    }

    public void dispatchError(String reason) {
        HashMap<String, String> info = new HashMap<>();
        info.put("errorCode", reason);
        // AD_ALREADY_EXISTS leaves busy set, because the ad already loading or showing still owns
        // it. Every other error frees the view for a new initAd.
        if (!NoAdReason.AD_ALREADY_EXISTS.toString().equals(reason)) {
            clearBusyState();
        }
        dispatchRhythmEvent(RhythmEvent.AdError, info);
    }

    /** The ad's last event (AdStopped, AdError), unless the next ad source is to be tried instead. */
    public void dispatchEvent(RhythmEvent rhythmEvent, HashMap<String, String> info) {
        // isNoAd turns the ad's end into a retry with the next ad source. The app gets no event
        // for it, and busy stays set.
        if (isNoAd) {
            isNoAd = false;
            requestAd(mediationIndex + 1);
            return;
        }
        clearBusyState();
        dispatchRhythmEvent(rhythmEvent, info);
    }

    public void dispatchRhythmEvent(RhythmEvent rhythmEvent, HashMap<String, String> info) {
        List<RhythmEventListener> toTell;
        synchronized (listeners) {
            // The copy is taken under the lock, so listeners run without holding it and may add or
            // clear listeners while being told.
            toTell = listeners.containsKey(rhythmEvent) ? new ArrayList<>(listeners.get(rhythmEvent)) : new ArrayList<RhythmEventListener>();
        }
        for (RhythmEventListener listener : toTell) {
            listener.onEvent(rhythmEvent, info);
        }
    }

    /** Fires the config's trackers (masterTracking, appTracking) of the event. */
    public void fireTracking(String trackingEvent) {
        fireTracking(trackingEvent, new HashMap<String, String>());
    }

    public void fireTracking(String trackingEvent, HashMap<String, String> macros) {
        if (rhythmAdParameters == null) {
            return;
        }
        try {
            new RhythmEventTracking(context, this, rhythmAdParameters).startTracking(trackingEvent, macros);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /** Fires the trackers of an ad event; [vpaidEventParameters] gets the event and its parameters. */
    public void trackVpaidEvent(String eventName, String eventUrl) {
        HashMap<String, String> macros = new HashMap<>();
        String query = Util.isNull(eventUrl) ? null : Uri.parse(eventUrl).getEncodedQuery();
        macros.put("vpaidEventParameters", "event=" + eventName + (query == null ? "" : "&" + query));
        fireTracking(eventName, macros);
    }

    /**
     * An ad server answer as the config's validator (enableServerIOValidator, serverIOValidatorUrl)
     * passes it on; "" when it is refused. Without a validator, the answer itself.
     */
    public String validateServerIO(String type, String data) {
        if (!Util.parseBooleanValue(getValueFromConfig(RhythmConstants.ENABLE_SERVER_IO_VALIDATOR))) {
            return data;
        }
        try {
            return post(getValueFromConfig(RhythmConstants.SERVER_IO_VALIDATOR_URL) + "?type=" + Uri.encode(type), data);
        } catch (IOException e) {
            RLog.e(e, "server IO validator");
            return "";
        }
    }

    public void reportException(Throwable throwable) {
        reportException(throwable, false, "");
    }

    public void reportException(Thread thread, Throwable throwable) {
        reportException(throwable, false, "thread " + thread.getName());
    }

    /** Logs the exception and, when the config has exReportEnabled, posts it to exReportUrl. */
    public void reportException(Throwable throwable, boolean fatal, String info) {
        RLog.e(throwable, "%s", info);
        final String url = getValueFromConfig(RhythmConstants.EXREPORTURL);
        // Both the enable flag and a non-empty URL are needed. Otherwise the exception is only
        // logged.
        if (!Util.parseBooleanValue(getValueFromConfig(RhythmConstants.EXREPORTENABLED)) || Util.isNull(url)) {
            return;
        }
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        String report = "sdkVersion=" + getSDKVersion() + " fatal=" + fatal + " " + info + "\n" + trace;
        try {
            // A limit of 500 on a 1200-character report keeps the first 500 characters. A missing
            // or non-numeric limit sends the report whole.
            int limit = Integer.parseInt(getValueFromConfig(RhythmConstants.EXREPORTSIZELIMIT));
            report = report.substring(0, Math.min(limit, report.length()));
        } catch (NumberFormatException noLimit) {
            // sent whole
        }
        final String body = report;
        // Posted on JobRunner, so the reporting thread never waits on the network.
        JobRunner.instance.submit(new Runnable() {
            public void run() {
                try {
                    post(url, body);
                } catch (IOException e) {
                    RLog.e(e, "exception report");
                }
            }
        });
    }

    /**
     * POSTs the body as UTF-8. Returns the response body only on HTTP 200 and "" otherwise. The
     * connection is always disconnected.
     */
    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", Util.userAgent);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK
                    ? Util.convertStreamToString(connection.getInputStream()) : "";
        } finally {
            connection.disconnect();
        }
    }
}
