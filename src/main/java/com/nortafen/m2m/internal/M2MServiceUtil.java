/*
 * Starts, refreshes and drives the SDK's background services, and holds the static helpers the
 * rest of the SDK calls into. Entry points such as onForeground, initialise and startM2MService
 * first store the context in the State singleton, because the activity lifecycle registration
 * reads that context. _initialise then either runs a full init or just refreshes service state. A
 * full init resolves the device id on a background thread and then sends a publisher init request;
 * postInit or postInitFailure refresh the beacon, location, webview and analytics state
 * afterwards. The isInitActive flag is shared across these calls so that only one init runs at a
 * time.
 */
package com.nortafen.m2m.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.actions.LocalPushActionHandler;
import com.nortafen.m2m.internal.beaconservice.BeaconService;
import com.nortafen.m2m.internal.data.DecisionData;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.network.CheckInNetTask;
import com.nortafen.m2m.internal.network.DeviceLogEntryNetTask;
import com.nortafen.m2m.internal.network.GetCheckInLocationNetTask;
import com.nortafen.m2m.internal.network.OkNetworkTask;
import com.nortafen.m2m.internal.network.PublisherInitNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.util.IoUtil;
import com.nortafen.m2m.internal.util.M2MUtil;
import com.nortafen.m2m.internal.util.UiUtil;
import com.nortafen.m2m.internal.webview.GenericM2MWebViewClientListener;
import com.nortafen.m2m.internal.webview.M2MWebView;
import com.nortafen.m2m.internal.webview.M2MWebViewClient;
import com.moat.analytics.mobile.ine.MoatAnalytics;
import com.moat.analytics.mobile.ine.MoatOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Provides utilty functions and is also the driving entity for the M2MSvc internal class.
 *
 */
public final class M2MServiceUtil
{

    /**
     * Log tag shared by every log call in this class that does not use a fixed tag string.
     */
    public static final String TAG = "inmarket." + M2MServiceUtil.class.getSimpleName();

    /**
     * Separate log tag for handlePushMessage, so push-message logs can be filtered apart from the
     * rest.
     */
    public static final String TAG_HPM = TAG + "-HPM";

    /**
     * Private constructor, because the class only has static members and is never instantiated.
     */
    private M2MServiceUtil() {}

    /**
     * Used for security purposes to ensure the intent was started by our SDK and thus
     * was signed with our key.
     * @param context
     * @param intent
     * @return
     */
    public static boolean validateIntentSignature(Context context, Intent intent) {
        // Recomputes the HMAC of the intent's random uuid extra with the configured notification
        // secret and compares it with the hmac extra that addIntentSignature stored.
        M2MSvcConfig msc = M2MSvcConfig.instance(context);
        String uuid = intent.getStringExtra("m2m.sign.uuid");
        String secret = intent.getStringExtra("m2m.sign.hmac");
        // If the intent has no uuid extra, hash_hmac signs the literal text "null", so a missing
        // uuid still yields a hash and is not an error.
        String calced = hash_hmac("HmacSHA1", uuid, msc.getNotificationSecret());
        // String.equals returns false when the hmac extra is absent, so an unsigned intent always
        // fails this check.
        return calced.equals(secret);
    }

    /**
     * Used to sign an intent that was created by the M2MSuite,
     * so that it can later be validated.
     * @param context
     * @param intent
     */
    public static void addIntentSignature(Context context, Intent intent) {
        M2MSvcConfig msc = M2MSvcConfig.instance(context);
        // A fresh random UUID per intent means each signed intent carries a different uuid and
        // hash pair, both derived from the same secret.
        String uuid = UUID.randomUUID().toString();
        String hash = hash_hmac("HmacSHA1", uuid, msc.getNotificationSecret());
        intent.putExtra("m2m.sign.uuid", uuid);
        // Both extras are read back under these exact keys by validateIntentSignature, so the key
        // names must stay in step.
        intent.putExtra("m2m.sign.hmac", hash);
    }

