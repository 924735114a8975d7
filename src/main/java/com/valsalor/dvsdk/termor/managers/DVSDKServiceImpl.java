/*
 * Acts as the single entry point of the viewability SDK: a lazily created singleton that the host
 * app initializes from an Activity, which then fetches bootstrap configuration and tracks video
 * ads by id. initialize must run first. It builds the logger, storage, ad loader and dispatcher,
 * requests bootstrap data or waits for connectivity, and registers for activity lifecycle
 * callbacks. Bootstrap results come back through onBootstrapLoaded or onBootstrapError, which
 * store the data and, through onBootstrapReceived, configure the controller and dispatcher and
 * notify the caller. Each ad event method runs a chain of guard checks, then forwards to the
 * VideoAdSession2 created in adLoaded, while adStates enforces the order loaded, started, stopped.
 */
package com.valsalor.dvsdk.termor.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valsalor.dvsdk.termor.AdSource;
import com.valsalor.dvsdk.termor.InitCallback;
import com.valsalor.dvsdk.termor.LogListener;
import com.valsalor.dvsdk.termor.SdkException;
import com.valsalor.dvsdk.termor.a.BootstrapData;
import com.valsalor.dvsdk.termor.a.LogLevel;
import com.valsalor.dvsdk.termor.a.ServiceMode;
import com.valsalor.dvsdk.termor.a.ViewReference;
import com.valsalor.dvsdk.termor.c.PlaybackContext;
import com.valsalor.dvsdk.termor.d.AdState;
import com.valsalor.dvsdk.termor.d.AdTracker;
import com.valsalor.dvsdk.termor.d.AndroidLogger;
import com.valsalor.dvsdk.termor.d.Clock;
import com.valsalor.dvsdk.termor.d.ConnectivityChecker;
import com.valsalor.dvsdk.termor.d.DefaultFrameTimer;
import com.valsalor.dvsdk.termor.d.DefaultVideoTracker;
import com.valsalor.dvsdk.termor.d.FileStorage;
import com.valsalor.dvsdk.termor.d.FrameTimer;
import com.valsalor.dvsdk.termor.d.ImpressionTracker;
import com.valsalor.dvsdk.termor.d.Logger;
import com.valsalor.dvsdk.termor.d.ResponseParser;
import com.valsalor.dvsdk.termor.d.Storage;
import com.valsalor.dvsdk.termor.d.VideoTracker;
import com.valsalor.dvsdk.termor.d.ViewabilityTracker;
import com.google.gson.Gson;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class DVSDKServiceImpl implements Application.ActivityLifecycleCallbacks, BootstrapListener {

    private Logger logger;
    private Storage storage;
    private FrameTimer frameTimer;
    private Clock clock;
    private ConfigLoader configLoader;
    private Measurement measurement;
    private Dispatcher dispatcher;
    private String apiKey;
    /**
     * Held weakly so the SDK does not keep the caller's callback alive; onBootstrapReceived skips
     * the call if the callback has been collected.
     */
    private WeakReference<InitCallback> initCallback;
    /**
     * Replaced by initialize and by each onActivityStarted. Sessions and playback contexts receive
     * the WeakReference object held here at their creation, so a later replacement does not reach
     * them.
     */
    private WeakReference<Activity> activityRef;
    private Application application;
    private WeakReference<View> viewRef = null;
    private AdLoader2 adLoader;
    private long startTime;
    private BootstrapController bootstrapController;

    /**
     * The lint suppression covers this static instance, which keeps the Application reference and
     * every built component for the life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static DVSDKServiceImpl instance;
    /**
     * Static flags read by the static accessors. initialized is set only at the end of the first
     * initialize that completes; bootstrapped is set in onBootstrapReceived and resumeTracking.
     */
    private static boolean bootstrapped;
    private static boolean initialized;

    private NetworkStateReceiver networkReceiver;
    /**
     * Counts onBootstrapError calls and is never reset here, so the limit of five counts all
     * failures since startup.
     */
    private int bootstrapRetries;
    /**
     * Null until a bootstrap arrives or is restored from cache; isSdkReady gates every ad event on
     * it.
     */
    private BootstrapData bootstrapData;
    private AudioManager audioManager;
    /**
     * Tag parameters parsed from each ad's VAST response, keyed by adId; filled only in advertiser
     * mode.
     */
    private Map<String, Map<String, String>> adTagParams;
    private VideoTracker videoTracker;

    /**
     * Keyed by adId.hashCode(), while adStates uses the adId string itself; adStopped removes both
     * entries together.
     */
    private Map<Integer, VideoAdSession2> videoSessions = new HashMap<>();
    private AdTracker impressionTracker = new ImpressionTracker();
    private AdTracker viewabilityTracker = new ViewabilityTracker();
    /**
     * Holds AdState ordinals rather than enum values; isAdLoaded and isAdStarted convert them back
     * with AdState.fromIndex.
     */
    private Map<String, Integer> adStates;

    //region Singleton pattern boilerplate
    private DVSDKServiceImpl() {

    }

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static DVSDKServiceImpl getInstance() {
        if (instance == null)
            instance = new DVSDKServiceImpl();
        return instance;
    }
    //endregion

    private String getAdParam(String adId, String param) {
        // Returns the empty string, never null, when the map, the ad or the key is missing. Before
        // any adLoaded, getAdParam("x", "start") yields "", and adLoaded's DV_TAG check treats
        // that as absent.
        String result = "";
        if (adTagParams != null) {
            if (adTagParams.containsKey(adId)) {
                Map<String, String> dict = adTagParams.get(adId);
                if (dict.containsKey(param)) {
                    result = dict.get(param);
                }
            }
        }
        return result;
    }


    /**
     * Static, so a listener can be set before initialize; it is handed straight to AndroidLogger.
     */
    public static void setLogListener(LogListener listener) {
        AndroidLogger.setListener(listener);
    }


    private boolean checkPlayerView(View playerView) {
        if (playerView == null) {
            logger.log("Empty player view passed", LogLevel.ERROR);
            return false;
        }
        return true;
    }

    /**
     * Returns whether the initialize routine was called at least once
     *
     * @return a boolean that is (true) if the SDK was initialized
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the SDK version
     *
     * @return the version as a float
     */
    public static float getSdkVersion() {
        // Parses the fixed string, giving 1.58f.
        return Float.parseFloat("1.58");
    }

    /**
     * Shared completion path for a fresh bootstrap and for cached data restored in
     * onBootstrapError.
     */
    private void onBootstrapReceived() {
        bootstrapController.configure(bootstrapData);
        dispatcher.configure(bootstrapData);

        // Other components can register for this local broadcast to learn that configuration is
        // available.
        Intent intent = new Intent("bootstrap_received");
        // The broadcast uses the application context, so it does not depend on a live activity.
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

        if (adLoader != null)
            adLoader.onReady();

        // Set before the callback, so code run from onInitialized already sees the SDK as
        // bootstrapped.
        bootstrapped = true;

        if (initCallback != null  && initCallback.get() != null) {
            initCallback.get().onInitialized();
        }
    }

    private boolean isSdkReady() {
        // Every ad event method calls this first. Until onBootstrapLoaded or the cached fallback
        // sets bootstrapData, events are logged as errors and dropped.
        if (bootstrapData == null) {
            logger.log("Ad actions called before SDK initialization finished", LogLevel.ERROR);
            return false;
        }
        return true;
    }

    private boolean checkAdId(String adId) {
        if (adId == null || adId.isEmpty()) {
            logger.log("Empty AdId passed", LogLevel.ERROR);
            return false;
        }
        return true;
    }

    private boolean hasVideoSession(String adId) {
        // Uses the same hashCode key as videoSessions; a miss is logged only at DEBUG level.
        int key = adId.hashCode();
        if (!videoSessions.containsKey(key)) {
            logger.log("No video found for this AdId: " + adId, LogLevel.DEBUG);
            return false;
        }
        return true;
    }

    private boolean hasAdState(String adId) {
        // Callers run this before isAdLoaded or isAdStarted, which unbox adStates.get(adId) and
        // need the entry to exist.
        if (!adStates.containsKey(adId)) {
            logger.log("No state for this AdId: " + adId, LogLevel.DEBUG);
            return false;
        }
        return true;
    }

    private boolean isAdLoaded(String adId) {
        // True only for the exact loaded state. Once adStarted moves an ad to started this check
        // fails, so adImpression is accepted only between adLoaded and adStarted.
        AdState anAdState = AdState.fromIndex(adStates.get(adId));
        if (AdState.adLoadedDef != anAdState) {
            logger.log("Ad associated to AdId " + adId + " was not loaded yet", LogLevel.DEBUG);
            return false;
        }
        return true;

    }

    private boolean isAdStarted(String adId) {
        AdState anAdState =  AdState.fromIndex(adStates.get(adId));
        if (AdState.adStartedDef != anAdState) {
            logger.log("Ad associated to AdId " + adId + " was not started yet", LogLevel.DEBUG);
            return false;
        }
        return true;
    }


    public void initialize(Context context, String apiKey, InitCallback callback) {

        // The callback is stored even on a repeat call, so the latest caller is the one notified;
        // all other setup runs only once.
        this.initCallback = new WeakReference<>(callback);
        if (initialized)
        {
            return;
        }
        this.apiKey = apiKey;
        // Must be an Activity because the activity reference, the Application and the WebView
        // below all come from it; any other Context throws SdkException before any component is
        // built.
        if (!(context instanceof Activity))
        {
            String message = "Context passed is not the activity context";
            throw new SdkException(message);
        }
        activityRef = new WeakReference<>((Activity) context);
        this.application = activityRef.get().getApplication();
        logger = new AndroidLogger(this.application);
        startTime = System.currentTimeMillis();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        adTagParams = new HashMap<>();
        storage = new FileStorage(this.application);
        storage.prepare();

        // A WebView is created only to read the device's browser user agent string, which is
        // handed to the ad loader.
        WebView web = new WebView(context);
        WebSettings webSettings = web.getSettings();
        String ua = webSettings.getUserAgentString();

        adLoader = new NetworkAdLoader(this.application, logger, storage, ua);
        dispatcher = new AdDispatcher(this.application, null, startTime, storage, logger, adLoader);

        // With no connection, the bootstrap request waits for NetworkStateReceiver.
        if (ConnectivityChecker.isConnected(this.application)) {
            dispatcher.requestBootstrap(apiKey, this);
        } else {
            IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            networkReceiver = new NetworkStateReceiver();
            this.application.registerReceiver(networkReceiver, filter);
        }

        clock = new Clock();
        bootstrapController = new BootstrapController(dispatcher, clock);

        this.videoTracker = new DefaultVideoTracker();
        this.frameTimer = new DefaultFrameTimer();
        this.measurement = new ViewabilityMeasurer(this.videoTracker);
        this.configLoader = new ConfigLoader(logger);
        adStates = new HashMap<>();

        this.application.registerActivityLifecycleCallbacks(this);
        // Set last, so an exception earlier in this method leaves it false and a later call runs
        // the full setup again.
        initialized = true;
    }

    /**
     * Requires a loaded ad with a session and a non-null player view. It moves the ad to started,
     * then gives the session a fresh DefaultAdSession and a PlaybackContext bound to this view.
     */
    public void adStarted(View playerView, String adId) {
        logger.log("adStarted call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!checkPlayerView(playerView)) return;
        if (!hasVideoSession(adId)) return;
        if (!hasAdState(adId)) return;
        if (!isAdLoaded(adId)) return;

        // The state changes before session2.start runs, so later quartile, pause and stop calls
        // pass isAdStarted.
        adStates.put(adId, AdState.adStartedDef.ordinal());
        int key = adId.hashCode();
        VideoAdSession2 session2 = videoSessions.get(key);

        WeakReference<View> contentViewRef = new WeakReference<>(playerView);
        ViewReference noAppeareViewRef = new ViewReference(contentViewRef, false);

        AdSession adSession = new DefaultAdSession(activityRef,
                                                   bootstrapData,
                                                   dispatcher,
                                                   viewabilityTracker,
                                                   logger);

        PlaybackContext playbackContext = new PlaybackContext(bootstrapData,
                                                              activityRef,
                                                              noAppeareViewRef,
                                                              dispatcher,
                                                              adSession,
                                                              measurement,
                                                              audioManager,
                                                              logger,
                                                              bootstrapController,
                                                              2000, adId);
        session2.setPlaybackContext(playbackContext);
        session2.setAdSession(adSession);
        // Passes the VAST "start" tag parameter, or "" when none was parsed.
        session2.start(playerView, getAdParam(adId, "start"));
    }

    @Override
    public void onBootstrapLoaded(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
        SharedPreferences prefs = application.getSharedPreferences("DV_SHARED_PREFERENCES", 0);
        SharedPreferences.Editor edt = prefs.edit();
        Gson gson = new Gson();
        String dataString = gson.toJson(this.bootstrapData);
        edt.putString("DV_BOOTSTRAP_DATA_KEY", dataString);
        edt.apply();

        onBootstrapReceived();
    }

    /**
     * Records the ad as loaded and, the first time for an adId, creates its VastVideoSession. A
     * repeat call for an adId that already has a session only resets its state to loaded and
     * returns.
     */
    public void adLoaded(AdSource adSource, View playerView, InputStream xmlData, String adId) {
        logger.log("adLoaded call adid " + adId, LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;

        Map<String, String> tagParams;
        // VAST parsing happens only in advertiser mode. Otherwise no tag parameters are stored,
        // and the DV_TAG check below returns before a session is created.
        if (xmlData != null && bootstrapData.getMode() == ServiceMode.AdvertiserMode) {
            tagParams = ResponseParser.parse(xmlData);
            adTagParams.put(adId, tagParams);
        }
        // Stored before the session and tag checks, so the state reads loaded even when no session
        // is created.
        adStates.put(adId, AdState.adLoadedDef.ordinal());
        int key = adId.hashCode();

        if (hasVideoSession(adId)) {
            // Don't create the same video session again
            return;
        }

        // Each new session gets its own executor with a core pool of three threads.
        ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(3);
        WeakReference<View> contentViewRef = new WeakReference<>(playerView);
        VideoAdSession2 adSession;

        String adTag = getAdParam(adId, "DV_TAG");
        if (adTag == null || adTag.isEmpty()) {
            logger.log("DV tag was not found in VAST", LogLevel.VERBOSE);
            return;
        }
        adSession = new VastVideoSession(this.application,
                configLoader,
                this.dispatcher,
                this.apiKey,
                bootstrapData,
                exec,
                this.startTime,
                contentViewRef,
                activityRef,
                this.storage,
                this.viewabilityTracker,
                this.measurement,
                this.logger,
                this.frameTimer,
                bootstrapController,
                1, adId
        );

        // Registered before loading, so hasVideoSession succeeds for this adId from here on.
        videoSessions.put(key, adSession);
        adLoader.load(adId, adSource);
        adSession.start(getAdParam(adId,"start"));
    }

    @Override
    public void onBootstrapError(final String error)
    {
        ++bootstrapRetries;
        if (bootstrapRetries < 5) {
            dispatcher.requestBootstrap(apiKey, this);
        } else {
            SharedPreferences prefs = application.getSharedPreferences("DV_SHARED_PREFERENCES", 0);
            Gson gson = new Gson();
            String bootstrapDataString = prefs.getString("DV_BOOTSTRAP_DATA_KEY", "");
            if (!bootstrapDataString.isEmpty()) {
                logger.log("TAKING LAST SUCCESSFUL BOOTSTRAP DATA", LogLevel.DEBUG);
                BootstrapData loadedBootstrapData = gson.fromJson(bootstrapDataString, BootstrapData.class);
                // A cache that Gson parses to null leaves bootstrapData unset and the SDK not
                // ready.
                if (loadedBootstrapData != null) {
                    bootstrapData = loadedBootstrapData;
                    onBootstrapReceived();
                }
            } else {
                logger.log("NO PREVIOUS BOOTSTRAP DATA - BAILING", LogLevel.DEBUG);
            }
        }


    }

    /**
     * Registered by initialize only when the device is offline at start.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each broadcast that finds the network connected sends a bootstrap request.
            if (ConnectivityChecker.isConnected(application)) {
                dispatcher.requestBootstrap(apiKey, DVSDKServiceImpl.this);
            }
        }
    }

    /**
     * Hands the event data to the dispatcher under the session key, with no ad state check.
     */
    public void adVideoEvent(String eventType, Dictionary data, String adId) {
        logger.log("adVideoEvent call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!hasVideoSession(adId)) return;

        dispatcher.dispatchVideoEvent(adId.hashCode(), data);
    }

    public void resumeTracking(Context context, String apiKey, InitCallback callback) {
        // Initializes first when needed, because the log call below needs the logger that
        // initialize creates.
        if (!initialized)
        {
            initialize(context, apiKey, callback);
        }
        logger.log("resumeTracking call", LogLevel.VERBOSE);
        // After initialization, resumeTracking does nothing more until a bootstrap has been
        // received.
        if (bootstrapData == null)
            return;

        // Marks bootstrapped only when bootstrap data already exists and initialize has completed.
        if (!bootstrapped && initialized) {
            bootstrapped = true;
        }
    }

    /**
     * Reuses the session's existing AdSession when there is one, else builds a new one. It then
     * rebinds the session to the given view through a fresh PlaybackContext before resuming.
     */
    public void adResumed(View playerView, String adId) {
        logger.log("adResumed call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!hasVideoSession(adId)) return;
        if (!hasAdState(adId)) return;
        if (!isAdStarted(adId)) return;

        WeakReference<View> contentViewRef = new WeakReference<>(playerView);
        ViewReference noAppeareViewRef = new ViewReference(contentViewRef, false);

        int key = adId.hashCode();

        AdSession adSession = videoSessions.get(key).getAdSession();

        if (adSession == null) {
            adSession =  new DefaultAdSession(activityRef,
                    bootstrapData,
                    dispatcher,
                    viewabilityTracker,
                    logger);
        }

        PlaybackContext playbackContext = new PlaybackContext(bootstrapData,
                activityRef,
                noAppeareViewRef,
                dispatcher,
                adSession,
                measurement,
                audioManager,
                logger,
                bootstrapController,
                2000, adId);

        videoSessions.get(key).setPlaybackContext(playbackContext);
        videoSessions.get(key).setAdSession(adSession);

        videoSessions.get(key).resume();
    }

    /**
     * Stops the session and drops both the session and its state, so any later event for this adId
     * fails hasVideoSession until adLoaded runs again.
     */
    public void adStopped(String adId) {
        logger.log("adStopped call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!hasVideoSession(adId)) return;
        if (!hasAdState(adId)) return;
        if (!isAdStarted(adId)) return;

        int key = adId.hashCode();
        videoSessions.get(key).stop();
        videoSessions.remove(key);
        adStates.remove(adId);
    }

    public void adImpression(String adId) {
        logger.log("adImpression call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!hasVideoSession(adId)) return;
        if (!hasAdState(adId)) return;
        if (!isAdLoaded(adId)) return;

        videoSessions.get(adId.hashCode()).impression();
    }

    /**
     * Needs only a session, not any particular ad state.
     */
    public void adLinearChange(String adId) {
        logger.log("adLinearChange call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!hasVideoSession(adId)) return;

        int key = adId.hashCode();
        videoSessions.get(key).linearChange();
    }

    public void adPaused(String adId) {
        logger.log("adPaused call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!hasVideoSession(adId)) return;
        if (!hasAdState(adId)) return;
        if (!isAdStarted(adId)) return;

        // Each event passes its matching VAST tag parameter as the behavior string, or "" when
        // none was parsed.
        String behavior = getAdParam(adId, "pause");
        videoSessions.get(adId.hashCode()).pause(behavior);
    }

    public void adMute(String adId) {
        logger.log("adMute call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!hasVideoSession(adId)) return;

        String behavior = getAdParam(adId, "mute");
        videoSessions.get(adId.hashCode()).mute(behavior);
    }

    /**
     * Runs the guard checks, each of which logs when it fails, and makes no call on the session.
     */
    public void adPlaying(String adId) {
        logger.log("adPlaying call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!hasVideoSession(adId)) return;

    }

    public void adVideoFirstQuartile(String adId) {
        logger.log("adVideoFirstQuartile call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!hasVideoSession(adId)) return;
        if (!hasAdState(adId)) return;
        if (!isAdStarted(adId)) return;

        String behavior = getAdParam(adId, "firstQuartile");
        int key = adId.hashCode();
        videoSessions.get(key).firstQuartile(behavior);
    }

    public void adVideoMidpoint(String adId) {
        logger.log("adVideoMidpoint call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!hasVideoSession(adId)) return;
        if (!hasAdState(adId)) return;
        if (!isAdStarted(adId)) return;

        String behavior = getAdParam(adId, "midpoint");
        int key = adId.hashCode();
        videoSessions.get(key).midpoint(behavior);
    }

    public void adVideoThirdQuartile(String adId) {
        logger.log("adVideoThirdQuartile call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!hasVideoSession(adId)) return;
        if (!hasAdState(adId)) return;
        if (!isAdStarted(adId)) return;

        String behavior = getAdParam(adId, "thirdQuartile");
        int key = adId.hashCode();
        videoSessions.get(key).thirdQuartile(behavior);
    }

    public void adVideoComplete(String adId) {
        logger.log("adVideoComplete call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!hasVideoSession(adId)) return;
        if (!hasAdState(adId)) return;
        if (!isAdStarted(adId)) return;

        String behavior = getAdParam(adId, "complete");
        int key = adId.hashCode();
        videoSessions.get(key).complete(behavior);
        // After complete, adStopped reruns the guards, which pass because the state is still
        // started, and tears the session down.
        adStopped(adId);
    }

    /**
     * Volume and duration changes, like mute and linear change, need only a session and no state.
     */
    public void adVolumeChange(String adId) {
        logger.log("adVolumeChange call", LogLevel.VERBOSE);

        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!hasVideoSession(adId)) return;

        videoSessions.get(adId.hashCode()).volumeChange();
    }

    public void adDurationChange(String adId)
    {
        logger.log("adDurationChange call", LogLevel.VERBOSE);
        if (!isSdkReady()) return;
        if (!checkAdId(adId)) return;
        if (!hasVideoSession(adId)) return;
        videoSessions.get(adId.hashCode()).durationChange();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The only lifecycle callback that changes state; sessions built afterwards use the newly
        // started activity. Log.e writes straight to the system log, bypassing the SDK logger.
        Log.e("DV", " onActivityStarted " + activity.getClass().getSimpleName());
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }
}
