/*
 * Runs one VPAID video ad or MRAID-style display ad inside a WebView and carries it from loading
 * to teardown. Page-load callbacks inject the creative loader into a template page. The page
 * answers through WebAppInterface, whose onBridgeCalls feeds handleClick, and handleClick turns
 * each bridge event into tracking calls, publisher events and changes to currentState and
 * displayState. Commands go back to the page through injectJavaScriptWrapper, which runs every
 * script on the UI thread. java.util.Timer tasks poll the remaining time, ping a heartbeat, watch
 * resumed playback and enforce load timeouts, each under its own lock. The stop paths converge on
 * stopAd, whose bringDownAdView detaches this view from its BrameNoAd parent and destroys the web
 * views.
 */
package com.brameno.ad.sdk.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.MailTo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.ProxySettings;
import com.brameno.ad.sdk.RhythmEvent;
import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.BrameNoAdActivity;
import com.brameno.ad.sdk.config.Headers;
import com.brameno.ad.sdk.events.DisplayEventTracking;
import com.brameno.ad.sdk.media.AdMedia;
import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.settings.SettingsContentObserver;
import com.brameno.ad.sdk.util.ActivityIPCHelper;
import com.brameno.ad.sdk.util.MraidOrientation;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.RhythmConstants;
import com.brameno.ad.sdk.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A FrameLayout that owns the ad web view and its overlays. As the touch listener of the ad web
 * view it records tap times, which gate landing-page opening. As the landing-page listener it
 * resumes the ad when that page is dismissed.
 */