    /**
     * Support method for generating a HMAC SHA hash
     * @param algo
     * @param data
     * @param key
     * @return
     */
    private static String hash_hmac(String algo, String data, String key) {
        // Returns the MAC as lowercase hex. With HmacSHA1 the MAC is 20 bytes, which becomes 40
        // hex characters.
        try {
            Mac sha256 = Mac.getInstance(algo);
            // Both the key and the data are turned into bytes with the platform default charset,
            // so signer and validator must run on the same platform to produce matching hashes.
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(),algo);
            sha256.init(secretKeySpec);
            byte[] messages;
            // A null input is signed as the four characters "null" instead of throwing.
            if (data == null){
                messages = "null".getBytes();
            }else {
                messages = data.getBytes();
            }
            byte[] finalByte = sha256.doFinal(messages);
            // Each byte becomes exactly two hex characters, so the builder is sized to twice the
            // byte count.
            StringBuilder builder = new StringBuilder(finalByte.length*2);
            for (byte b : finalByte) {
                // Masking with 0xff turns a negative byte into its unsigned value. For example,
                // byte -6 becomes 250, which is "fa"; byte 10 becomes "a" and is padded to "0a" by
                // the next line.
                String l = Integer.toHexString(b & 0xff);
                if (l.length() == 1) builder.append('0');
                builder.append(l);
            }
            return builder.toString();
        }
        catch (Exception e) {
            android.util.Log.v(TAG, "Exception [" + e.getMessage() + "]", e);
            // Any failure, such as an unknown algorithm or a null key, is logged and turned into
            // an empty string instead of being thrown to the caller.
            return "";
        }
    }

    /**
     * Called when the app is put to foreground, required to activate iBeaconService.
     * @param context
     */
    public static void onForeground(Context context) {
        //first save the context info
        State.singleton().setContext(context);
        //recreate the activity lifecycle callback
        addActivityLifecycleCallback();

        // Without the location permission, the interstitial, the notification dismissal and the
        // init below are all skipped. The context and the lifecycle callback are still set up
        // first.
        if(!M2MBeaconMonitor.checkLocationPermission()){
            return;
        }
        if ("PROD".equalsIgnoreCase("QA")) {
            String url = PreferenceManager.getDefaultSharedPreferences(State.singleton().getContext()).getString("m2m-api-host", "api.example");

            UiUtil.toast(context, "m2mUrl:https://" + url);
        }
        // Runs before the init below, so any interstitial or deferred actions from the stored
        // decision data are handled as soon as the app comes forward.
        maybeShowInterstitial(context);
        UiUtil.dismissNotification(context, 323000002);

        Log.v(TAG, "entering onForeground()");

        context.getApplicationContext();
        State.singleton().setForeground(context, true);
        // Called directly on the caller's thread, unlike initialise, which hands the same work to
        // the executor. Passing false means an init happens only if the init interval has expired.
        _initialise(context, false);
    }

    private static void maybeShowInterstitial(Context context) {
        // The state is read once, and this one value drives both the log and the decision below.
        M2MWebView.State webviewState = M2MWebView.getState();

        Log.v(TAG, "maybeShowInterstitial() - M2MWebView.state == " + webviewState + ".");

        //execute the next "interstitial" action if available, else execute any
        //"deferred" actions
        if (webviewState == M2MWebView.State.SHOWING || webviewState == M2MWebView.State.PRELOADING)
        {
            Log.v(TAG, "maybeShowInterstitial() - M2MWebView.state == " + webviewState + ", so not going to try anything redundant");
        }
        else
        {
            // The interstitial handler comes from the stored decision data, so it reflects the
            // last decision the server returned.
            JSONObject interstitialObj = State.singleton().getDecisionData().getInterstitialActionHandler();

            Log.v(TAG, "maybeShowInterstitial() - interstitial object from decision data: " + interstitialObj);

            // All three conditions must hold: State reports the app ready for engagement, the
            // object has a type, and that type is "display_interstitial" in any case. Otherwise
            // the deferred actions run instead.
            if (State.singleton().isReadyForEngagement() && interstitialObj.opt("type") != null && interstitialObj.optString("type").equalsIgnoreCase("display_interstitial")) {
                try {
                    // The factory builds the handler from the JSON. The cast relies on the type
                    // check above matching the factory's display_interstitial type.
                    DisplayInterstitialActionHandler actionHandler = (DisplayInterstitialActionHandler) ActionHandler.Type.factoryObject(interstitialObj);

                    Log.v(TAG, "maybeShowInterstitial() - Attempting to launch interstitial page");

                    ActionHandlerContext actionHandlerContext = new ActionHandlerContext();
                    actionHandlerContext.androidContext(context);
                    ExecutorUtil.executeTask(actionHandler.setContext(actionHandlerContext));
                } catch (ActionHandlerFactoryException e) {
                    Log.w(TAG, "maybeShowInterstitial() - ActionHandlerFactoryException", e);
                }
            } else {
                Log.v(TAG, "maybeShowInterstitial() - No interstitial page, instead executing the deferred actions");
                // The deferred handlers run synchronously inside an executor task, so the wait for
                // them blocks a worker thread and not the caller.
                ExecutorUtil.executeTask(() -> {
                    try {
                        ExecutorUtil.executeDeferredActionHandlersSynchronous(context);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "maybeShowInterstitial() - InterruptedException waiting for \"deferred\" ActionHandler objects to execute.", e);
                    }
                });
            }
        }
    }

    /**
     * Determines the device UUID, preferring the advertising id over the Android id.
     * @param context
     * @return
     */
    private static String determineUuid(Context context) {
        // Prefers the Play Services advertising id and falls back to the Android id. It records
        // which kind was used in State together with the value.
        String uid = null;
        String advertisingId = getAdvertisingId(context);
        if (advertisingId != null) {
            // The advertising id is lowercased before storing. The Android id below is stored
            // unchanged.
            uid = advertisingId.toLowerCase();

            State.singleton().setDeviceUuid("ANDROID_ADID", uid);

        } else {
            // Used whenever getAdvertisingId returns null, which happens when Play Services is
            // unavailable, when the lookup throws, or when no id is returned.
            uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            State.singleton().setDeviceUuid("ANDROID_ID", uid);
        }
        return uid;
    }

    /**
     * Returns the advertising id, or null if Google Play Services is unavailable.
     *
     * @param context
     * @return
     */
    private static String getAdvertisingId(Context context) {
        String result = null;

        // Checks that Play Services is present before asking for the advertising id, so devices
        // without it return null straight away.
        final int connectionResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        if (connectionResult != ConnectionResult.SUCCESS) {
            return null;
        }

        try {
            // This blocking Play Services call must not run on the main thread, which is why
            // determineUuid is only called from an AsyncTask's doInBackground.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                // Side effect: the user's limit-ad-tracking setting is saved in State whenever the
                // info is obtained.
                State.singleton().setLimitAdTracking(adInfo.isLimitAdTrackingEnabled());
                result = adInfo.getId();

            }
        } catch (IOException e) {
           // ignore the exception
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
        }
        return result;
    }

    /**
     * Called in a variety of situations to bring the service state up to date.
     *
     * @param context
     */
    public static void updateServiceState(final Context context) {
        // Refreshes beacon scanning, the lifecycle callback, the restored push notification, the
        // webview preload, analytics and the location service, in that order. It can be called
        // repeatedly.
        Log.v(TAG, "updateServiceState() - " + "entered");
        //first save the context info
        State.singleton().setContext(context);

        //ensure the location permission is granted
        if (!M2MBeaconMonitor.checkLocationPermission()) {
            Log.v(TAG, "updateServiceState() - " + "no location perm, so returning");
            return;
        }

        M2MSvcConfig msc = M2MSvcConfig.instance(context);

        // Both ids are needed before any service starts. If either is null, the SDK has not been
        // started, so nothing is brought up.
        if (msc.getInstanceId() == null || msc.getApplicationUuid() == null) {
            Log.v(TAG, "updateServiceState() - " + "M2M never started, so returning");
            return;
        }

        //re-add the listener if previously enabled
        addActivityLifecycleCallback();

        // Replays the last local push and may start webview preloading before scanning is
        // re-evaluated.
        restorePushNotification();

        //always updating service state in either foreground or background
        updateBeaconScanningState(context);

        //check Moat switch and start Moat service
        boolean enableMoat = msc.isMoatEnabled();
        Log.v(TAG, "updateServiceState() - moatEnabled? " + enableMoat);
        // The analytics library is only started when the config enables it. Its logging is on only
        // for the sample app's package name.
        if (enableMoat) {
            //logging enabled for SampleApp or QA flavor builds
            MoatOptions options = new MoatOptions();
            options.loggingEnabled = context.getPackageName().equalsIgnoreCase("com.nortafen.sampleapp") ||
                    "PROD".equalsIgnoreCase("QA");
            // The cast assumes the application context is an Application instance, which is what
            // the library's start method takes.
            MoatAnalytics.getInstance().start(options, (Application) context.getApplicationContext());
        }

        //also always start the location service
        Log.v(TAG, "updateServiceState() - " + "START LOCATION FIX SERVICE FROM UPDATE");
        // The location service is started on every successful pass through this method, whether
        // the app is in the foreground or the background.
        LocationManager.startService(context.getApplicationContext());
    }

    /**
     * Starts or stops beacon scanning depending on the app state and the config flags.
     * @param context
     */
    public static void updateBeaconScanningState(Context context) {
        // Works out whether scanning should be on from the app's state and the config, then starts
        // or stops the beacon service. Both calls are made even if the service is already in that
        // state.
        M2MUtil util = new M2MUtil(context);
        M2MSvcConfig msc = M2MSvcConfig.instance();
        State state = State.singleton();

        // Example: with the app in the background, monitorInBackground false and
        // monitorInForeground true, this is false, and scanning stops even when the user opted in.
        boolean shouldBeMonitoring = (state.isForeground(context) && msc.monitorInForeground())
                || (state.isBackground(context) && msc.monitorInBackground());
        // Not while stopped (stopService), before startM2MService, or without an instance id.
        boolean shouldBeScanning = msc.getBeaconOptin() && shouldBeMonitoring && msc.shouldStart();
        // Bluetooth must verify as exactly Boolean.TRUE. Any other returned value, including null,
        // disables scanning.
        boolean enableScanning = (util.verifyBluetooth() == Boolean.TRUE && shouldBeScanning);

        // The beacon service gets the application context before either start or stop, so it never
        // holds an Activity.
        BeaconService.setContext(context.getApplicationContext());

        if (enableScanning) {
            Log.v(TAG, "updateBeaconScanningState() - starting beacon scanning due to init flags (may already be on)");
            startIBeaconService(context.getApplicationContext());
        } else {
            Log.v(TAG, "updateBeaconScanningState() - stopping beacon scanning due to init flags (may already be off)");
            stopIBeaconService(context.getApplicationContext());
        }
    }

    /**
     * Holds the one registered callback instance. It is guarded by the class lock so that it is
     * registered only once per process.
     */
    private static ActivityLifecycleCallbacks activityLifecycleCallbacks;

    public static void addActivityLifecycleCallback() {
        synchronized (M2MServiceUtil.class) {
            // The null check runs inside the lock, so concurrent callers cannot register two
            // callbacks.
            if (activityLifecycleCallbacks == null) {
                State state = State.singleton();
                // Needs State's context to be set already, which is why each entry point calls
                // setContext before this method.
                Application app = (Application) state.getContext().getApplicationContext();
                activityLifecycleCallbacks = new ActivityLifecycleCallbacks();
                app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
            }
        }
    }

    public static void restorePushNotification() {
        try {
            DecisionData did = State.singleton().getDecisionData();
            //restore the previous push notification from the decision data
            boolean lastLocalPush = did.getLastLocalPushHandler().opt("type") != null;
            Log.v(TAG, "restorePushNotification() - lastLocalPushHandler.type != null? " + lastLocalPush);
            if (lastLocalPush) {
                LocalPushActionHandler handler;
                handler = (LocalPushActionHandler)
                        ActionHandler.Type.factoryObject(did.getLastLocalPushHandler());
                handler.setContext(new ActionHandlerContext(State.singleton().getContext()));
                // Silent mode re-creates the notification without alerting the user again.
                handler.setSilent(true);
                ExecutorUtil.executeTask(handler);
            }
            //create the webview instance on the UI thread to trigger preloading
            boolean engagementReady = M2MBeaconMonitor.isEngagementReady();
            Log.v(TAG, "restorePushNotification() - engagementReady? " + engagementReady);
            boolean webviewStateUndefined = M2MWebView.getState() == M2MWebView.State.UNDEFINED;
            Log.v(TAG, "restorePushNotification() - webviewStateUndefined? " + webviewStateUndefined);
            // Preloading is triggered when engagement is ready or when no webview state exists
            // yet, so the first run also creates the webview.
            if (engagementReady || webviewStateUndefined) {
                Log.v(TAG, "restorePushNotification() - "
                        + "obtaining an M2MWebView instance to trigger preloading");
                final Context context = State.singleton().getContext();
                Handler mainThread = new Handler(Looper.getMainLooper());

                // The webview is created and used on the main looper, because Android views must
                // be touched on the UI thread.
                mainThread.post(() -> {
                    M2MWebViewClient client = M2MWebView.instance(context).getWebViewClient();
                    client.addListener(new GenericM2MWebViewClientListener() {
                        @Override
                        public void loadFinished(M2MWebView view) {
                            // Preloads once after the first finished page load. The listener then
                            // removes itself, so later page loads do not preload again.
                            view.preload();
                            client.removeListener(this);
                        }
                    });
                });
            }
        } catch (ActionHandlerFactoryException e) {
            Log.w(TAG, "ActionHandlerFactoryException", e);
        }
    }

    /**
     * Handles the message of a push intent.
     * @param intent
     * @return boolean
     */
    public static boolean handlePushMessage(Intent intent) {
        // Reads the push's "message" extra as JSON. A full "impression" object is handled inline;
        // an "impression_id" leads to a decision request. Returns true only when one of these two
        // paths runs.
        String message = intent.getStringExtra("message");
        boolean result = false;
        try {
            JSONObject obj = new JSONObject(message);
            // When both keys are present, the full impression wins and the id is ignored.
            if(obj.has("impression")){
                JSONObject impression = obj.getJSONObject("impression");

                Log.i(TAG_HPM,String.format("handlePushMessage() - entering with full impression: %s",impression.toString()));

                OkNetworkTask.handleActionsInJson(impression);
                result = true;
            } else if (obj.has("impression_id")) {

                String id = obj.getString("impression_id");
                Log.i(TAG_HPM,String.format("handlePushMessage() - entering with impression_id: %s",id));

                // The request's flags come from current State: a publisher link or publisher
                // notification title counts as present only when the value is non-null.
                AdvertiserDecisionNetTask task = new AdvertiserDecisionNetTask();
                task.publisherLink = State.singleton().getPublisherLink() != null;
                task.publisherPush = State.singleton().getPublisherNotifyTitle() != null;
                task.advertiserPush = State.singleton().isAdNotify();
                task.impressionId = id;
                ExecutorUtil.executeTask(task, 0);
                result = true;
            }

        } catch (Throwable e) {
            // Any throwable, such as an unparseable or missing message, is only logged, and the
            // method then returns false.
            Log.v(TAG_HPM,"exception "+e.getLocalizedMessage());
        }

        return result;
    }

    private static void startIBeaconService(Context context) {
        BeaconService.start(context);
    }

    /**
     * Stops the beacon service.
     *
     * @param context
     */
    public static void stopIBeaconService(Context context) {
        // Delegates to the beacon service's static stop. The context argument is not used for
        // stopping.
        BeaconService.stop();
    }

    private static boolean isIBeaconServiceStarted() {
        return BeaconService.isStarted();
    }

    /**
     * True from the moment doInit starts until postInit or postInitFailure runs. _initialise skips
     * a new init while it is set.
     */
    public static boolean isInitActive = false;

    public static void initialise(final Context context, final boolean forceInit) {
        // Runs _initialise on the executor and logs any exception, so callers never see init
        // failures thrown back to them.
        ExecutorUtil.executeTask(() -> {
            try {
                _initialise(context, forceInit);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    private static void _initialise(Context context, boolean forceInit) {
        // An init happens when forced or when the init interval has expired, and only if none is
        // already in progress.
        boolean expiredInit= State.isInitIntervalExpired(context);
        final String logTag = "_initialise(context,forceInitFlag" + ":" + forceInit + ") - ";
        boolean doInit = forceInit || expiredInit;

        addActivityLifecycleCallback();

        Log.v(TAG, logTag + "!isInitActive? " + Boolean.toString(!isInitActive) + ", expiredInit? "
                + expiredInit);

        // Example: forceInit false and an expired interval with no init running gives a full init.
        // The same case while an init is running only refreshes service state.
        if (doInit && !isInitActive) {
            Log.d(TAG, logTag + "WILL INIT");

            Log.d(M2MServiceUtil.class.getCanonicalName(), "DO init, forceInitFlag " + forceInit);
            doInit(context);
        }
        else
        {
            Log.v(TAG, logTag + "WILL NOT INIT");
            // Without a new init, the service state is still refreshed from the existing config.
            M2MServiceUtil.updateServiceState(context.getApplicationContext());
        }
    }

    private static AsyncTask<Void,Void,Void> newInitTask(final Context context,
                                                         final OkNetworkTask.SuccessListener successListener,
                                                         final OkNetworkTask.ErrorListener errorListener)
    {
        // The uuid is resolved on a background thread, and the publisher init is queued afterwards
        // from onPostExecute, so the request always goes out after the device id has been stored
        // in State.
        return new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Log.v(TAG, "doInit() - determining uuid");
                M2MServiceUtil.determineUuid(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.v(TAG, "doInit() - got uuid, so executing publisher init");
                // The config is read when the device id lookup finishes, so the request carries
                // the config values current at that moment.
                M2MSvcConfig msc = M2MSvcConfig.instance(context);
                PublisherInitNetTask task = new PublisherInitNetTask(context);

                task.setSuccessListener(successListener);
                task.setErrorListener(errorListener);

                task.applicationUuid = msc.getApplicationUuid();
                task. publisherUserId = msc.getPublisherUserId();
                task.enablePushMessage = msc.isOptedInForPush();
                task.demoModeOn = msc.isDemoModeOn();
                task.geofencingEnabled = msc.isOptedInForGeofencing();
                task.stopped = msc.isStopped();
                // The caller's listeners are attached to the network task. With the one-argument
                // doInit, both listeners are null.
                ExecutorUtil.executeTask(task);

            }
        };
    }

    public static void doInit(Context context)
    {
        doInit(context, null, null);
    }

    public static void doInit(Context context,
                              OkNetworkTask.SuccessListener successListener,
                              OkNetworkTask.ErrorListener errorListener) {
        Log.v(TAG, "doInit() - entering");

        // Set before the async work starts, so an _initialise call that arrives meanwhile takes
        // the update-only path.
        isInitActive = true;

        AsyncTask<Void,Void,Void> initTask = newInitTask(context, successListener, errorListener);

        // determine the uuid in the background, then run the publisher init
        initTask.execute(new Void[] {});
    }

    /**
     * Called when a publisher init request has completed successfully.
     * @param context
     */
    public static void postInit(Context context) {
        // Writes the SDK version and application uuid to the publisher-facing log once an init
        // succeeds.
        Log.PUB_INFO.i("inmarket.M2M","M2MSDK "+M2MBeaconMonitor.getVersion()+ " initialised with ApplicationUuid "+M2MSvcConfig.instance(context).getApplicationUuid());

        Log.v(TAG, "postInit() - entering");
        // Clears the in-progress flag before refreshing service state, so a later _initialise can
        // init again.
        isInitActive = false;
        M2MServiceUtil.updateServiceState(context.getApplicationContext());
        // Publisher listeners are told the service started only after the service state has been
        // refreshed.
        State.singleton().getListenerManager().onStartM2MService();
    }

    /**
     * Called whenever a publisher init request returns an error.
     * @param context
     */
    public static void postInitFailure(Context context) {
        Log.v(TAG, "postInitFailure() - entering");
        isInitActive = false;
        M2MServiceUtil.updateServiceState(context.getApplicationContext());
    }

    public static void startM2MService(Context context) {
        // Stores the application context rather than the passed context, so State does not keep an
        // Activity alive.
        Context appCtx = context.getApplicationContext();
        State.singleton().setContext(appCtx);
        addActivityLifecycleCallback();
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(context);
        // A missing Play Services is reported to the listeners with code -2, but the method still
        // goes on to the Bluetooth check.
        if(result != ConnectionResult.SUCCESS){
            Log.w(TAG, "inMarket Mobile-to-Mortar unable to start any geofencing services " +
                    "because Google Play Services is not available.  Reason: " +
                    "\"" + api.getErrorString(result) + "\"");

            M2MError ge = new M2MError(-2, "GOOGLE PLAY SERVICES UNAVAILABLE");
            Log.PUB_INFO.i("inmarket.M2M","Error:"+ge.toJson().toString());
            State.singleton().getListenerManager().onError(ge.toJson());

        }

        // Perform the checks
        Object bleAvailable = new M2MUtil(context).verifyBluetooth();
        // Anything other than Boolean.TRUE from the Bluetooth check is reported with code -3.
        // Neither check starts or stops any service.
        if(bleAvailable != Boolean.TRUE){
            Log.e(TAG, "inMarket Mobile-to-Mortar unable to start any iBeacon monitoring services " +
                    "because BluetoothLE is unavailable");

            M2MError ge = new M2MError(-3, "BLE is Unavailable");
            Log.PUB_INFO.i("inmarket.M2M","Error:"+ge.toJson().toString());
            State.singleton().getListenerManager().onError(ge.toJson());

        }
    }

    public static void sendDeviceLogEntry(Context context, String type, String data) {
        sendDeviceLogEntry(context, type, data, 0);
    }

    /**
     * Sends a device log entry only when debug logging is enabled and its type is in the
     * configured list of types. In all other cases it only writes a local verbose log.
     */
    public static void sendDeviceLogEntry(Context context, String type, String data, int flags) {

        M2MSvcConfig msc = M2MSvcConfig.instance(context.getApplicationContext());
        Log.v(TAG, "sendDeviceLogEntry(context"
                + ", type:\"" + type + "\""
                + ", data:\"" + data + "\""
                + ", flags:" + flags + ")");
        if (msc.isEnableDebugLog()) {
            if (msc.getDeviceLogTypes().contains(type)) {
                final DeviceLogEntryNetTask req = new DeviceLogEntryNetTask();
                req.data = data;
                req.type = type;
                req.flags = flags;
                // The request runs on its own new thread, not the executor, and every throwable is
                // caught so a failed send cannot crash the app.
                Thread t = new Thread(){
                    @Override
                    public void run(){
                        try {
                            req.run();
                        } catch (Throwable e) {
                            Log.e(TAG, "sendDeviceLogEntry() - M2M Task Uncaught exception", e);
                        }
                    }
                };
                t.start();
            } else {
                Log.v(TAG, "sendDeviceLogEntry() - Not sending sendDeviceLogEntry for "	 + type);
            }
        }
    }

    public static void getAvailableCheckinLocations() {
        final Context context = State.singleton().getContext();
        // Only one check-in-locations request may be active at a time. A second call reports error
        // -221 and sends nothing.
        if (ExecutorUtil.isNetworkTaskActive(GetCheckInLocationNetTask.class)) {
            M2MError error = new M2MError(-221, "Already have an active CheckinOpps Request");
            Log.PUB_INFO.e("inmarket.M2M","Error:"+error.toJson().toString());
            State.singleton().getListenerManager().onError(error.toJson());

        } else if (context != null) {
            M2MSvcConfig msc = M2MSvcConfig.instance(context.getApplicationContext());
            final GetCheckInLocationNetTask task = new GetCheckInLocationNetTask();

            LocationManager singleton = LocationManager.singleton(context);
            // A fresh location is fetched first, with the configured timeout, and the request is
            // sent from the location callback.
            singleton.getLocationUpdate(context.getApplicationContext(), msc.getRefreshLocationTimeout(), location -> {
                task.location = location;
                task.setSuccessListener(new OkNetworkTask.SuccessListener() {
                    @Override
                    public void onSuccess() {

                        JSONObject obj = new JSONObject();

                        // A response without "data" is reported as error -100. Otherwise its
                        // "actions" are removed and the rest is sent to the listeners as the
                        // available opportunities.
                        if (task.responseJson.has("data")) {
                            try {

                                if(task.responseJson.get("data") instanceof JSONObject){

                                    JSONObject dataObject = (JSONObject)task.responseJson.get("data");
                                    dataObject.remove("actions");
                                    obj.put("data",dataObject);

                                } else {
                                    JSONObject dataObject = (JSONObject)task.responseJson.get("data");
                                    dataObject.remove("actions");
                                    obj.put("data", dataObject);
                                }
                            } catch (JSONException e) {
                                M2MError JsonError = new M2MError(-100,"M2M Server has responded with improper JSON");

                                JsonError.toJson();
                                e.printStackTrace();
                                return;
                            }

                            // Listeners receive a wrapper object whose single "data" key holds the
                            // response data without its actions.
                            State.singleton().getListenerManager().onAvailableOpps(obj);

                        } else {
                            M2MError JsonError = new M2MError(-100,"M2M Server has responded with improper JSON");
                            Log.PUB_INFO.e("inmarket.M2M","Error:"+JsonError.toJson().toString());
                            State.singleton().getListenerManager().onError(JsonError.toJson());
                        }

                    }
                });
                task.setErrorListener(new OkNetworkTask.ErrorListener() {
                    @Override
                    public void onError(M2MError error ) {

                        Log.PUB_INFO.e("inmarket.M2M","Error:"+error.toJson().toString());
                        State.singleton().getListenerManager().onError(error.toJson());
                    }
                });
                ExecutorUtil.executeTask(task);
            });

        }
        else
        {

            // With no stored context, the SDK has not been set up, so error -98 is reported and no
            // request is made.
            M2MError error = new M2MError(-98, "Make sure that the M2M SDK is initialized");
                Log.PUB_INFO.e("inmarket.M2M","Error:"+error.toJson().toString());
                State.singleton().getListenerManager().onError(error.toJson());

        }

    }

    public static void manualCheckin(String placeId) {

        final Context context = State.singleton().getContext();
        M2MSvcConfig msc = M2MSvcConfig.instance(context.getApplicationContext());
        // Only one check-in may run at a time. A second call reports error -222.
        if(ExecutorUtil.isNetworkTaskActive(CheckInNetTask.class)){
            M2MError error = new M2MError(-222, "Already have an active CheckIn Request");
            Log.PUB_INFO.e("inmarket.M2M","Error:"+error.toJson().toString());
            State.singleton().getListenerManager().onError(error.toJson());
        } else {
            final CheckInNetTask task = new CheckInNetTask();

            LocationManager singleton = LocationManager.singleton(context);
            // The place id and the fresh location are both set on the task before it is queued
            // inside the location callback.
            singleton.getLocationUpdate(context.getApplicationContext(), msc.getRefreshLocationTimeout(), location -> {
                task.location = location;
                task.placeId = placeId;

                task.setSuccessListener(() -> {
                    // A negative server status code is passed on to the listeners as an error with
                    // that code and message.
                    if(task.status.result<0){
                        M2MError error = new M2MError(task.status.result, task.status.message);
                        Log.PUB_INFO.e("inmarket.M2M","Error:"+error.toJson().toString());
                        State.singleton().getListenerManager().onError(error.toJson());

                    } else {
                        JSONObject responseJson = task.responseJson.optJSONObject("data");
                        if ( responseJson != null && responseJson.has("actions")){
                            JSONArray jsonArray = responseJson.optJSONArray("actions");
                            if(jsonArray !=  null){
                                boolean hasInterstitial = false;
                                // The first "queue_interstitial" action that has an "ads" array
                                // decides the result. An action of that type without an array is
                                // skipped and the search goes on.
                                for(int i =0, len = jsonArray.length() ; i < len ; i++){
                                    JSONObject jObject = jsonArray.optJSONObject(i);
                                    if(jObject != null){
                                        String type = jObject.optString("type");
                                        if(type != null && type.equalsIgnoreCase("queue_interstitial")){
                                            JSONArray ads = jObject.optJSONArray("ads");
                                            if(ads != null){
                                                hasInterstitial = ads.length() > 0;

                                                break;
                                            }
                                        }
                                    }
                                }
                                // Listeners are told no engagement is available only when an
                                // actions array exists and no queued interstitial with ads was
                                // found. An empty ads array counts as none.
                                if (!hasInterstitial) {
                                    State.singleton().getListenerManager().engagementNotAvailable();
                                }
                            }

                        }
                    }
                });
                // Network or request errors go straight to the listeners as their JSON form.
                task.setErrorListener((M2MError error) -> {

                    JSONObject jError = error.toJson();
                    Log.PUB_INFO.e("inmarket.M2M","onError For Checkin:"+error.toJson().toString());
                    State.singleton().getListenerManager().onError(jError);
                });
                ExecutorUtil.executeTask(task);
            });
        }
    }

    public static void notifyAMIBeacon(final JSONObject payload) {
        // Posts the beacon payload to the main looper, so listeners' onDetection always runs on
        // the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("inmarket.M2M", "Notifying delegate of beacon!");
                State.singleton().getListenerManager().onDetection(payload);
            }
        });
    }

    /**
     * Holds the shown dialog so the item-click listener can dismiss it.
     */
    private static AlertDialog qaApiHostDialog = null;
    public static void setupForQa(final Context context) {

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // The host picker dialog needs an Activity context. Any other context only triggers a
        // non-forced initialise.
        if (context instanceof Activity) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            ArrayList<String> m2mUrls = new ArrayList<>();
            m2mUrls = IoUtil.loadUrlArray(context);

            // When no list of hosts has been saved, a built-in list of nine hosts is shown
            // instead.
            if(m2mUrls.size()==0) {

                String[] urls = new String[9];
                urls[0] = "qa.api.example";
                urls[1] = "dev.api.example";
                urls[2] = "api.example";
                urls[3] = "dev1.api.example";
                urls[4] = "dev2.api.example";
                urls[5] = "dev3.api.example";
                urls[6] = "dev4.api.example";
                urls[7] = "dev5.api.example";
                urls[8] = "dev6.api.example";
                m2mUrls = new ArrayList<>(Arrays.asList(urls));
            }

            TextView text = new TextView(context);
            text.setText("m2m-url:https://" + sp.getString("m2m-api-host", "api.example"));

            EditText input = new EditText(context);
            ListView list = new ListView(context);
            LinearLayout layout = new LinearLayout(context);

            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(text);
            layout.addView(list);
            dialog.setView(layout);

            // The adapter is backed by the same list that the listeners change and save, so a
            // removal shows up after notifyDataSetChanged.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, m2mUrls);
            list.setAdapter(adapter);
            final ArrayList<String> finalM2mUrls = m2mUrls;
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Picking an entry saves it as the API host preference and then forces an
                    // init, so the next requests use the new host.
                    String item = finalM2mUrls.get(i);

                    SharedPreferences.Editor edit = sp.edit();
                    edit.putString("m2m-api-host", item);
                    edit.commit();

                    // The static field is set when the dialog is shown, which happens before any
                    // item can be clicked.
                    qaApiHostDialog.dismiss();
                    UiUtil.toast(context, "m2mUrl:https://" + item);
                    initialise(context, true);
                }
            });

            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    boolean longPress = false;

                    // only entries past the built-in defaults can be removed
                    if(!(i<8)){
                        finalM2mUrls.remove(i);
                        adapter.notifyDataSetChanged();
                        IoUtil.saveUrlArray(context, finalM2mUrls);
                        longPress = true;
                    }

                    return longPress;
                }
            });

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


                }

                @Override
                public void afterTextChanged(Editable editable) {

                        // Each text change appends the field's whole current text as a new entry,
                        // saves the list and requests a non-forced initialise.
                        finalM2mUrls.add(editable.toString());
                        IoUtil.saveUrlArray(context, finalM2mUrls);
                        initialise(context, false);

                }
            });
            dialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            // show() both displays the dialog and returns it, which keeps the instance for the
            // click handler.
            qaApiHostDialog = dialog.show();


        } else {
            // Non-Activity contexts skip the picker and go straight to a non-forced init.
            M2MServiceUtil.initialise(context,false);

            Log.d(TAG, "Not an Activity Context ");
        }
    }

    public static void validateConfig(Context context) {
        M2MSvcConfig msc = M2MSvcConfig.instance(context);

        // any configuration errors should be checked here.  Program flow should not be interrupted
        // by the calling module.

        if (context.getApplicationInfo().targetSdkVersion >= 26) {
            // Target SDK 26 is Android O, where notifications need a channel. A missing channel id
            // only logs a warning and does not stop the program.
            if (msc.getNotificationChannelId() == null) {
                Log.PUB_INFO.w(TAG, "M2MBeaconMonitor.setNotificationChannelId() must be called when targeting Android O and greater, in order to receive notifications on Android O devices");
            }
        }

    }

}