public final class RhythmVideoAdInternal extends FrameLayout implements
        View.OnTouchListener, RhythmLandingPageViewListener {

    /**
     * Polls the bridge for the remaining ad time. It is created together with vpaidStatusTask in
     * startAdCountDownTimer and cancelled with it in stopAdCountDownTimer, always under
     * vpaidTimerSynchronizeObject.
     */
    Timer vpaidTimer;
    /**
     * The heartbeat timer and its task are created and cancelled as a pair under
     * heartBeatTimerSynchronizeObject. A cancelled java.util.Timer cannot be scheduled again, so
     * both are set to null on stop and rebuilt on start.
     */
    private Timer heartBeatTimer;
    private HeartBeatCheck heartBeatCheck;
    /**
     * A watchdog scheduled when a paused video ad resumes. If it fires, AdPlayingCheck stops the
     * ad. An onAdPlaying event cancels it through stopAdRemainingcheckTimer before that happens.
     */
    private Timer adPlayingTimer;
    private AdPlayingCheck adPlayingCheck;
    VpaidStatusTask vpaidStatusTask;

    /**
     * Holds one of the State constants. It starts at the int default 0, which matches none of
     * them, until the first transition sets it. Every check on it is an equality test, so the
     * numeric order of the constants has no meaning.
     */
    int currentState;
    /**
     * Null until the first MRAID setup sets DEFAULT. A null value compares unequal to DEFAULT, so
     * removeExpandedViewBeforeAdClose still calls unExpandView, which then returns early because
     * rhythmExpandView is null.
     */
    DisplayState displayState;
    VideoAdSession videoSession = null;
    RhythmAdParameters rhythmAdParameters = null;

    /**
     * Read from the new web view's settings in initWebView.
     */
    String userAgent = "";

    /**
     * The template page URL. Page-load callbacks compare every URL with it to tell the template
     * load apart from navigations the creative starts.
     */
    String vpaidTemplate = "";
    /**
     * Ensures the loadCreative script is injected only on the first finished load of the template,
     * even if the page finishes loading again later.
     */
    boolean loadingFirstTime = true;
    /**
     * Set in onAdLoaded when the adDuration query value parses to a positive integer. It stays
     * false if that value is missing or not a number.
     */
    boolean adHasTimerDuration = false;

    /**
     * Heartbeat handshake flag. HeartBeatCheck clears it just before it sends a ping, and the
     * bridge's heartbeat callback sets it from its argument. If it is still false at the next
     * tick, the bridge is treated as dead.
     */
    boolean isBridgeAlive = true;

    /**
     * The first usable remaining-time answer seeds the timer view. Every later answer is compared
     * with previousTime instead.
     */
    private boolean isFirstTimeToGetTotalDuration = true;

    /**
     * Each lock object guards exactly one timer and its task, so stopping one timer never waits on
     * another.
     */
    private Object errorTimerSynchronizeObject = new Object();
    Object vpaidTimerSynchronizeObject = new Object();
    private Object heartBeatTimerSynchronizeObject = new Object();
    private Object adPlayingTimerSynchronizeObject = new Object();

    /**
     * Milliseconds between remaining-time polls.
     */
    private final int CHECK_INTERVAL = 1000;
    /**
     * Milliseconds that stopAdAfterInterval waits before it calls stopAd. This lets a stop or skip
     * script reach the page before teardown.
     */
    private final int STOP_AD_INTERVAL = 500;

    /**
     * Makes sure the impression and the creativeView tracking fire only once, even when
     * onAdStarted runs again.
     */
    boolean isAdAckFired = false;
    /**
     * Makes sure the stop or not-viewable script is injected at most once, however many times stop
     * is called.
     */
    private boolean stopInjected = false;

    /**
     * UI configuration strings. Numeric keys such as adLoadedTimeoutSeconds,
     * heartbeatTimeoutSeconds and adPlayingTimeoutSeconds are parsed where they are used, so a
     * missing or non-numeric value throws there. Position keys hold JSON objects, and visibility
     * keys hold booleans.
     */
    public HashMap<String, String> uiHashMap = null;
    /**
     * The skip bar is visible only when isSkippable and isTimeToShowSkipButton are both true, or
     * when showCloseOnExpand is true (see showSkip).
     */
    boolean isSkippable = true;
    boolean isTimeToShowSkipButton = false;
    /**
     * The back button skips the ad only while this is true and a skippable skip bar is visible.
     */
    boolean allowBackButtonPress = true;
    /**
     * Once this becomes false, onAdExtCountDownTimerVisible can no longer set it back to true,
     * because that handler only acts while it is true.
     */
    boolean isCountDownTimerSetVisible = true;

    /**
     * Target URL chosen by the latest match in shouldInterceptUrl. getWebResourceResponse reads it
     * right after the match.
     */
    private String urlMapTo = "";
    /**
     * Maps a substring of a request URL to the URL whose content replaces it. Map and unmap bridge
     * events change it on a bridge callback, while WebView request interception reads it on
     * another thread, so every access synchronizes on the map.
     */
    private HashMap<String, String> urlMapRequestKeys = new HashMap<String, String>();

    /**
     * Either a NoAdReason name or the code sent by the bridge. stopAd reads it to decide whether
     * Error tracking fires and to build the error event. dismissErrorTimer resets it to empty.
     */
    private String error_code = "";

    /**
     * Parameters of the bridge's last onAdError event. When it is non-empty, stopAd reports
     * vpaidErrorUrl as is instead of building its own error event.
     */
    private HashMap<String, String> errorHashmap = new HashMap<String, String>();

    /**
     * Gates the heartbeat ping. startHearBeatTimer sets it true and stopHeartBeatTimer sets it
     * false, so a tick that is already running after a stop sends no ping.
     */
    boolean showCloseBar = true;
    /**
     * Wall-clock deadline in milliseconds, truncated to int, by which a paused ad must resume.
     * pause computes it and resume compares the current time against it.
     */
    private int adResumeTimeOut = 0;
    /**
     * A one-shot flag: a landing-page dismissal can clear it to skip one resume. resume always
     * sets it back to true at its end.
     */
    private boolean resumeAd = true;

    /**
     * While this is true, page navigations are not treated as click-throughs, and a second landing
     * page is not opened.
     */
    private boolean isLandingPageOpen = false;

    /**
     * Parsed from heartbeatTimeoutSeconds and truncated to int. It is then given to Timer.schedule
     * as both the initial delay and the period, so the timer reads it as milliseconds.
     */
    int heartbeatTimeout = 0;
    /**
     * Parsed from adResumeTimeoutSeconds. pause adds it to the current time in milliseconds.
     */
    double adResumeTimeoutMillis = 0;
    /**
     * Set just before startAd is injected. stopAd reports AdStopped only after this, so a stop
     * before the ad started causes no AdStopped event.
     */
    public boolean startAdInjected = false;

    /**
     * Query key read from useCustomClose bridge events.
     */
    private final String CUSTOM_CLOSE_KEY = "customClose";
    /**
     * The raw event string of the last onAdError. stopAd forwards it as the error event when
     * errorHashmap is filled.
     */
    private String vpaidErrorUrl = "";
    /**
     * Set when onAdLoaded carries adType=display. Many branches then use MRAID-style handling:
     * viewable flags instead of pause and stop events, a close button instead of a skip button,
     * and no heartbeat.
     */
    public boolean isDisplayAd = false;
    /**
     * While true, the next finished page load runs the MRAID setup, and page starts or URL
     * overrides are not treated as clicks.
     */
    boolean isDisplayAdDataLoading = false;

    /**
     * The string returned by the bridge's getDisplayAdData callback.
     */
    String displayAdDataString = "";

    /**
     * Top overlay built in addWebViewLayout. addSkipBar and addRhythmTimerView add their bars to
     * it, so it must exist before either of them is called.
     */
    RelativeLayout buttonTopBar;
    FrameLayout webViewLayout = null;
    RelativeLayout timerBar;
    RelativeLayout skipBar;
    boolean isFullscreen = false;
    /**
     * The container for the current expanded or resized ad. Each expand or resize first cleans up
     * the old one and then replaces it, and destroyWebView cleans it up too.
     */
    RhythmExpandView rhythmExpandView = null;

    /**
     * Default geometry of the ad web view in dip, captured by setWebViewDefaults. It is reported
     * to MRAID as the default position and used by unExpandView to restore the inline size.
     */
    private int defaultX = 0;
    private int defaultY = 0;
    private int defaultWidth = 0;
    private int defaultHeight = 0;

    /**
     * Screen size in dip, computed from Util.screenWidth and Util.screenHeight in
     * setWebViewDefaults.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    private final int WIDGET_SIZE = 0;

    /**
     * Tracking entries keyed by the host part of a bridge event. For mraid or vpaid scheme events,
     * handleClick fires an entry's URLs every time if it is marked always, and only once
     * otherwise.
     */
    HashMap<String, DisplayEventTracking> displayEventTracking = new HashMap<String, DisplayEventTracking>();
    /**
     * Creative scripts injected after the MRAID namespace and version are set up, when the display
     * ad data page finishes loading.
     */
    String javascriptOnLoad = "";
    String javascriptOnDisplay = "";

    /**
     * Keeps the skip bar visible as a close control while the ad is expanded or resized.
     */
    boolean showCloseOnExpand = false;
    /**
     * Whether the orientation forced by MRAID may be applied. setOrientationProperties sets it
     * after checking the activity's manifest settings.
     */
    private boolean forceOrientation = false;
    /**
     * When this is false and no orientation is forced, forceOrientation locks the activity to the
     * saved activityOrientation.
     */
    private boolean allowOrientationChange = true;

    /**
     * The activity orientation saved by setOriginalActivityOrientation while the ad is not
     * expanded. unExpandView locks the activity back to it.
     */
    private int activityOrientation = -1;
    /**
     * The ActivityInfo orientation requested by MRAID setOrientationProperties, or -1 when none
     * has been requested.
     */
    private int mraidBridgeForceOrientation = -1;
    /**
     * Set when a lock was applied to a fullscreen ad in the default state. unExpandView then keeps
     * that lock instead of switching to the current orientation.
     */
    private boolean isOrientationAppliedToFullscreen = false;
    /**
     * Saved by saveActivityOrientationBeforeAdOnscreen, and applied again in bringDownAdView when
     * the ad goes away.
     */
    int activityOrientationBeforeAdOnscreen = -1;

    /**
     * The x, y, width and height of the last resize, in dip. They are reused to lay out the
     * resized container again after a configuration change.
     */
    private int[] resizedProperties = new int[4];
    /**
     * The onAdLoaded event string, kept so that getDisplayAdData can finish the load with it once
     * the display data arrives.
     */
    private String adLoadedUrl = "";

    /**
     * Time of the last ACTION_DOWN on the ad web view, or 0 before the first tap. A click-through
     * opens the landing page only if this tap happened within the tap expiry time.
     */
    private long mLastTapTime = 0;

    /**
     * Watches system settings so that volume changes reach the ad. It is replaced in initWebView
     * and unregistered in destroyWebView.
     */
    SettingsContentObserver mSettingsContentObserver = null;

    /**
     * Created when a vibrate event arrives, and cancelled in stop so that a running vibration ends
     * with the ad.
     */
    private Vibrator vibrator = null;

    /**
     * Only stores collaborators and reads the UI map and the fullscreen flag once. The web view
     * and layouts exist only after initWebView has run.
     */
    public RhythmVideoAdInternal(Context context, VideoAdSession OutStreamAdSession,
                                 BrameNoAd mBrameNoAd, RhythmAdParameters rhythmAdParameters) {
        super(context);
        this.context = context;
        this.videoSession = OutStreamAdSession;
        this.rhythmVideoAd = mBrameNoAd;
        this.rhythmAdParameters = rhythmAdParameters;
        uiHashMap = rhythmAdParameters.getUiHashMap();
        this.isFullscreen = rhythmAdParameters.isFullscreen();
    }

    /******************** vpaid bridge javascript call backs for control **************************/

    private final String START_AD = "net.rnmd.vpaid.startAd();";
    private final String PAUSE_AD = "net.rnmd.vpaid.pauseAd();";
    private final String RESUME_AD = "net.rnmd.vpaid.resumeAd();";
    private final String STOP_AD = "net.rnmd.vpaid.stopAd();";

    /**
     * Queries whose answers arrive asynchronously, through getAdSkippableState and
     * getAdRemainingTime.
     */
    private final String AD_SKIPPABLE = "net.rnmd.vpaid.getAdSkippableState();";
    private final String AD_REMAINING_TIME = "net.rnmd.vpaid.getAdRemainingTime();";
    /**
     * The ping that HeartBeatCheck sends. The page is expected to answer through
     * heartbeat(String).
     */
    private final String HEART_BEAT = "net.rnmd.vpaid.heartbeat();";

    /**
     * The name under which WebAppInterface is exposed to the page's JavaScript in initWebView.
     */
    private final String VPAID_BRIDGE_NAME = "rnmdBridgeCalls";
    private final String SKIP_AD = "net.rnmd.vpaid.skipAd();";
    private final String GET_DISPLAY_DATA = "net.rnmd.vpaid.getDisplayAdData();";

    private final String MRAID_SCHEME = "brameno.sdk.";
    /**
     * The %s is filled with a boolean, so false gives mraid.internal.setProperties({viewable:
     * false});
     */
    private final String MRAID_VIEWABLE = "mraid.internal.setProperties({viewable: %s});";
    /**
     * Creates the brameno.sdk namespace only where it is missing, so injecting it again keeps
     * existing members.
     */
    private final String MARAID_INIT_VAR = "var brameno = brameno || {}; brameno.sdk = brameno.sdk || {};";
    /**
     * The first %s is the lowercased DisplayState name and the second comes from
     * getWebviewScreenSettings. For RESIZED with {10,20,300,250} the result is
     * mraid.internal.setProperties({state: 'resized',currentX:
     * 10,currentY:20,currentWidth:300,currentHeight:250});
     */
    private final String MRAID_STATE = "mraid.internal.setProperties({state: '%s',%s});";

    /**
     * Value of the adType query parameter that marks a display ad.
     */
    private final String DISPLAY = "display";
    private final String AD_TYPE = "adType";
    /**
     * Event URL reported to the publisher when the back button skips the ad.
     */
    private final String ON_DEVICE_BACK_BUTTON_PRESSED = "sdk://onDeviceBackButtonPressed";

    /**
     * DEFAULT is the inline layout, EXPANDED is set by expandView and RESIZED by resizeView.
     * unExpandView returns to DEFAULT.
     */
    enum DisplayState {
        EXPANDED,
        DEFAULT,
        RESIZED
    }

    // ad playback states, kept as plain int constants
    static final class State {
        /**
         * The values are only stored in currentState and compared for equality, so each one only
         * needs to be distinct.
         */
        public static final int error = 1,
                idle = 2,
                paused = 5,
                playing = 4,
                preparing = 3,
                skipped = 7,
                stopped = 6;

        protected State() {
        }
    }

    /**
     * This method injects JavaScript into webpage loaded in RhythmWebview.
     */
    public final void injectJavaScriptWrapper(final String javascript) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Runs on the UI thread, as WebView calls require. Called on the UI thread it runs
                // at once; called from a bridge or timer thread it is queued, so scripts keep the
                // order in which they were posted. A null web view, as after destroyWebView, makes
                // this a no-op.
                try {
                    if (rhythmVpaidAdView != null) {
                        // From API 19 evaluateJavascript is used and its result is ignored.
                        // loadUrl with a javascript: URL is the fallback for older platforms or
                        // when the method is missing.
                        if (Build.VERSION.SDK_INT >= 19) {
                            try {
                                if (rhythmVpaidAdView != null) {
                                    rhythmVpaidAdView
                                            .evaluateJavascript(
                                                    ("javascript:" + javascript),
                                                    new ValueCallback<String>() {

                                                        @Override
                                                        public void onReceiveValue(
                                                                String value) {
                                                        }
                                                    }
                                            );
                                }
                            } catch (NoSuchMethodError e) {
                                // Reached when evaluateJavascript is not present at run time.
                                if (rhythmVpaidAdView != null) {
                                    rhythmVpaidAdView.loadUrl(String.format(
                                            "javascript:%s", javascript));
                                }
                            }
                        } else {
                            if (rhythmVpaidAdView != null) {
                                rhythmVpaidAdView.loadUrl(String.format(
                                        "javascript:%s", javascript));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure is only reported, so a script that fails to inject never throws
                    // back to the caller.
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
        });
    }

    /****************************** VPAID bridge call back **************************************/

    public class WebAppInterface {
        /**
         * Stored but not read by the bridge methods, which use the outer view's context.
         */
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context mContext) {
            this.mContext = mContext;
        }

        /**
         * Called from VPAID javascript
         */
        @JavascriptInterface
        public void getAdSkippableState(String value) {
            // Parsed before any check, so a value other than "true" reads as false.
            Boolean isSkip = Boolean.parseBoolean(value);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(RhythmConstants.SKIPPABLE_BRIDGE_KEY, value);
            // Forwards the bridge's answer to the publisher as AdSkippableStateReturn, whether or
            // not a skip button is configured.
            dispatchEventToPublisher(
                    RhythmEvent.AdSkippableStateReturn, "sdk://customEvent" + ClickHandler
                            .getConvertedVpaidEventQueryString(params));

            // The bridge's answer is adopted only when the configuration makes the skip or close
            // button visible. Otherwise isSkippable keeps its current value.
            if (isSkipButtonVisible())
                isSkippable = isSkip;
            // Recomputes the skip bar's visibility from the updated flags.
            showSkip();
        }

        /**
         * Called from VPAID javascript
         */
        @JavascriptInterface
        public void getAdRemainingTime(final String value) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Ignores empty, nan, inf and undefined answers, so the timer view never
                        // shows those values.
                        if (value != null && !value.trim().equals("") &&
                                !value.equalsIgnoreCase("nan") && !value.equalsIgnoreCase("inf")
                                && !value.equalsIgnoreCase("undefined")) {
                            if (rhythmTimerView != null) {
                                // For the first usable answer the total is injected and the timer
                                // paused. Because previousTime is still null, the comparison below
                                // then resumes the timer and injects the value again.
                                if (isFirstTimeToGetTotalDuration) {
                                    rhythmTimerView.injectRemainingTime(value);
                                    rhythmTimerView.pauseTimer();
                                    isFirstTimeToGetTotalDuration = false;
                                }
                                // A changed value means playback is moving, so the countdown
                                // continues. The same value twice in a row means the ad stalled,
                                // so the countdown pauses.
                                if (!value.trim().equals(previousTime)) {
                                    rhythmTimerView.resumeTimer();
                                    rhythmTimerView.injectRemainingTime(value);
                                } else {
                                    rhythmTimerView.pauseTimer();
                                }
                                setTimerVisibility();
                            }
                            previousTime = value;
                        }

                        try {
                            // Display ads use their close-button delay and video ads their skip
                            // delay. Both are read as milliseconds and rounded to seconds.
                            String buttonDelaySecondsKey = isDisplayAd ? "closeDisplayButtonDelaySeconds" : "skipButtonDelaySeconds";
                            Integer displayDurationInSeconds = Math.round(videoSession.duration / 1000);
                            Integer showSkipButtonDelayInSec =
                                    (int) Math.round(Double.valueOf(uiHashMap.get(buttonDelaySecondsKey)) / 1000);
                            Integer currentTimeInSeconds = Math.round(Float.parseFloat(value));

                            // The button appears once the remaining time drops to duration minus
                            // delay. For a 30000 ms ad with a 5000 ms delay the threshold is
                            // 30-5=25, so the button shows when 25 or fewer seconds remain, that
                            // is, after 5 seconds of playback.
                            Integer checkIntervalForSkipButton = displayDurationInSeconds - showSkipButtonDelayInSec;
                            if (currentTimeInSeconds <= checkIntervalForSkipButton) {
                                isTimeToShowSkipButton = true;
                                showSkip();
                            }
                        } catch (Exception e) {
                            // Any failure, such as a missing delay key or an answer that is not a
                            // number, shows the button at once rather than never.
                            isTimeToShowSkipButton = true;
                            showSkip();
                            if (null != rhythmVideoAd) {
                                rhythmVideoAd.reportException(e);
                            }
                        }

                    } catch (Exception e) {
                        if (null != rhythmVideoAd) {
                            rhythmVideoAd.reportException(e);
                        }
                    }
                }
            });
        }

        /**
         * Called from VPAID javascript
         */
        @JavascriptInterface
        public void getDisplayAdData(String value) {
            // The display data arrives here after handleClick injected GET_DISPLAY_DATA for a
            // display ad. The load then continues with the event string saved at onAdLoaded.
            displayAdDataString = value;
            onAdLoaded(adLoadedUrl);
        }

        /**
         * called from VPAID javascript
         */
        @JavascriptInterface
        public void heartbeat(String value) {
            // Only the answer "true", in any case and with spaces trimmed, keeps the bridge alive.
            // Anything else counts as a missed heartbeat at the next tick.
            isBridgeAlive = Boolean.parseBoolean(value.trim());
        }

        /**
         * called from VPAID javascript.
         */
        @JavascriptInterface
        public void onBridgeCalls(String value) {
            // Every bridge event goes through handleClick, but once the ad is in the error state
            // further events are dropped.
            if (currentState != State.error) {
                RhythmVideoAdInternal.this.handleClick(value);
            }
        }
    }

    /********************************* AppWebViewClient **********************************/

    final class AppWebViewClient extends WebViewClient {
        AppWebViewClient(byte unused) {
        }

        @Override
        public final void onPageFinished(WebView view, String uri) {
            super.onPageFinished(view, uri);

            try {
                // On the first finished load of the template, the load-error timer is cancelled
                // and the creative loader is injected. It gets the media file JSON, the VPAID
                // script URL and the config pairs as JSON.
                if (!Util.isNull(uri) && uri.equals(vpaidTemplate)
                        && loadingFirstTime && rhythmVpaidAdView != null) {
                    // timeOut is cleared before the timer is dismissed, so a CheckErrorTask that
                    // is already running does nothing.
                    timeOut = false;
                    dismissErrorTimer();
                    loadingFirstTime = false;

                    JSONObject configKeyJsonPairs = new JSONObject(
                            rhythmAdParameters.configKeyValuePairs);
                    String script = "net.rnmd.loadCreative("
                            + videoSession.vastMediaFileJsonString + ", '"
                            + RhythmAdParameters.getValidString(rhythmAdParameters.vastVpaidJs)
                            + "', net.rnmd.VPAIDLoader, true, "
                            + configKeyJsonPairs + ");";
                    injectJavaScriptWrapper(script);
                    // The ad-loaded timeout is then armed: if onAdLoaded does not arrive in time,
                    // the ad stops with AD_LOADED_TIMEOUT_ERROR.
                    timeOut = true;
                    startErrorTimer(Double.parseDouble(uiHashMap
                            .get("adLoadedTimeoutSeconds")), NoAdReason.AD_LOADED_TIMEOUT_ERROR
                            .toString());
                }
                // Display ad data finished loading: the MRAID namespace and SDK version are set,
                // the default geometry is captured, and only then are the creative's own scripts
                // injected, so they see a ready environment.
                if (isDisplayAdDataLoading) {
                    isDisplayAdDataLoading = false;
                    displayState = DisplayState.DEFAULT;
                    injectJavaScriptWrapper(MARAID_INIT_VAR);
                    String displayDeclartion = String.format("brameno.sdk.version = '%s'",
                            BrameNoAd.getSDKVersion());
                    injectJavaScriptWrapper(displayDeclartion);
                    setWebViewDefaults();
                    injectJavaScriptWrapper(javascriptOnLoad);
                    injectJavaScriptWrapper(javascriptOnDisplay);
                }
            } catch (Exception e) {
                if (null != rhythmVideoAd) {
                    rhythmVideoAd.reportException(e);
                }
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Any page other than the template is treated as a click-through and its loading is
            // stopped, except while display data loads or a landing page is already open.
            if (!url.equals(vpaidTemplate)) {
                if (!isDisplayAdDataLoading && !isLandingPageOpen) {
                    view.stopLoading();
                    dispatchAdClickThru("sdk://customEvent?url=" + url);
                    onAdClickThru(url, false);
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description,
                                          String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            NoAdReason reason = NoAdReason.AD_ERROR;
            // The error reason depends on the failing URL: the template itself gets
            // VPAID_TEMPLATE_LOAD_ERROR, and anything else gets AD_ERROR.
            if (failingUrl.equals(vpaidTemplate)) {
                reason = NoAdReason.VPAID_TEMPLATE_LOAD_ERROR;
            }
            error_code = reason.toString();
            // error_code is updated for every error, but only the first one moves the ad to the
            // error state and stops it.
            if (currentState != State.error) {
                currentState = State.error;

                stopAd("");
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Both overloads exist and each handles only its API range, at most 19 here and above
            // 19 in the next, so a request is never mapped twice. Returning null lets the WebView
            // load the original resource.
            if (Build.VERSION.SDK_INT <= 19) {
                try {
                    return getWebResourceResponse(url);
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
            return null;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT > 19) {
                try {
                    String url = request.getUrl().toString();
                    return getWebResourceResponse(url);
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
            return null;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every URL that is not the template is kept out of the web view by returning true. It
            // is reported as a click-through only when no display data is loading and no landing
            // page is open.
            if (!Util.isNull(url) && !url.equals(vpaidTemplate)) {
                if (!isDisplayAdDataLoading && !isLandingPageOpen) {
                    dispatchAdClickThru("sdk://customEvent?url=" + url);
                    onAdClickThru(url, false);
                }
                return true;
            }
            return false;
        }

    }

    /**
     * Called when the landing page is dismissed.
     */
    @Override
    public final void didDismissLandingPageView(boolean resumeAdvalue) {
        // The listener's flag decides whether resume actually restarts playback. resume sets
        // resumeAd back to true afterwards.
        resumeAd = resumeAdvalue;
        resume();
    }

    private WebResourceResponse getWebResourceResponse(String url) {
        try {
            if (shouldInterceptUrl(url)) {
                // Serves the content of the mapped URL in place of the requested one, with empty
                // MIME type and encoding. If the URL is malformed or cannot be read, null is
                // returned and the original request proceeds.
                return new WebResourceResponse("", "", new URL(urlMapTo).openStream());
            }
        } catch (MalformedURLException e) {
            if (null != rhythmVideoAd) {
                rhythmVideoAd.reportException(e, false, "url:" + url);
            }
        } catch (IOException e) {
            if (null != rhythmVideoAd) {
                rhythmVideoAd.reportException(e);
            }
        }
        return null;
    }

    /**
     * Map url request protocol
     */
    private boolean shouldInterceptUrl(String url) {
        // The first key found as a substring of the URL wins. Because HashMap order is
        // unspecified, overlapping keys have no defined priority. With {"ads.js" to X}, a request
        // for .../ads.js?v=1 maps to X.
        synchronized (urlMapRequestKeys) {
            if (urlMapRequestKeys.size() > 0) {
                for (String key : urlMapRequestKeys.keySet()) {
                    if (url.contains(key)) {
                        urlMapTo = urlMapRequestKeys.get(key);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**************************** RhythmwebviewClient **************************************/

    FrameLayout mainWebviewLayout = null;
    RhythmWebView rhythmVpaidAdView = null;
    RhythmTimerView rhythmTimerView = null;
    private String previousTime;


    RelativeLayout toolbar;
    private Button closeButton;
    RhythmSkipView rhythmSkipView = null;
    RhythmLandingPageView landingPageView;

    Context context = null;
    public BrameNoAd rhythmVideoAd = null;

    /**
     * Builds the layout holding the ad web view, the close toolbar and the top button bar.
     */
    final FrameLayout addWebViewLayout() {

        // Layers are stacked in order: the web view layout, a bottom toolbar with a Close button
        // that starts hidden, and the top bar for skip and timer overlays. If an exception occurs
        // partway, the layout built so far is returned.
        try {
            mainWebviewLayout = new FrameLayout(context);

            webViewLayout = new FrameLayout(context);
            LayoutParams relativeLayoutParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            webViewLayout.setLayoutParams(relativeLayoutParams);
            if (rhythmVpaidAdView != null && rhythmVpaidAdView.layout != null)
                webViewLayout.addView(rhythmVpaidAdView.layout);

            mainWebviewLayout.addView(webViewLayout);

            // The toolbar is 50 dp in pixels. With density 2 it is 100 px high and the button 90
            // px.
            int toolBarHeight = 50;
            if (this.getResources() != null) {
                toolBarHeight = (int) (this.getResources().getDisplayMetrics().density * 50);
            }

            toolbar = new RelativeLayout(context);
            toolbar.setId(102);
            LayoutParams toolBarParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    toolBarHeight);
            toolBarParams.gravity = Gravity.BOTTOM;
            toolbar.setLayoutParams(toolBarParams);
            toolbar.setBackgroundColor(0xFF585757);


            closeButton = new Button(context);
            closeButton.setId(101);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, toolBarHeight - 10
            );
            params.addRule(
                    RelativeLayout.ALIGN_PARENT_RIGHT
            );
            params.addRule(
                    RelativeLayout.CENTER_VERTICAL
            );
            closeButton.setLayoutParams(params);
            closeButton.setText("Close");
            toolbar.addView(closeButton);
            // Close ends the ad through userClose, which fires close tracking and the AdUserClose
            // event.
            closeButton.setOnClickListener(new OnClickListener() {

                @Override
                public final void onClick(View view) {
                    userClose();
                }
            });

            mainWebviewLayout.addView(toolbar);
            toolbar.setVisibility(View.GONE);

            buttonTopBar = new RelativeLayout(context);
            buttonTopBar.setId(1020);
            LayoutParams buttonTopBarParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            buttonTopBarParams.gravity = Gravity.TOP;
            buttonTopBar.setLayoutParams(buttonTopBarParams);
            mainWebviewLayout.addView(buttonTopBar);


        } catch (Exception e) {
            if (null != rhythmVideoAd) {
                rhythmVideoAd.reportException(e);
            }
        }
        return mainWebviewLayout;
    }

    /**
     * Called for a call back to VPAID js to track event (view) or (impression
     * AD_ACK)
     */
    public final void onAdStarted(final String eventUrl) {

        // The view tracking fires on every call, before the playing check below.
        if (rhythmVideoAd != null) {
            rhythmVideoAd.fireTracking("view");
        }
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                try {
                    // The rest runs only on the first start, so a repeated onAdStarted or
                    // onAdImpression does not repeat the start work.
                    if (currentState != State.playing) {
                        // Display ads get media autoplay without a user gesture (API 17 and up)
                        // and database storage in their web view.
                        if (isDisplayAd) {
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        WebSettings webSettings = rhythmVpaidAdView
                                                .getSettings();
                                        webSettings.setRenderPriority(WebSettings.RenderPriority.NORMAL);
                                        if (Build.VERSION.SDK_INT >= 17)
                                            webSettings.setMediaPlaybackRequiresUserGesture(false);
                                        webSettings
                                                .setDatabaseEnabled(true);
                                    } catch (Exception e) {
                                        if (null != rhythmVideoAd) {
                                            rhythmVideoAd.reportException(e);
                                        }
                                    }
                                }
                            });
                        }

                        if (rhythmVideoAd != null) {
                            rhythmVideoAd.resizeAdView();
                        }
                        currentState = State.playing;

                        // The start cancels any pending load timeout.
                        timeOut = false;
                        dismissErrorTimer();

                        if (!isAdAckFired) {
                            isAdAckFired = true;
                            dispatchEventToPublisher(
                                    RhythmEvent.AdImpression, eventUrl);
                            fireEvent("Impression");
                            fireEvent("creativeView");
                        }

                        // The layout may have changed size, so the overlays are positioned again
                        // before the skippable state is asked for.
                        resetTimerAndSkipPosition();
                        injectJavaScriptWrapper(AD_SKIPPABLE);
                        // Inline display ads never show a skip or close overlay.
                        if (!isFullscreen && isDisplayAd) {
                            isSkippable = false;
                        }
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The timer bar is hidden for inline display ads, which also
                                    // make back-button skipping allowed and hide the countdown for
                                    // good. Other ads show it.
                                    if (timerBar != null) {
                                        timerBar.setVisibility(View.GONE);
                                        if (!isFullscreen && isDisplayAd) {
                                            allowBackButtonPress = true;
                                            isCountDownTimerSetVisible = false;
                                        } else {
                                            timerBar.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (Exception e) {
                                    if (null != rhythmVideoAd) {
                                        rhythmVideoAd.reportException(e);
                                    }
                                }
                            }
                        });
                        dispatchEventToPublisher(RhythmEvent.AdStarted,
                                eventUrl);
                    }
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
        });
    }

    public final void pauseAd() {
        // Only a playing ad can be paused.
        if (currentState != State.paused && currentState != State.stopped && (currentState == State.playing)) {
            pause(null);
        }
    }

    private void pause(final String eventUrl) {
        if (currentState != State.paused && currentState != State.stopped && currentState == State.playing) {
            // The resume deadline is now plus adResumeTimeoutMillis, both truncated to int. With
            // 30000, resume stops the ad instead of resuming it if more than 30 seconds pass.
            adResumeTimeOut = (int) Calendar.getInstance().getTimeInMillis() + (int) adResumeTimeoutMillis;

            //pause vpaid js ad playing
            if (isDisplayAd) {
                currentState = State.paused;
                setViewableProperty(false);
                injectJavaScriptWrapper(PAUSE_AD);
                if (rhythmTimerView != null) {
                    rhythmTimerView.pauseTimer();
                }
            } else {
                // Video ads cancel the resume watchdog so that it cannot stop the ad while it is
                // paused, and then publish AdPaused.
                stopAdRemainingcheckTimer();

                currentState = State.paused;
                injectJavaScriptWrapper(PAUSE_AD);

                if (rhythmTimerView != null) {
                    rhythmTimerView.pauseTimer();
                }

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dispatchEventToPublisher(
                                RhythmEvent.AdPaused, eventUrl);
                    }
                });
            }
        }
    }

    public final void stop() {
        // Does nothing once stopAd has marked the ad stopped. Before that, every call schedules
        // another delayed stopAd, but only the first one injects a script.
        if (currentState != State.stopped) {
            if (vibrator != null)
                vibrator.cancel();

            // In the error state the bridge is not told to stop, because stopAd reports the error.
            if (currentState != State.error) {
                if (!stopInjected) {
                    stopInjected = true;
                    String log = STOP_AD;
                    // Display ads get viewable false and are restored to their inline layout, in
                    // place of the VPAID stop call.
                    if (isDisplayAd) {
                        log = String.format(MRAID_VIEWABLE, false);
                        removeExpandedViewBeforeAdClose();
                    }
                    injectJavaScriptWrapper(log);
                }
            }
            // Teardown happens after STOP_AD_INTERVAL, so the injected script can run first.
            stopAdAfterInterval();

            if (null != rhythmVideoAd) {
                rhythmVideoAd.clearBusyState();
            }
        }
    }

    public final void resume() {
        // A landing page that was open is reported closed whether or not the ad resumes.
        if (isLandingPageOpen) {
            dispatchEventToPublisher(
                    RhythmEvent.AdClosedLandingPage, "sdk://customEvent");
        }
        isLandingPageOpen = false;
        // Only a paused ad resumes, and only when the landing page did not veto it.
        if (currentState == State.paused && resumeAd) {
            int newWaitTime = (int) Calendar.getInstance().getTimeInMillis();

            // Resuming after the deadline stops the ad instead.
            if (newWaitTime >= adResumeTimeOut) {
                stop();
            } else {
                // Display ads go back to playing right away and report themselves viewable again.
                if (isDisplayAd) {
                    if (rhythmTimerView != null) {
                        rhythmTimerView.resumeTimer();
                    }
                    currentState = State.playing;
                    setViewableProperty(true);
                    injectJavaScriptWrapper(RESUME_AD);
                } else {
                    // For video ads currentState is not changed here. Instead a watchdog starts,
                    // with adPlayingTimeoutSeconds truncated to int and used as the delay and
                    // period in milliseconds. An onAdPlaying event cancels it; if it fires first,
                    // the ad is stopped.
                    injectJavaScriptWrapper(RESUME_AD);
                    int newWaitTimeSeconds = (int) Double.parseDouble(uiHashMap.get("adPlayingTimeoutSeconds"));
                    if (!isDisplayAd) {
                        stopAdRemainingcheckTimer();
                        synchronized (adPlayingTimerSynchronizeObject) {
                            if (adPlayingTimer == null)
                                adPlayingTimer = new Timer();
                            if (adPlayingCheck == null)
                                adPlayingCheck = new AdPlayingCheck();
                            adPlayingTimer.schedule(adPlayingCheck,
                                    newWaitTimeSeconds,
                                    newWaitTimeSeconds);
                        }
                    }
                }
            }
        }
        resumeAd = true;
    }

    /**
     * Called when skip is clicked.
     */
    public final void skipAd(String eventUrl) {
        // Marked skipped first, so a later onAdSkipped from the bridge does not skip again.
        currentState = State.skipped;
        // A display ad closes like a user close, leaving its expanded layout first. A video ad
        // fires skip tracking, tells the bridge, publishes AdSkipped and tears down after the
        // delay.
        if (isDisplayAd) {
            removeExpandedViewBeforeAdClose();
            userClose();
        } else {
            fireEvent("skip");
            injectJavaScriptWrapper(SKIP_AD);
            dispatchEventToPublisher(
                    RhythmEvent.AdSkipped, eventUrl);
            stopAdAfterInterval();
        }
    }

    /********************************** Error Timer *********************************************/

    private Timer errorTimer;
    private CheckErrorTask checkErrorTask;
    /**
     * Gates CheckErrorTask: the task acts only while this is true, so clearing it turns off a task
     * that is already running.
     */
    boolean timeOut;

    /**
     * Starts the timer that stops the ad with the given error code when it fires.
     */
    public final void startErrorTimer(double seconds, String errorCode) {
        // Dismissing clears error_code, so the new code has to be set after it.
        dismissErrorTimer();
        error_code = errorCode;
        // The seconds argument is truncated to int and used directly as the schedule delay.
        int milliseconds = (int) seconds;
        synchronized (errorTimerSynchronizeObject) {
            if (errorTimer == null)
                errorTimer = new Timer();
            if (checkErrorTask == null)
                checkErrorTask = new CheckErrorTask();
            errorTimer.schedule(checkErrorTask, milliseconds);
        }
    }

    final void dismissErrorTimer() {
        // Cancelling the timeout also clears error_code, because the pending error no longer
        // applies.
        error_code = "";
        synchronized (errorTimerSynchronizeObject) {
            if (errorTimer != null) {

                errorTimer.cancel();
                errorTimer = null;
            }
            if (checkErrorTask != null) {

                checkErrorTask.cancel();
                checkErrorTask = null;
            }
        }
    }

    private final class CheckErrorTask extends TimerTask {
        @Override
        public final void run() {
            // When the timeout fires while armed, the ad enters the error state and stops, so
            // stopAd reports AdError with the stored error_code.
            if (timeOut) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            currentState = State.error;
                            stop();
                        } catch (Exception e) {
                            if (null != rhythmVideoAd) {
                                rhythmVideoAd.reportException(e);
                            }
                        }
                    }
                });

            }
        }
    }

    /***************************** Ad Stopped Timer *************************************/

    private void stopAdAfterInterval() {
        // Each call starts a new thread that sleeps and then calls stopAd, which moves to the UI
        // thread itself.
        Thread timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(STOP_AD_INTERVAL);
                    stopAd("");
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
        });
        timerThread.start();
    }

    final void stopAdRemainingcheckTimer() {
        synchronized (adPlayingTimerSynchronizeObject) {
            if (adPlayingTimer != null) {
                adPlayingTimer.cancel();
                adPlayingTimer = null;
            }
            if (adPlayingCheck != null) {
                adPlayingCheck.cancel();
                adPlayingCheck = null;
            }

        }
    }

    private final class AdPlayingCheck extends TimerTask {
        @Override
        public final void run() {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            });

        }
    }

    /******************** VPAID timers ******************************************/

    final void stopAdCountDownTimer() {
        synchronized (vpaidTimerSynchronizeObject) {
            if (vpaidTimer != null) {
                vpaidTimer.cancel();
                vpaidTimer = null;
            }
            if (vpaidStatusTask != null) {
                vpaidStatusTask.cancel();
                vpaidStatusTask = null;
            }
        }
    }

    // polls the remaining ad time from the VPAID bridge every second
    void startAdCountDownTimer() {
        // Restarting cancels any running poll first, so only one poll runs at a time. The first
        // poll runs at once and then every CHECK_INTERVAL.
        stopAdCountDownTimer();
        synchronized (vpaidTimerSynchronizeObject) {
            if (vpaidTimer == null)
                vpaidTimer = new Timer();
            if (vpaidStatusTask == null)
                vpaidStatusTask = new VpaidStatusTask();
            vpaidTimer.schedule(vpaidStatusTask, 0, CHECK_INTERVAL);
        }
    }

    private final class VpaidStatusTask extends TimerTask {
        @Override
        public final void run() {
            // No remaining-time polls are sent while paused, so the countdown stays still.
            if (currentState != State.paused) {
                injectJavaScriptWrapper(AD_REMAINING_TIME);
            }
        }
    }

    /************************** HEART BEAT BRIDGE *************************************/

    final void startHearBeatTimer(int initialDelay) {
        // Video ads only: display ads never get a heartbeat.
        if (!isDisplayAd) {
            stopHeartBeatTimer();
            synchronized (heartBeatTimerSynchronizeObject) {
                showCloseBar = true;
                isBridgeAlive = true;
                if (heartBeatTimer == null)
                    heartBeatTimer = new Timer();
                if (heartBeatCheck == null)
                    heartBeatCheck = new HeartBeatCheck();
                // The first tick comes after initialDelay, and later ticks every heartbeatTimeout,
                // both in milliseconds.
                heartBeatTimer.schedule(heartBeatCheck, initialDelay, heartbeatTimeout);
            }
        }
    }

    private void stopHeartBeatTimer() {
        synchronized (heartBeatTimerSynchronizeObject) {
            // Clearing showCloseBar stops a tick that is already running from sending another
            // ping. Resetting isBridgeAlive lets a later start begin fresh.
            showCloseBar = false;
            isBridgeAlive = true;
            if (heartBeatTimer != null) {
                heartBeatTimer.cancel();
                heartBeatTimer = null;
            }
            if (heartBeatCheck != null) {
                heartBeatCheck.cancel();
                heartBeatCheck = null;
            }
        }
    }

    private final class HeartBeatCheck extends TimerTask {
        @Override
        public final void run() {

            // Trace: a tick sees true, keeps it, clears it and pings. If the page answers "true"
            // before the next tick, all is well. If it does not, the next tick sees false, stops
            // the heartbeat and closes a playing ad.
            if (!isBridgeAlive) {
                Runnable timerUpdater = new Runnable() {
                    @Override
                    public void run() {
                        stopHeartBeatTimer();
                        if (currentState == State.playing) {
                            userClose();
                        }
                    }
                };
                // The close runs only when the context is an Activity, because it needs the UI
                // thread.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).runOnUiThread(timerUpdater);
                }
            }
            isBridgeAlive = true;


            if (showCloseBar) {
                isBridgeAlive = false;
                injectJavaScriptWrapper(HEART_BEAT);
            }
        }
    }

    /******************** UI Configurations to injected at runtime *************************/

    private Activity getActivity() {
        // Fullscreen ads use the fullscreen activity held by the BrameNoAd when one exists.
        // Otherwise they use the constructor's context.
        Activity activity = (Activity) context;
        if (isFullscreen) {
            if (rhythmVideoAd != null && rhythmVideoAd.fullscreenActvity != null) {
                activity = rhythmVideoAd.fullscreenActvity;
            }
        }
        return activity;
    }

    static int getActivityOrientation(Activity activity) {
        return Util.parseOrientation(Util.getOrientation(activity)).mActivityInfoOrientation;
    }

    private RelativeLayout.LayoutParams getTimerLayoutParams() {

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Uses the size cached by resetTimerAndSkipPosition, which is 0 before the first layout.
        int deviceWidth = layoutWidth;
        int deviceHeight = layoutHeight;


        if (rhythmTimerView != null) {

            // Percent offsets are taken of the space left after the timer's own size. With a
            // height of 1080 and a timer of 100, "top":"10%" gives 98 px, while "top":"20px" gives
            // 20.
            int topBottomHeight = deviceHeight - rhythmTimerView.height;
            int leftRightWidth = deviceWidth - rhythmTimerView.width;
            int topMargin = 0;
            int leftMargin = 0;
            int rightMargin = 0;
            int bottomMargin = 0;

            if (uiHashMap.containsKey("countDownTimerPosition")) {
                try {
                    String position = uiHashMap.get("countDownTimerPosition");
                    if (!Util.isNull(position)) {
                        JSONObject sdkJson = new JSONObject(position);
                        // top takes priority over bottom, and right over left. Keys that are
                        // missing leave the margin at 0 and add no alignment rule.
                        if (sdkJson.has("top")) {
                            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            topMargin = getSize(sdkJson.getString("top").trim(), topBottomHeight);
                        } else {
                            if (sdkJson.has("bottom")) {
                                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                bottomMargin = getSize(sdkJson.getString("bottom").trim(), topBottomHeight);
                            }
                        }
                        if (sdkJson.has("right")) {
                            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            rightMargin = getSize(sdkJson.getString("right").trim(), leftRightWidth);
                        } else {
                            if (sdkJson.has("left")) {
                                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                leftMargin = getSize(sdkJson.getString("left").trim(), leftRightWidth);
                            }
                        }

                    }
                } catch (JSONException e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }

            // Margins go on the timer view's inner layout, while the returned params carry only
            // the parent alignment rules.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                    (
                            rhythmTimerView.width,
                            rhythmTimerView.height
                    );
            layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            rhythmTimerView.webviewLinearLayout.setLayoutParams(layoutParams);
            rhythmTimerView.requestLayout();
        }

        return relativeLayoutParams;
    }

    private RelativeLayout.LayoutParams getSkipLayoutParams() {

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int deviceWidth = layoutWidth;
        int deviceHeight = layoutHeight;

        if (rhythmSkipView != null) {
            // Here only half of the skip view's size is subtracted. With a width of 1920 and a
            // skip view 200 wide, "right":"5%" gives 5% of 1820, or 91 px.
            int topBottomHeight = deviceHeight - (rhythmSkipView.height / 2);
            int leftRightWidth = deviceWidth - (rhythmSkipView.width / 2);
            int topMargin = 0;
            int bottomMargin = 0;
            int leftMargin = 0;
            int rightMargin = 0;

            // Display ads place their close button with their own key, and video ads their skip
            // button.
            String key = isDisplayAd ? "closeDisplayButtonPosition" : "skipButtonPosition";

            if (uiHashMap.containsKey(key)) {
                try {
                    String position = uiHashMap.get(key);
                    if (!Util.isNull(position)) {
                        JSONObject sdkJson = new JSONObject(position);
                        if (sdkJson.has("top")) {
                            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            topMargin = getSize(sdkJson.getString("top").trim(), topBottomHeight);
                        } else {
                            if (sdkJson.has("bottom")) {
                                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                bottomMargin = getSize(sdkJson.getString("bottom").trim(), topBottomHeight);
                            }
                        }
                        if (sdkJson.has("right")) {
                            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            rightMargin = getSize(sdkJson.getString("right").trim(), leftRightWidth);
                        } else {
                            if (sdkJson.has("left")) {
                                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                leftMargin = getSize(sdkJson.getString("left").trim(), leftRightWidth);
                            }
                        }

                    }
                } catch (JSONException e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }

            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                    (
                            rhythmSkipView.width,
                            rhythmSkipView.height
                    );
            layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            rhythmSkipView.webviewLinearLayout.setLayoutParams(layoutParams);
            rhythmSkipView.requestLayout();
        }

        return relativeLayoutParams;
    }

    private static int getSize(String value, int size) {
        // A "px" value is raw pixels. Otherwise a "%" is stripped and the value is a percentage of
        // size, so a bare number also counts as a percent: "12" of 500 gives 60. An empty value
        // gives 0, and a non-numeric one throws NumberFormatException.
        if (value.contains("px")) {
            value = value.replace("px", "");
            if (!Util.isNull(value)) {
                return (Integer.parseInt(value));
            }
        } else {
            value = value.replace("%", "");
            if (!Util.isNull(value)) {
                return (int) ((size) * (Double.parseDouble(value) / 100));
            }
        }
        return 0;
    }

    final int getWidgetSize(String value, int size) {
        // Same rules as getSize, except that the number before px goes through
        // Util.convertDpToPixels.
        if (value.contains("px")) {
            value = value.replace("px", "");
            if (!Util.isNull(value)) {
                return Util.convertDpToPixels((Integer.parseInt(value)), context);
            }
        } else {
            value = value.replace("%", "");
            if (!Util.isNull(value)) {
                return (int) ((size) * (Double.parseDouble(value) / 100));
            }
        }
        return 0;
    }

    /**
     * The last measured size, 0 until the first reposition, so the first measured size always
     * triggers one.
     */
    private int layoutHeight;
    private int layoutWidth;

    final void setTimerVisibility() {

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (timerBar != null) {
                        // Hidden first, then shown only while the countdown is allowed to be
                        // visible.
                        timerBar.setVisibility(View.GONE);
                        if (isCountDownTimerSetVisible)
                            timerBar.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
        });
    }

    public final void resetTimerAndSkipPosition() {
        try {
            requestLayout();
            // requestLayout only schedules a pass, so getHeight and getWidth give the size from
            // the latest completed layout.
            int newHeight = getHeight();
            int newWidth = getWidth();

            // Overlays are placed again only when the size changed since the last call.
            if (newHeight != layoutHeight || newWidth != layoutWidth) {
                layoutHeight = newHeight;
                layoutWidth = newWidth;
                setSkipButtonLayoutParams();
                setTimerLayoutParams();
            }

        } catch (Exception e) {
            if (null != rhythmVideoAd) {
                rhythmVideoAd.reportException(e);
            }
        }
    }

    final void setSkipButtonLayoutParams() {
        if (rhythmSkipView != null
                && skipBar != null) {
            skipBar.setLayoutParams(getSkipLayoutParams());
            skipBar.requestLayout();
        }
    }

    final void setTimerLayoutParams() {
        if (rhythmTimerView != null
                && timerBar != null) {
            timerBar.setLayoutParams(getTimerLayoutParams());
            timerBar.requestLayout();
        }
    }

    void addSkipBar() {
        // Needs buttonTopBar from addWebViewLayout. The bar starts hidden until showSkip decides.
        skipBar = new RelativeLayout(context);
        skipBar.setId(800);
        if (rhythmSkipView != null) {
            skipBar.addView(rhythmSkipView);
        }
        buttonTopBar.addView(skipBar);
        setSkipButtonLayoutParams();
        skipBar.setVisibility(View.GONE);
    }

    final void addRhythmTimerView() {
        // Needs buttonTopBar from addWebViewLayout. The bar starts hidden until the countdown
        // becomes visible.
        timerBar = new RelativeLayout(context);
        timerBar.setId(103);
        if (rhythmTimerView != null) {
            timerBar.addView(rhythmTimerView);
        }
        if (timerBar != null) {
            buttonTopBar.addView(timerBar);
        }
        setTimerLayoutParams();
        timerBar.setVisibility(View.GONE);
    }

    public final void destroyWebView() {

        try {
            // The volume observer is unregistered first, so no more setAdVolume calls reach a
            // destroyed web view.
            if (mSettingsContentObserver != null) {
                context.getApplicationContext().getContentResolver()
                        .unregisterContentObserver(mSettingsContentObserver);
                mSettingsContentObserver = null;
            }
        } catch (Exception e) {
            try {
                if (null != rhythmVideoAd) {
                    rhythmVideoAd.reportException(e);
                }
            } catch (Exception ex) {
                if (null != rhythmVideoAd) {
                    rhythmVideoAd.reportException(ex);
                }
            }
        }

        stopAllTimers();

        // The views are set to null after cleaning, so later injectJavaScriptWrapper or callback
        // calls see null and do nothing.
        Util.cleanWebView(rhythmVpaidAdView);
        rhythmVpaidAdView = null;

        if (rhythmSkipView != null) {
            Util.cleanWebView(rhythmSkipView.webview);
            rhythmSkipView.webview = null;
            rhythmSkipView = null;
        }

        if (rhythmTimerView != null) {
            Util.cleanWebView(rhythmTimerView.webView);
            rhythmTimerView.webView = null;
            rhythmTimerView = null;
        }

        if (rhythmExpandView != null) {
            rhythmExpandView.cleanUp();
            rhythmExpandView = null;
        }

        skipBar = null;
        timerBar = null;

    }

    private void userClose() {
        // Fires close tracking and publishes AdUserClose, then stops through the normal stop path.
        fireEvent("close");
        dispatchEventToPublisher(
                RhythmEvent.AdUserClose, "sdk://customEvent");
        stop();
    }

    private void stopAllTimers() {
        if (rhythmVideoAd != null) {

            // Besides the three timers, the parent's layout observer is removed.
            rhythmVideoAd.removeLayoutObserver();
        }
        stopAdCountDownTimer();
        stopHeartBeatTimer();
        dismissErrorTimer();
        AudioManager amgr = null;
        try {
            amgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (amgr != null) {
                AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                    }
                };
                // Focus is requested and at once abandoned with the same no-op listener, so this
                // code keeps no audio focus afterwards.
                amgr.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                amgr.abandonAudioFocus(focusListener);
            }
        } catch (Exception e) {
            if (null != rhythmVideoAd) {
                rhythmVideoAd.reportException(e);
            }
        }
    }

    /********************************** Fire events on activity **********************************/

    final void stopAd(final String eventUrl) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Disarms any pending error timeout, because the ad is being brought down now.
                    timeOut = false;
                    // The error branch runs only when the request was not cancelled. A cancelled
                    // request in the error state falls through to the stopped branch, and is
                    // reported as AdStopped once start was injected.
                    if (currentState == State.error && rhythmVideoAd != null && !rhythmVideoAd.mIsAdRequestCancelled) {
                        // A NO_AD result publishes AdError but fires no Error tracking.
                        if (!error_code.trim().equals(NoAdReason.NO_AD.toString())) {
                            fireEvent("Error");
                        }
                        String errorQueryString = error_code;


                        String eventName;

                        // An error sent by the bridge is forwarded with its own event string. A
                        // local error, such as a timeout or a page error, gets a customEvent URL
                        // carrying its errorCode.
                        if (!(errorHashmap == null || errorHashmap.isEmpty())) {
                            eventName = vpaidErrorUrl;
                        } else {
                            errorHashmap = new HashMap<String, String>();
                            errorHashmap.put("errorCode", errorQueryString);
                            eventName = "sdk://customEvent" + ClickHandler.getConvertedVpaidEventQueryString(errorHashmap);
                        }
                        bringDownAdView(
                                RhythmEvent.AdError, eventName);
                    } else {
                        // Reported only once, and only after startAd was injected.
                        if ((currentState != State.stopped) && startAdInjected) {
                            currentState = State.stopped;
                            bringDownAdView(RhythmEvent.AdStopped, eventUrl);
                        }
                    }
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
        });
    }

    final void dispatchEventToPublisher(RhythmEvent event, String eventName) {
        // Tracking comes first. The parsed query parameters then go to the publisher through
        // BrameNoAd.
        trackVpaidEvent(event.toString(), eventName);
        if (null != rhythmVideoAd) {
            HashMap<String, String> eventHashMap = ClickHandler
                    .getVpaidEventParams(eventName);
            rhythmVideoAd.dispatchRhythmEvent(event, eventHashMap);
        }
    }

    private void bringDownAdView(RhythmEvent event, String eventName) {

        if (rhythmVideoAd != null) {

            rhythmVideoAd.removeLayoutObserver();
        }
        trackVpaidEvent(event.name(), eventName);
        // The orientation saved before the ad went on screen is applied first, and then the one
        // Util reports for the activity now.
        Util.lockActivityOrientation(context,
                activityOrientationBeforeAdOnscreen);

        Util.lockActivityOrientation(context,
                Util.getActivityOrientation((Activity) context));

        stopAllTimers();

        if (rhythmVideoAd != null) {
            rhythmVideoAd.stopLocationUpdates();
            BrameNoAd parent = rhythmVideoAd;
            HashMap<String, String> eventParams = ClickHandler.getVpaidEventParams(eventName);
            // Teardown runs once: afterwards the parent no longer refers to this object, so a
            // second call skips this block.
            if (parent.rhythmVideoAdInternal != null) {
                // a "no ad" error lets the next mediation source try
                parent.isNoAd = parent.isNextMediationAvailable(parent.mediationIndex)
                        && event == RhythmEvent.AdError && eventParams.containsKey("errorCode")
                        && eventParams.get("errorCode").equals(NoAdReason.NO_AD.name());
                parent.removeLayoutObserver();
                parent.rhythmEventInfo = eventParams;
                parent.event = event;
                // The parent drops its views and this object destroys its web views before the
                // event goes out. It goes out either by closing the hosting activity, or directly
                // when no activity listener is set.
                parent.removeAllViews();
                parent.globalLayoutListener = null;
                parent.rhythmVideoAdInternal.destroyWebView();
                parent.rhythmVideoAdInternal = null;
                if (parent.videoAdActivityListener != null) {
                    parent.videoAdActivityListener.closeActivity();
                } else {
                    parent.dispatchEvent(event, eventParams);
                }
            }
            // The proxy settings are restored only when the configuration asked for the proxy to
            // be bypassed.
            if (Util.parseBooleanValue(parent.getValueFromConfig(RhythmConstants.BYPASS_PROXY))) {
                ProxySettings.restoreProxy(parent.context, parent);
            }
        }

    }

    /********************* Track and dispatch event to publisher  *****************************/

    private void trackVpaidEvent(final String eventname, final String eventUrl) {
        if (null != rhythmVideoAd) {
            rhythmVideoAd.trackVpaidEvent(eventname, eventUrl);
        }
    }

    private void dispatchAdClickThru(String eventUrl) {
        dispatchEventToPublisher(RhythmEvent.AdClickThru, eventUrl);
    }

    private void dispatchAdOpenedExternalApp() {
        dispatchEventToPublisher(RhythmEvent.AdOpenedExternalApp,
                "sdk://customEvent");
    }

    private void onAdClickThru(final String eventUrl, final boolean isVideoPlayer) {
        // Any click-through first pauses a playing ad. Clicks that come from the video player skip
        // ClickTracking.
        pause("");
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (!isVideoPlayer) {
                        fireEvent("ClickTracking");
                    }
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
        });
        // With no usable URL the click only pauses and tracks.
        if (Util.isNull(eventUrl) || eventUrl.equalsIgnoreCase("undefined")) {
            return;
        }
        // External schemes are handled inside that call, which then returns false. Web URLs return
        // true and may open the landing page.
        if (shouldStartLoadForRequestWithURL(eventUrl)) {
            // The tap must be recent: by default 1000 ms, or the positive tapExpireTime. A tap at
            // t with a click at t+600 opens the page; a click at t+1500 is ignored.
            long currentTime = Calendar.getInstance().getTimeInMillis();

            //get click timer to expire in 1 second
            int tapTime = rhythmAdParameters.tapExpireTime;
            long tapExpireTime = 1000;
            if (tapTime > 0)
                tapExpireTime = tapTime;

            // the landing page opens only after a recent tap on the ad
            if (mLastTapTime > 0 && (currentTime - mLastTapTime) < tapExpireTime) {

                Intent intent = new Intent(context,
                        BrameNoAdActivity.class);
                // Only one landing page at a time. The ipckey hands this view to the activity,
                // which calls back on dismiss.
                if (!isLandingPageOpen) {
                    try {
                        isLandingPageOpen = true;
                        intent.putExtra("activityType", 2);
                        intent.putExtra("url", eventUrl);
                        intent.putExtra("ipckey",
                                ActivityIPCHelper.putParams(this));
                        getContext()
                                .startActivity(intent);

                        dispatchEventToPublisher(
                                RhythmEvent.AdOpenedLandingPage,
                                "sdk://customEvent");
                    } catch (Exception e) {
                        if (null != rhythmVideoAd) {
                            rhythmVideoAd.reportException(e);
                        }
                    }
                }
            }
        }

    }

    public final boolean shouldStartLoadForRequestWithURL(String url) {
        try {
            // Returns true only for URLs that should open in the landing page. tel, mailto and
            // store links start an external activity and return false.
            if (Util.isNull(url))
                return false;

            String scheme = ClickHandler.getUriScheme(url);
            if (Util.isNull(scheme))
                return false;
            String host = ClickHandler.getHost(url);
            // tel opens the dialer with the number filled in and reports that an external app was
            // opened.
            if (scheme.equals("tel")) {
                try {
                    String data = url;
                    Intent phoneintent = new Intent(Intent.ACTION_DIAL);
                    phoneintent.setData(Uri.parse(data));
                    phoneintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(phoneintent);
                    dispatchAdOpenedExternalApp();
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            } else if (scheme.equals("mailto")) {
                try {
                    Context ctx = context;
                    // mailto becomes an ACTION_SEND with to, subject and body. AdOpenedExternalApp
                    // is reported even when no mail app exists or the address cannot be parsed.
                    if (MailTo.isMailTo(url)) {
                        MailTo mt = MailTo.parse(url);
                        String data = String.format("mailto:%s", url);
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("plain/text");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[]{mt.getTo()});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                mt.getSubject());
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
                        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            ctx.startActivity(emailIntent);
                        } catch (ActivityNotFoundException e) {
                            RLog.e("Sorry, mail is not enabled on this device =====" + data);
                        }
                    } else {
                        RLog.e("Not a valid email =====" + url);
                    }
                    dispatchAdOpenedExternalApp();
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }

                }
            } else if (scheme.equals("market") || (host.equals("play.google.com") && (Build.VERSION.SDK_INT < 19)) || (host.equals("market.android.com") && (Build.VERSION.SDK_INT < 19))) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    dispatchAdOpenedExternalApp();
                } catch (ActivityNotFoundException e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                    return true;
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            } else {
                return true;
            }

        } catch (Exception e) {
            if (null != rhythmVideoAd) {
                rhythmVideoAd.reportException(e);
            }
            return true;
        }

        return false;
    }

    private void setViewableProperty(boolean viewable) {
        // For true this injects mraid.internal.setProperties({viewable: true});
        injectJavaScriptWrapper(String.format(MRAID_VIEWABLE, viewable));
    }

    private void setDisplayState(int[] parameters) {
        injectJavaScriptWrapper(String.format(MRAID_STATE, displayState.name().toLowerCase(), getWebviewScreenSettings(parameters)));
    }

    final String getWebviewScreenSettings(int[] parameters) {
        String settings;
        // The default state reports default* keys and every other state current* keys. parameters
        // must hold at least four values: x, y, width and height.
        if (displayState != DisplayState.DEFAULT) {
            settings = "currentX: %d,currentY:%d,currentWidth:%d,currentHeight:%d";
        } else {
            settings = "defaultX: %d,defaultY:%d,defaultWidth:%d,defaultHeight:%d";
        }
        return String.format(settings, parameters[0], parameters[1], parameters[2], parameters[3]);
    }

    final void setWebViewDefaults() {
        // Location and size are in dip. Without a web view the location stays 0,0 and the previous
        // width and height are kept.
        int[] location = new int[2];
        if (rhythmVpaidAdView != null) {
            rhythmVpaidAdView.getLocationOnScreen(location);
        }
        defaultX = getSizeInDip(location[0]);
        defaultY = getSizeInDip(location[1]);
        if (rhythmVpaidAdView != null) {
            defaultWidth = getSizeInDip(rhythmVpaidAdView.getWidth());
            defaultHeight = getSizeInDip(rhythmVpaidAdView.getHeight());
        }
        // Util.screenWidth and Util.screenHeight are numeric strings; if one is not a number,
        // parseInt throws.
        screenWidth = getSizeInDip(Integer.parseInt(Util.screenWidth));
        screenHeight = getSizeInDip(Integer.parseInt(Util.screenHeight));
    }

    final int[] getProperties() {
        return new int[]{defaultX, defaultY, defaultWidth, defaultHeight};
    }

    private int getSizeInDip(int length) {
        // Pixels divided by densityDpi/160, truncated. At 480 dpi the factor is 3, so 900 px gives
        // 300 dip.
        return (int) (length / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    protected final void setExpandLayoutParams(FrameLayout.LayoutParams parameters) {
        // Applies the new layout to the inner layout and then reports the matching MRAID state.
        mainWebviewLayout.setLayoutParams(parameters);
        requestLayout();
        setDisplayStateProperties(parameters);
    }

    protected final void setDisplayStateProperties(FrameLayout.LayoutParams parameters) {
        // Saved so that onConfigurationChanged can lay out the resized container again.
        resizedProperties[0] = getSizeInDip(parameters.leftMargin);
        resizedProperties[1] = getSizeInDip(parameters.topMargin);
        resizedProperties[2] = getSizeInDip(parameters.width);
        resizedProperties[3] = getSizeInDip(parameters.height);
        setDisplayState(resizedProperties);
    }

    private void unExpandView(final String eventUrl) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Nothing to restore when the ad is not expanded or resized.
                    if (rhythmExpandView == null || displayState == DisplayState.DEFAULT) {
                        return;
                    }

                    // The saved orientation is applied. If the activity still reports another one
                    // and no fullscreen lock was applied, the current orientation is locked
                    // instead.
                    Util.lockActivityOrientation(getActivity(),
                            activityOrientation);
                    int currentOrientation = Util.getActivityOrientation(getActivity());
                    if (currentOrientation != activityOrientation
                            && !isOrientationAppliedToFullscreen) {
                        Util.lockActivityOrientation(getActivity(),
                                currentOrientation);
                    }
                    // The forced close control goes away, and the skip bar falls back to its
                    // normal rules.
                    showCloseOnExpand = false;
                    showSkip();

                    displayState = DisplayState.DEFAULT;

                    // move the ad view back from the expanded container to its original place
                    RhythmExpandView expandView = rhythmExpandView;
                    // The default size is saved in dip and converted back to pixels for the
                    // layout.
                    int width = Util.convertDpToPixels(defaultWidth, context);
                    int height = Util.convertDpToPixels(defaultHeight, context);
                    if (expandView.rhythmVideoAdInternal != null) {
                        try {
                            ViewGroup rootView = expandView.getRootView();
                            // Two-part expands showed another web view in the ad's layout; the
                            // ad's own web view layout is put back in its place.
                            if (expandView.isTwoPart && expandView.twoPartWebView != null
                                    && expandView.rhythmVideoAdInternal != null) {
                                RhythmVideoAdInternal twoPartOwner = expandView.rhythmVideoAdInternal;
                                twoPartOwner.webViewLayout.removeView(expandView.twoPartWebView.layout);
                                if (twoPartOwner.rhythmVpaidAdView != null) {
                                    RelativeLayout adLayout = twoPartOwner.rhythmVpaidAdView.layout;
                                    if (adLayout != null) {
                                        twoPartOwner.webViewLayout.addView(adLayout);
                                    }
                                }
                            }
                            // The placeholder marks where the ad sat inline. The expand background
                            // is the full-window container it was moved into. Both are found by id
                            // from the ad's root view.
                            View adRootView = expandView.rhythmVideoAdInternal.getRootView();
                            ViewGroup parentGroup = null;
                            FrameLayout placeholderLayout;
                            FrameLayout expandLayout;
                            if (adRootView != null) {
                                placeholderLayout = (FrameLayout) adRootView.findViewById(RhythmExpandView.ID_EXPAND_PLACEHOLDER);
                                expandLayout = (FrameLayout) adRootView.findViewById(RhythmExpandView.ID_EXPAND_BACKGROUND);
                            } else {
                                expandLayout = null;
                                placeholderLayout = null;
                            }
                            if (expandLayout != null) {
                                // The ad is detached from the expand background, and the
                                // background is removed from the window root, before the ad is
                                // re-inserted inline.
                                expandLayout.removeView(expandView.rhythmVideoAdInternal);
                            }
                            if (rootView != null && expandLayout != null) {
                                rootView.removeView(expandLayout);
                            }
                            ViewGroup.LayoutParams defaultParams = new ViewGroup.LayoutParams(width, height);
                            expandView.rhythmVideoAdInternal.setLayoutParams(defaultParams);
                            FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            RhythmVideoAdInternal adInternal = expandView.rhythmVideoAdInternal;
                            // The inner layout fills the restored view again, undoing any resize
                            // params.
                            adInternal.mainWebviewLayout.setLayoutParams(fullParams);
                            adInternal.requestLayout();
                            if (placeholderLayout != null) {
                                parentGroup = (ViewGroup) placeholderLayout.getParent();
                            }
                            if (parentGroup != null && placeholderLayout != null) {
                                // tag holds the child index followed by the left, top, right and bottom margins
                                int[] tag = (int[]) placeholderLayout.getTag();
                                if (tag != null) {
                                    parentGroup.addView(expandView.rhythmVideoAdInternal, tag[0]);
                                    if (tag.length > 4
                                            && expandView.rhythmVideoAdInternal.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                                        ViewGroup.MarginLayoutParams marginParams =
                                                (ViewGroup.MarginLayoutParams) expandView.rhythmVideoAdInternal.getLayoutParams();
                                        if (marginParams != null) {
                                            marginParams.leftMargin = tag[1];
                                            marginParams.topMargin = tag[2];
                                            marginParams.rightMargin = tag[3];
                                            marginParams.bottomMargin = tag[4];
                                        }
                                    }
                                }
                                // The placeholder is no longer needed once the ad takes back its
                                // slot.
                                parentGroup.removeView(placeholderLayout);
                                parentGroup.invalidate();
                            }
                        } catch (Exception e) {
                            if (null != expandView.rhythmVideoAdInternal.rhythmVideoAd) {
                                expandView.rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
                            }
                        }
                    }

                    // Publishes AdUnExpanded, reports the default geometry to MRAID and makes the
                    // activity background black again.
                    dispatchEventToPublisher(RhythmEvent.AdUnExpanded,
                            eventUrl);
                    setDisplayState(getProperties());
                    setVideoActivityBackground(0xFF000000);
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
        });
    }

    void resizeView(String eventUrl) {
        // The close control is forced on while resized.
        showCloseOnExpand = true;
        showSkip();
        // The default geometry is captured before the ad moves, so MRAID keeps the inline
        // position.
        setWebViewDefaults();
        if (rhythmExpandView != null) {
            rhythmExpandView.cleanUp();
            rhythmExpandView = null;
        }
        rhythmExpandView = new RhythmExpandView(eventUrl, this);
        // Set before resize, so any state report from now on uses the current* keys.
        displayState = DisplayState.RESIZED;
        rhythmExpandView.resize(context, eventUrl);
        dispatchEventToPublisher(RhythmEvent.AdExpanded, eventUrl);
        // A transparent activity background while resized or expanded; unExpandView sets it back
        // to black.
        setVideoActivityBackground(0);
    }

    void expandView(String eventUrl) {
        // If useCustomClose is missing, the close control shows. If it is "false" it also shows;
        // any other value hides it.
        String useCustomClose = ClickHandler.getQueryParameters(eventUrl, "useCustomClose");
        showCloseOnExpand = true;
        if (!Util.isNull(useCustomClose)) {
            showCloseOnExpand = useCustomClose.equals("false");
        }
        showSkip();
        setWebViewDefaults();
        // The orientation is saved before the state becomes EXPANDED, because
        // setOriginalActivityOrientation skips saving once it is EXPANDED.
        setOriginalActivityOrientation();
        displayState = DisplayState.EXPANDED;
        // Called after the state becomes EXPANDED so that its expanded-or-fullscreen check passes.
        forceOrientation();
        if (rhythmExpandView != null) {
            rhythmExpandView.cleanUp();
            rhythmExpandView = null;
        }
        rhythmExpandView = new RhythmExpandView(eventUrl, this);
        rhythmExpandView.expand();
        dispatchEventToPublisher(RhythmEvent.AdExpanded, eventUrl);
        setVideoActivityBackground(0);
    }

    final void setVideoActivityBackground(int color) {
        // Applies only to fullscreen ads, whose activity is owned by the BrameNoAd.
        if (isFullscreen && rhythmVideoAd != null) {
            rhythmVideoAd.setVideoActivityBackground(color);
        }
    }

    @Override
    protected final void onConfigurationChanged(Configuration config) {

        // After rotation, the resized container gets its saved geometry again, with margins set to
        // 0 if it would go past the display. Example: at density 2, x=200 dip and width=300 dip
        // give 400+600=1000 px; on a 900 px wide display the left margin becomes 0.
        if (displayState == DisplayState.RESIZED && displayState == DisplayState.RESIZED) {
            RhythmExpandView rhythmExpandView = RhythmVideoAdInternal.this.rhythmExpandView;
            int[] nResizedProperties = resizedProperties;
            Context mContext = context;
            try {
                Point displaySize = Util.getDisplaySize(mContext);
                FrameLayout.LayoutParams smallParams = new FrameLayout.LayoutParams(0, 0);

                int displayWidth = displaySize.x;
                int displayHeight = displaySize.y;
                int compareWidth = Util.convertDpToPixels(nResizedProperties[0], mContext) + Util.convertDpToPixels(nResizedProperties[2], mContext);
                int compareHeight = Util.convertDpToPixels(nResizedProperties[1], mContext) + Util.convertDpToPixels(nResizedProperties[3], mContext);
                smallParams.leftMargin = Util.convertDpToPixels(nResizedProperties[0], mContext);
                smallParams.topMargin = Util.convertDpToPixels(nResizedProperties[1], mContext);
                smallParams.width = Util.convertDpToPixels(nResizedProperties[2], mContext);
                smallParams.height = Util.convertDpToPixels(nResizedProperties[3], mContext);
                if (compareWidth > displayWidth) {
                    smallParams.leftMargin = 0;
                }
                if (compareHeight > displayHeight) {
                    smallParams.topMargin = 0;
                }

                if (rhythmExpandView.rhythmVideoAdInternal != null) {
                    View parentView = rhythmExpandView.getRootView();
                    FrameLayout frameLayout = (FrameLayout) rhythmExpandView.rhythmVideoAdInternal.getRootView().findViewById(RhythmExpandView.ID_EXPAND_BACKGROUND);
                    frameLayout.setLayoutParams(smallParams);
                    if (parentView != null)
                        parentView.invalidate();
                }
            } catch (Exception e) {
                if (null != rhythmExpandView.rhythmVideoAdInternal.rhythmVideoAd) {
                    rhythmExpandView.rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
                }
            }


        }
        super.onConfigurationChanged(config);
    }

    public final void forceOrientation() {
        // Applies only to display ads that are expanded or fullscreen.
        if (isDisplayAd && (displayState == DisplayState.EXPANDED || isFullscreen)) {
            if (displayState != DisplayState.RESIZED) {
                setOriginalActivityOrientation();
                boolean isOrientationLocked = false;
                // With no forced orientation and orientation changes not allowed, the saved
                // orientation is locked. With a forced orientation that passed the manifest
                // checks, that orientation is locked.
                if (mraidBridgeForceOrientation == -1 && !allowOrientationChange) {
                    Util.lockActivityOrientation(getActivity(), activityOrientation);
                    isOrientationLocked = true;
                } else if (mraidBridgeForceOrientation != -1 && forceOrientation) {
                    Util.lockActivityOrientation(getActivity(), mraidBridgeForceOrientation);
                    isOrientationLocked = true;
                }
                // The flag is set only for a fullscreen ad in the default state, and it tells
                // unExpandView to keep the lock.
                if (isOrientationLocked && !(displayState == DisplayState.RESIZED || displayState == DisplayState.EXPANDED)) {
                    isOrientationAppliedToFullscreen = true;
                }
            }
        }
    }

    final void setOriginalActivityOrientation() {
        // While expanded, the orientation from before expanding is kept instead of being
        // overwritten.
        if (displayState != DisplayState.EXPANDED) {
            activityOrientation = getActivityOrientation(getActivity());
        }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        try {
            // Records taps on the ad web view, which later allow a click-through to open the
            // landing page. Returning false lets the web view handle the touch as usual.
            if (null != rhythmVpaidAdView && view.getId() == rhythmVpaidAdView.getId()) {
                if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
                    mLastTapTime = Calendar.getInstance().getTimeInMillis();
                }
            }
        } catch (Exception e) {
            rhythmVideoAd.reportException(e);
        }
        return false;
    }

    final void removeExpandedViewBeforeAdClose() {
        // Anything other than DEFAULT, including null, goes through unExpandView, which returns
        // early when there is nothing to restore.
        if (displayState != DisplayState.DEFAULT) {
            unExpandView("");
        }
    }

    /******************* Handle Click event ****************************************/

    public final void handleClick(final String scritpEvent) {
        try {
            // ClickHandler maps the bridge event string to an event type; strings it does not
            // recognize give null and are ignored.
            ClickHandler.ClickEventType event = null;
            ClickHandler clickHandler = new ClickHandler();
            event = clickHandler.getEventType(scritpEvent);

            if (event != null) {

                //for click tracking of ad click
                try {
                    // For display ads, the tracking URLs configured for this event's host are
                    // fired before the event is handled.
                    if (isDisplayAd && !Util.isNull(scritpEvent)) {
                        String scheme = ClickHandler.getUriScheme(scritpEvent);
                        String host = ClickHandler.getHost(scritpEvent);
                        if (displayEventTracking.containsKey(host)) {
                            DisplayEventTracking eventTrack = displayEventTracking.get(host);
                            if (scheme.equalsIgnoreCase("mraid") || scheme.equalsIgnoreCase("vpaid")) {
                                // An entry fires on every event when always is true, otherwise
                                // only the first time.
                                if (eventTrack.always || (!eventTrack.always && !eventTrack.isFired)) {
                                    eventTrack.isFired = true;
                                    displayEventTracking.put(host, eventTrack);
                                    executeUrl("AdClickThru", eventTrack.urls, null);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }

                switch (event) {

                    case onDeviceBackButtonPressed:
                        // The back button skips only while a skippable skip bar is visible and
                        // back-button skipping is allowed.
                        if (skipBar != null && skipBar.getVisibility() == View.VISIBLE && isSkippable) {
                            if (skipBar != null && skipBar.getVisibility() == View.VISIBLE && isSkippable && allowBackButtonPress) {
                                dispatchEventToPublisher(RhythmEvent.DeviceBackButtonPressed, ON_DEVICE_BACK_BUTTON_PRESSED);
                                skipAd("");
                            }
                        }
                        break;

                    case open:
                    case onAdClickThru:
                        // A click stops the heartbeat, because the page may lose focus.
                        // doNotTrack=true marks a video-player click, which skips ClickTracking.
                        stopHeartBeatTimer();
                        String doNotTrack = ClickHandler.getQueryParameters(scritpEvent, "doNotTrack");
                        boolean isVideoPlayer = false;
                        if (!(Util.isNull(doNotTrack)) && doNotTrack.equalsIgnoreCase("true")) {
                            isVideoPlayer = true;
                        }
                        dispatchAdClickThru(scritpEvent);
                        String playerHandles = ClickHandler.getQueryParameters(scritpEvent, "playerHandles");
                        Boolean isAdPlayer = false;
                        if (!Util.isNull(playerHandles)) {
                            isAdPlayer = Boolean.parseBoolean(playerHandles);
                        }
                        // The click URL goes on only when the player handles it or the ad is a
                        // display ad. Otherwise an empty URL just pauses and tracks.
                        if (isAdPlayer || isDisplayAd)
                            playerHandles = ClickHandler.getQueryParameters(scritpEvent, "url");
                        else
                            playerHandles = "";
                        onAdClickThru(playerHandles, isVideoPlayer);
                        break;

                    case onAdStarted:
                        onAdStarted(scritpEvent);
                        break;

                    // Handled like onAdStarted; onAdStarted guards against running twice.
                    case onAdImpression:
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onAdStarted(scritpEvent);
                            }
                        });
                        break;

                    case onAdLoaded:
                        // Saved so that getDisplayAdData can finish loading a display ad later.
                        adLoadedUrl = scritpEvent;
                        Boolean isNoAd = false;
                        String adTypeInstance = ClickHandler.getQueryParameters(scritpEvent, AD_TYPE);
                        String adDuration = ClickHandler.getQueryParameters(scritpEvent, RhythmConstants.AD_DURATION);
                        if (!Util.isNull(adTypeInstance) && adTypeInstance.equalsIgnoreCase(DISPLAY)) {
                            isDisplayAd = true;
                        }

                        // A duration sent by the bridge is stored in the config pairs.
                        if (!Util.isNull(adDuration)) {
                            rhythmAdParameters.setConfigKeyValuePairs("duration", adDuration);
                        }

                        // A cancelled request ends handling here, so start is never injected.
                        if (null == rhythmVideoAd || rhythmVideoAd.mIsAdRequestCancelled)
                            return;

                        // Display ads fetch their data first; getDisplayAdData then calls
                        // onAdLoaded with the saved event string.
                        if (isDisplayAd) {
                            injectJavaScriptWrapper(GET_DISPLAY_DATA);
                        } else {
                            onAdLoaded(scritpEvent);
                        }

                        break;

                    case available:
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AudioManager amgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                    // The ratio of the current music volume to its maximum; 7 of
                                    // 15 gives about 0.4667.
                                    float volume = ((float) amgr.getStreamVolume(AudioManager.STREAM_MUSIC)) / ((float) amgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                                    injectJavaScriptWrapper("net.rnmd.vpaid.setAdVolume(" + volume + ")");
                                } catch (Exception e) {
                                    if (null != rhythmVideoAd) {
                                        rhythmVideoAd.reportException(e);
                                    }
                                }
                            }
                        });
                        break;

                    case onAdError:
                        // Recorded before stopAd runs, so the error branch finds the bridge's code
                        // and parameters.
                        vpaidErrorUrl = scritpEvent;
                        String errorParams = ClickHandler.getQueryParameters(scritpEvent, "errorCode");
                        error_code = errorParams;
                        currentState = State.error;
                        errorHashmap = ClickHandler.getVpaidEventParams(scritpEvent);

                        // A missing code becomes AD_ERROR.
                        if (Util.isNull(error_code))
                            error_code = NoAdReason.AD_ERROR.toString();
                        stopAd("");
                        if (rhythmVideoAd != null) {
                            String reason = error_code.trim();
                            // For NO_AD, AD_SERVER_ERROR and ERROR_TIMEOUT the busy state is left
                            // as it is; every other code clears it.
                            if (!reason.equals(NoAdReason.NO_AD.toString()) && !reason.equals(NoAdReason.AD_SERVER_ERROR.toString()) && !reason.equals(NoAdReason.ERROR_TIMEOUT.toString())) {
                                rhythmVideoAd.clearBusyState();
                            }
                        }
                        break;

                    case onAdUserClose:
                        userClose();
                        break;

                    case onAdStopped:
                        stopAd(scritpEvent);
                        if (null != rhythmVideoAd) {
                            rhythmVideoAd.clearBusyState();
                        }
                        break;

                    case onAdSkipped:
                        // Skips only if it has not already been skipped locally; the busy state is
                        // cleared either way.
                        if (currentState != State.skipped) {
                            skipAd(scritpEvent);
                        }
                        if (null != rhythmVideoAd) {
                            rhythmVideoAd.clearBusyState();
                        }
                        break;

                    // Quartile and completion events fire tracking and publish on the UI thread.
                    // fireEvent also marks the quartile as fired on the media file.
                    case onAdVideoStart:
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fireEvent("start");
                                dispatchEventToPublisher(RhythmEvent.AdVideoStart,
                                        scritpEvent);
                            }
                        });
                        break;

                    case onAdPlaying:
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dispatchEventToPublisher(
                                        RhythmEvent.AdPlaying, scritpEvent);
                            }
                        });
                        // Playback has resumed, so the resume watchdog is cancelled. The heartbeat
                        // starts, with an initial delay equal to its period.
                        stopAdRemainingcheckTimer();
                        startHearBeatTimer(heartbeatTimeout);
                        break;

                    case onAdVideoFirstQuartile:
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fireEvent("firstQuartile");
                                dispatchEventToPublisher(
                                        RhythmEvent.AdVideoFirstQuartile,
                                        scritpEvent);
                            }
                        });
                        break;

                    case onAdVideoMidpoint:
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fireEvent("midpoint");
                                dispatchEventToPublisher(
                                        RhythmEvent.AdVideoMidpoint,
                                        scritpEvent);
                            }
                        });
                        break;

                    case onAdVideoThirdQuartile:
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fireEvent("thirdQuartile");
                                dispatchEventToPublisher(
                                        RhythmEvent.AdVideoThirdQuartile,
                                        scritpEvent);
                            }
                        });
                        break;

                    case onAdVideoComplete:
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fireEvent("complete");
                                dispatchEventToPublisher(
                                        RhythmEvent.AdVideoComplete,
                                        scritpEvent);
                            }
                        });
                        break;

                    case onAdSizeChange:
                        if (null != rhythmVideoAd) {
                            rhythmVideoAd.resizeAdView();
                        }
                        break;

                    case onAdExtFireTrackingUrl:
                        // Fires one external tracking URL. Headers come from the VAST tracking
                        // headers under trackingKey, and trackingKey is also passed as the
                        // tracking position.
                        String eventParams = ClickHandler.getQueryParameters(scritpEvent, "url");
                        String trackingKey = ClickHandler.getQueryParameters(scritpEvent, "trackingKey");
                        if (!Util.isNull(eventParams)) {
                            //get tracking header for a given source url
                            HashMap<String, Headers> vastTrackingHeaders = new HashMap<String, Headers>();
                            if (!Util.isNull(trackingKey))
                                vastTrackingHeaders = getVastTrackingHeaders(trackingKey);
                            List<String> urls = new ArrayList<String>();
                            String urlString = eventParams.trim();
                            if (!Util.isNull(urlString)) {
                                urls.add(urlString);
                                executeUrl(trackingKey, urls, vastTrackingHeaders);
                            }
                        }
                        trackExtVpaidEvent(
                                event.toString(),
                                scritpEvent);
                        break;

                    // Sets the countdown visibility from the visibility parameter. Once it has
                    // been set to false it stays false.
                    case onAdExtCountDownTimerVisible:
                        trackExtVpaidEvent(
                                event.toString(),
                                scritpEvent);
                        if (isCountDownTimerSetVisible) {
                            String setVisibility = ClickHandler.getQueryParameters(scritpEvent, "visibility");
                            isCountDownTimerSetVisible = Boolean.parseBoolean(setVisibility);
                            setTimerVisibility();
                        }
                        break;

                    // Each comma-separated key names a JSON array [match, target] in the
                    // mapUrlRequests config. For keys a,b with {"a":["x.js","y"]}, only a adds the
                    // entry x.js to y.
                    case onAdExtMapURLRequest:
                        trackExtVpaidEvent(
                                event.toString(),
                                scritpEvent);
                        String mapUrlRequestKeys = ClickHandler.getQueryParameters(scritpEvent, "keys");
                        String[] mapUrlRequestTokens = mapUrlRequestKeys.trim().split(",");
                        for (String mapUrlRequestToken : mapUrlRequestTokens) {
                            if (uiHashMap.containsKey("mapUrlRequests")) {
                                try {
                                    String mapRequest = uiHashMap.get("mapUrlRequests");
                                    if (!Util.isNull(mapRequest)) {
                                        JSONObject sdkJson = new JSONObject(mapRequest);

                                        if (Util.jsonHasArray(sdkJson, mapUrlRequestToken)) {
                                            JSONArray jsonArray = sdkJson.getJSONArray(mapUrlRequestToken);
                                            String key = jsonArray.getString(0).trim();
                                            synchronized (urlMapRequestKeys) {
                                                urlMapRequestKeys.put(key, jsonArray.getString(1).trim());
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    if (null != rhythmVideoAd) {
                                        rhythmVideoAd.reportException(e);
                                    }
                                }
                            }
                        }
                        break;

                    // Removes the entry whose match string is the first element of the named
                    // array.
                    case onAdExtUnMapURLRequest:
                        trackExtVpaidEvent(
                                event.toString(),
                                scritpEvent);
                        String unMapUrlRequestKeys = ClickHandler.getQueryParameters(scritpEvent, "keys");
                        String[] mapUnUrlRequestTokens = unMapUrlRequestKeys.trim().split(",");
                        for (String mapUrlRequestToken : mapUnUrlRequestTokens) {
                            if (uiHashMap.containsKey("mapUrlRequests")) {
                                try {
                                    String mapUrlRequests = uiHashMap.get("mapUrlRequests");
                                    if (!Util.isNull(mapUrlRequests)) {
                                        JSONObject jsonObject = new JSONObject(mapUrlRequests);

                                        if (Util.jsonHasArray(jsonObject, mapUrlRequestToken)) {
                                            JSONArray jsonArray = jsonObject.getJSONArray(mapUrlRequestToken);
                                            if (jsonArray.length() > 0) {
                                                String key = jsonArray.getString(0).trim();
                                                synchronized (urlMapRequestKeys) {
                                                    urlMapRequestKeys.remove(key);
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    if (null != rhythmVideoAd) {
                                        rhythmVideoAd.reportException(e);
                                    }
                                }
                            }
                        }
                        break;

                    case onAdExtTapToSMS:
                        // Commas in the recipient list become semicolons, so "111,222" becomes
                        // "111;222".
                        String smsTo = ClickHandler.getQueryParameters(scritpEvent, "to").replace(",", ";");
                        String message = ClickHandler.getQueryParameters(scritpEvent, "message");
                        Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        try {
                            smsIntent.setData(Uri.parse("smsto:"));
                            smsIntent.setType("vnd.android-dir/mms-sms");
                            smsIntent.putExtra("address", smsTo);
                            smsIntent.putExtra("sms_body", message);
                            context.startActivity(smsIntent);
                        } catch (ActivityNotFoundException e) {
                            RLog.e("SMS faild, please try again later." + scritpEvent);
                        }
                        trackExtVpaidEvent(
                                event.toString(),
                                scritpEvent);

                        break;

                    case onAdMediaFile:
                        // The media URL is URL-encoded and sent as MediaFile tracking inside the
                        // event parameters.
                        String media = ClickHandler.getQueryParameters(scritpEvent, "mediaUrl");

                        try {
                            media = URLEncoder.encode(media, "UTF-8");
                        } catch (Exception e) {
                            if (null != rhythmVideoAd) {
                                rhythmVideoAd.reportException(e);
                            }
                        }
                        try {
                            HashMap<String, String> paramsEvent = new HashMap<String, String>();
                            String param = "event=MediaFile&MediaFile=" + media;
                            paramsEvent.put("vpaidEventParameters", param);
                            rhythmVideoAd.fireTracking("MediaFile", paramsEvent);
                        } catch (Exception e) {
                            if (null != rhythmVideoAd) {
                                rhythmVideoAd.reportException(e);
                            }
                        }

                        break;

                    case useCustomClose:
                        // In fullscreen with a visible skip button, customClose=false makes the ad
                        // skippable and any other value hides the skip button.
                        if (isSkipButtonVisible() && isFullscreen) {
                            isSkippable = ClickHandler.getQueryParameters(scritpEvent, CUSTOM_CLOSE_KEY).equals("false");
                        }
                        showSkip();
                        break;

                    case close:
                        // A close while expanded or resized only restores the inline layout.
                        // Otherwise it fires close tracking, publishes AdClosed and stops the ad.
                        if (displayState == DisplayState.EXPANDED || displayState == DisplayState.RESIZED) {
                            unExpandView(scritpEvent);
                        } else {
                            fireEvent("close");
                            dispatchEventToPublisher(RhythmEvent.AdClosed, scritpEvent);
                            stop();
                        }
                        break;

                    case expand:
                        // Expand and resize are accepted only from the default state, so nested
                        // expands are ignored.
                        if (displayState == DisplayState.DEFAULT) {
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        expandView(scritpEvent);
                                    } catch (Exception e) {
                                        if (null != rhythmVideoAd) {
                                            rhythmVideoAd.reportException(e);
                                        }
                                    }
                                }
                            });
                        }
                        break;

                    case resize:
                        if (displayState == DisplayState.DEFAULT) {
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        resizeView(scritpEvent);
                                    } catch (Exception e) {
                                        if (null != rhythmVideoAd) {
                                            rhythmVideoAd.reportException(e);
                                        }
                                    }
                                }
                            });
                        }
                        break;

                    case setOrientationProperties:
                        // Sets whether orientation may change and which orientation, if any, is
                        // forced.
                        allowOrientationChange = Boolean.parseBoolean(ClickHandler.getQueryParameters(scritpEvent, "allowOrientationChange"));
                        MraidOrientation mraidPlayerOrientation = Util.parseOrientation(ClickHandler.getQueryParameters(scritpEvent, "forceOrientation"));
                        mraidBridgeForceOrientation = mraidPlayerOrientation.mActivityInfoOrientation;
                        // the forced orientation is used only if it fits the activity's orientation
                        // and the activity handles orientation and screen size changes itself
                        boolean useNewOrientation = false;
                        Activity act = getActivity();
                        ActivityInfo info = Util.getActivityInfo(act);
                        if (info != null) {
                            int defaultOrientation = Util.getActivityOrientation(act);
                            // The forced orientation is used only if the activity is unlocked (-1)
                            // or already has that orientation, and its manifest handles
                            // orientation and screen-size changes itself.
                            if (defaultOrientation == -1 || defaultOrientation == mraidPlayerOrientation.mActivityInfoOrientation) {
                                useNewOrientation = true;
                            }
                            if (useNewOrientation) {
                                if ((info.configChanges & ActivityInfo.CONFIG_ORIENTATION) == 0) {
                                    useNewOrientation = false;
                                } else if ((info.configChanges & ActivityInfo.CONFIG_SCREEN_SIZE) == 0) {
                                    useNewOrientation = false;
                                } else {
                                    useNewOrientation = true;
                                }
                            }
                        }

                        forceOrientation = useNewOrientation;
                        forceOrientation();
                        break;

                    case playVideo:
                        // Pauses a playing ad and opens the video in the ad activity, with
                        // activity type 3.
                        pauseAd();
                        Intent intent = new Intent(context,
                                BrameNoAdActivity.class);
                        intent.putExtra("url", scritpEvent);
                        intent.putExtra("activityType", 3);
                        intent.putExtra("ipckey", ActivityIPCHelper.putParams(this));
                        getContext().startActivity(intent);
                        break;

                    case onAdDurationChange:
                        final String duration = ClickHandler.getQueryParameters(scritpEvent, "duration");
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // When AD_DURATION is configured, the new duration in seconds,
                                    // truncated, becomes the resume watchdog's timeout value.
                                    if (uiHashMap.containsKey(RhythmConstants.AD_DURATION)
                                            && !Util.isNull(duration)) {
                                        try {
                                            uiHashMap.put(
                                                    "adPlayingTimeoutSeconds",
                                                    ((int) (Double.parseDouble(duration))) + ""
                                            );
                                        } catch (Exception e) {
                                            if (null != rhythmVideoAd) {
                                                rhythmVideoAd.reportException(e);
                                            }
                                        }
                                    }
                                    dispatchEventToPublisher(RhythmEvent.AdDurationChange, scritpEvent);
                                } catch (Exception e) {
                                    if (null != rhythmVideoAd) {
                                        rhythmVideoAd.reportException(e);
                                    }
                                }
                            }
                        });
                        break;

                    case onAdRemainingTimeChange:
                        dispatchEventToPublisher(RhythmEvent.AdRemainingTimeChange, scritpEvent);
                        break;

                    case onAdExtVibrate:
                        trackExtVpaidEvent(event.toString(), scritpEvent);
                        // dur is in seconds: 0.5 gives 500 ms. A vibration needs the VIBRATE
                        // permission and vibrator hardware; otherwise nothing vibrates.
                        long durationValue = (long) (Double.parseDouble(ClickHandler.getQueryParameters(scritpEvent, "dur")) * 1000);
                        boolean hasPermission = (context.getPackageManager().checkPermission("android.permission.VIBRATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
                        if (hasPermission) {
                            //create vibrator if there is a permission
                            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            hasPermission = vibrator.hasVibrator();
                        }
                        if (hasPermission && vibrator != null)
                            vibrator.vibrate(durationValue);
                        break;

                    case onAdSkippableStateChange:
                        String isSkippable = ClickHandler.getQueryParameters(scritpEvent, RhythmConstants.SKIPPABLE_BRIDGE_KEY);
                        // The new skippable state is applied only when the skip button is
                        // configured visible, but the event is always published.
                        if (isSkipButtonVisible()) {
                            this.isSkippable = Util.parseBooleanValue(isSkippable);
                            showSkip();
                        }
                        dispatchEventToPublisher(RhythmEvent.AdSkippableStateChange, scritpEvent);
                        break;

                    case onAdPaused:
                        // A pause from the page stops the heartbeat and then pauses like a local
                        // pause.
                        stopHeartBeatTimer();
                        pause(scritpEvent);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            if (null != rhythmVideoAd) {
                rhythmVideoAd.reportException(e);
            }
        }
    }

    /**
     * called when VPAID webpage is loaded and ready
     */
    private void onAdLoaded(final String scritpEvent) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                // Sends the volume and the duration flag, swaps the load timeout for a new armed
                // state, sets up the overlays and injects startAd, and finally publishes AdLoaded.
                try {
                    setAdVolume();

                    adHasTimerDuration = false;

                    try {
                        UrlQuerySanitizer sanitizedParams = new UrlQuerySanitizer(scritpEvent);
                        String timer = sanitizedParams.getValue("adDuration");
                        if (timer != null && Integer.parseInt(timer) > 0) {
                            adHasTimerDuration = true;
                        }
                    } catch (Exception e) {
                        if (null != rhythmVideoAd) {
                            rhythmVideoAd.reportException(e);
                        }
                    }

                    // The load timeout is cancelled, and timeOut is left true for any later timer.
                    timeOut = false;
                    dismissErrorTimer();
                    timeOut = true;

                    startAdOnUiThread();
                    dispatchEventOnUiThread(scritpEvent, RhythmEvent.AdLoaded);
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
        });
    }

    // passes the current media volume to the VPAID ad
    private void setAdVolume() {
        try {
            AudioManager amgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The fraction of the maximum music stream volume, between 0 and 1.
            float volume = ((float) amgr.getStreamVolume(AudioManager.STREAM_MUSIC)) / amgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            injectJavaScriptWrapper("net.rnmd.vpaid.setAdVolume(" + volume + ")");
        } catch (Exception e) {
            if (null != rhythmVideoAd) {
                rhythmVideoAd.reportException(e);
            }
        }
    }

    private void startAdOnUiThread() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new RhythmSkipButtonSetup(RhythmVideoAdInternal.this).run();
                    new RhythmTimerSetup(RhythmVideoAdInternal.this).run();
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
        });
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    startAdInjected = true;
                    injectJavaScriptWrapper(START_AD);
                    startAdCountDownTimer();
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
        });
    }

    private void dispatchEventOnUiThread(final String eventUrl, final RhythmEvent event) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchEventToPublisher(event, eventUrl);
            }
        });
    }

    /************************** Vast tracking headers ****************************/

    private HashMap<String, Headers> getVastTrackingHeaders(String event) {
        // Returns an empty map when no headers are configured for the event.
        HashMap<String, Headers> vastTrackingHeaders = new HashMap<String, Headers>();
        HashMap<String, HashMap<String, Headers>> trackingHeaderMap = rhythmAdParameters.vastTrackingHeaders;
        if (trackingHeaderMap != null && trackingHeaderMap.containsKey(event)) {
            vastTrackingHeaders = trackingHeaderMap.get(event);
        }
        return vastTrackingHeaders;
    }

    /************************** Track display Events ************************************/

    final void fireEvent(final String position) {
        // Fires the current media file's tracking URLs for this position. For the four progress
        // positions it also sets flags 0 to 3 of firedTrackingUrlsArray.
        try {
            AdMedia mediaFile = (AdMedia) videoSession.getCurrentMedia();
            if (mediaFile != null) {
                HashMap<String, Headers> vastTrackingHeaders = new HashMap<String, Headers>();
                vastTrackingHeaders = getVastTrackingHeaders(position);
                executeUrl(position, mediaFile.getTrackingUrls(position), vastTrackingHeaders);

                if (position.equals("firstQuartile")) {
                    mediaFile.firedTrackingUrlsArray[0] = true;
                } else if (position.equals("midpoint")) {
                    mediaFile.firedTrackingUrlsArray[1] = true;
                } else if (position.equals("thirdQuartile")) {
                    mediaFile.firedTrackingUrlsArray[2] = true;
                } else if (position.equals("complete")) {
                    mediaFile.firedTrackingUrlsArray[3] = true;
                }
            }
        } catch (Exception e) {
            if (null != rhythmVideoAd) {
                rhythmVideoAd.reportException(e);
            }
        }
    }

    private void executeUrl(String position, Iterable<String> urls, HashMap<String, Headers> vastTrackingHeadersMap) {
        // Each URL gets the headers of the first pattern that matches its host.
        RhythmAdServerAPI api = new RhythmAdServerAPI(context, rhythmAdParameters);
        BrameNoAd parent = rhythmVideoAd;
        try {
            if (null != urls) {
                for (String eventUrl : urls) {
                    String domain = "";
                    if (!Util.isNull(eventUrl)) {
                        Uri uri = Uri.parse((eventUrl));
                        if (uri.getHost() != null) {
                            domain = uri.getHost();
                        }
                    }
                    // use the headers of the first domain pattern matching the tracking url
                    HashMap<String, String> vastTrackingHeaders = new HashMap<String, String>();
                    if (vastTrackingHeadersMap != null) {
                        for (String key : vastTrackingHeadersMap.keySet()) {
                            // Keys are regular expressions that must match the whole host:
                            // "track\\..*" matches track.a.b but not x.track.a. A URL with no host
                            // is matched against an empty string.
                            boolean matches = Pattern.matches(key, domain);
                            if (matches) {
                                vastTrackingHeaders = vastTrackingHeadersMap.get(key).vastTrackingHeaders;
                                break;
                            }
                        }
                    }
                    api.executeTrackingUrl(
                            position,
                            eventUrl,
                            vastTrackingHeaders,
                            parent,
                            null);
                }
            }
        } catch (Exception e) {
            RLog.e(e, "URL error");
            if (null != api.rhythmAdParameters && null != api.rhythmAdParameters.mBrameNoAd) {
                api.rhythmAdParameters.mBrameNoAd.reportException(e);
            }
        }
    }

    final void showSkip() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (skipBar != null) {
                        // The skip bar shows when the ad is skippable and the delay has passed, or
                        // whenever an expand forces a close control.
                        if ((isSkippable && isTimeToShowSkipButton) || showCloseOnExpand) {
                            skipBar.setVisibility(View.VISIBLE);
                        } else {
                            skipBar.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    if (null != rhythmVideoAd) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
        });
    }

    private void trackExtVpaidEvent(final String eventName, final String queryString) {
        // Drops the first two characters of the event name, so onAdExtVibrate is tracked as
        // AdExtVibrate.
        trackVpaidEvent(eventName.substring(2), queryString);
    }

    final boolean isSkipButtonVisible() {
        // Display ads read their close-button flag, and video ads their skip-button flag. A
        // missing flag is parsed by Util.parseBooleanValue.
        String key = isDisplayAd ? "closeDisplayButtonVisible" : "skipButtonVisible";
        return Util.parseBooleanValue(uiHashMap.get(key));
    }

    // creates the ad web view, registers the volume observer and the VPAID bridge
    void initWebView() {
        // Any previous observer is unregistered first, so a second call does not leave two
        // observers pushing volume updates.
        try {
            if (mSettingsContentObserver != null) {
                context.getApplicationContext().getContentResolver()
                        .unregisterContentObserver(mSettingsContentObserver);
                mSettingsContentObserver = null;
            }
            mSettingsContentObserver = new SettingsContentObserver(context, getHandler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    setAdVolume();
                }
            };
            context.getApplicationContext().getContentResolver()
                    .registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
        } catch (Exception e) {
            if (null != rhythmVideoAd) {
                rhythmVideoAd.reportException(e);
            }
        }
        try {
            // The web view is built hidden, with a black background, inside a fresh layout. The
            // bridge interface is registered on it for the page to call.
            removeAllViews();
            rhythmVpaidAdView = new RhythmWebView(context);
            rhythmVpaidAdView.setOnTouchListener(this);
            rhythmVpaidAdView.setTag(RhythmConstants.UI_TAG_AD_WEBVIEW);
            userAgent = rhythmVpaidAdView.getSettings().getUserAgentString();
            vpaidTemplate = RhythmAdParameters.getValidString(rhythmAdParameters.vpaidTemplateUrl);
            RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            rhythmVpaidAdView.setLayoutParams(webViewParams);
            RelativeLayout layout = rhythmVpaidAdView.layout;
            if (layout != null) {
                layout.setLayoutParams(webViewParams);
                layout.setBackgroundColor(0xFF000000);
            }
            rhythmVpaidAdView.setBackgroundColor(0xFF000000);
            addView(addWebViewLayout());
            rhythmVpaidAdView.setBackgroundColor(0xFF000000);
            rhythmVpaidAdView.setVisibility(View.GONE);
            rhythmVpaidAdView.addJavascriptInterface(new WebAppInterface(context), VPAID_BRIDGE_NAME);
        } catch (Exception e) {
            if (null != rhythmVideoAd) {
                rhythmVideoAd.reportException(e);
            }
        }
    }

    void setTimeoutValues() {
        // Both values are parsed here; a missing key or a non-numeric value throws to the caller.
        heartbeatTimeout = (int) Double.parseDouble(uiHashMap.get("heartbeatTimeoutSeconds"));
        adResumeTimeoutMillis = Double.parseDouble(uiHashMap.get("adResumeTimeoutSeconds"));
    }

    void saveActivityOrientationBeforeAdOnscreen() {
        // Saved so that bringDownAdView can lock the activity back to it.
        activityOrientationBeforeAdOnscreen = getActivityOrientation((Activity) context);
    }

    String getPlacementType() {
        // Fullscreen ads are reported as interstitial, and all others as inline.
        if (rhythmAdParameters.isFullscreen()) {
            return "interstitial";
        }
        return "inline";
    }

    /** The landing page's Close button: the page goes and the ad plays on. */
    final void closeLandingPageView() {
        // Resumes the ad and closes the landing page's activity, but only when that activity is a
        // VideoAdActivityListener. The reference is cleared in every case.
        if (landingPageView != null && landingPageView.getContext() instanceof VideoAdActivityListener) {
            didDismissLandingPageView(true);
            ((VideoAdActivityListener) landingPageView.getContext()).closeActivity();
        }
        landingPageView = null;
    }
}
