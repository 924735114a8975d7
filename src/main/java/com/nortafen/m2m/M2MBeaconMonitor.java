package com.nortafen.m2m;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.ClientReadyNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.util.UiUtil;
import com.nortafen.m2m.internal.webview.M2MWebViewActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Call one of the initApplication*() to get things going.  Application Uuid
 * is validated there.
 */
public final class M2MBeaconMonitor {

    /**
     * Both init overloads throw this message unconditionally; callers must use initApplication.
     */
    private static String DEPR_PUBINIT = "The method M2MBeaconMonitor.init() has been deprecated.  Please obtain an application uuid for this application in your inMarket dashboard and use M2MBeaconMonitor.initApplication() instead.";
    private static String EMPTY_CONTEXT = "The Context cannot be NULL.";
    private static String INVALID_APP_UUID = ": Application UUID is invalid.";
    private static String TAG = "inmarket." + M2MBeaconMonitor.class.getSimpleName();

    private static final int LOCATION_PERMISSION_CODE = 107;

    /**
     * Set by requestLocationPermission and read later in onRequestPermissionResult, because the
     * grant arrives in a separate callback.
     */
    private static boolean startServiceOnGrant = true;
    /**
     * Process-wide flag: once set, startM2MService returns true immediately without re-checking
     * permission or config; only stopService clears it.
     */
    private static boolean started = false;

    private M2MBeaconMonitor() {

    }

    /** Initialize the M2M Service.
     * @param context Android Context
     * @param m2mApplicationUuid inMarket Dashboard Application Uuid
     * @param mmli M2MListener to be notified with events
     * @deprecated Use initApplication(Context, String publisherApplicationId)
     */
    public static void init(Context context, String m2mApplicationUuid, M2MListenerInterface mmli) {
        throw new RuntimeException(DEPR_PUBINIT);
    }

    /**
     * @param context Android Context
     * @param m2mApplicationUuid inMarket Dashboard Application Uuid
     * @deprecated use initApplication(Context, String publisherApplicationId)
     * @see #initApplication(Context, String publisherApplicationId)
     */
    public static void init(Context context, String m2mApplicationUuid) {
        throw new RuntimeException(DEPR_PUBINIT);
    }

    /** Call this method from your Application class to complete initialization. This initializes the SDK with the given m2mApplicationUuid and register listener.
     * @see #initApplication(Context, String publisherApplicationId)
     */
    public static void initApplication(Context context, String m2mApplicationUuid, M2MListenerInterface mmli){
        // The listener is registered before validation, so it stays registered even if
        // initApplication then throws.
        State.singleton().getListenerManager().register(mmli);
        initApplication(context, m2mApplicationUuid);
    }

    /** Call this method from your Application class to complete initialization. This initializes the SDK with the given m2mApplicationUuid.
     * @see #initApplication(Context, String publisherApplicationId, M2MListenerInterface mmli)
     */
    public static void initApplication(Context context, String m2mApplicationUuid) {

        // Fails fast; every later static call depends on the context stored in State.
        if (context == null) {
            throw new RuntimeException(EMPTY_CONTEXT);
        }

        // if application uuid is invalid, die
        if (!isApplicationUuidValid(m2mApplicationUuid)) {
            // The check requires the 8-4-4-4-12 hex form, for example
            // 123e4567-e89b-12d3-a456-426614174000; surrounding whitespace fails the pattern.
            throw new RuntimeException(m2mApplicationUuid + INVALID_APP_UUID);
        }

        // Resource ids are handed to other classes as static fields here, since those classes have
        // no access to this library's R.
        M2MWebViewActivity.slideUpId = R.anim.slide_up;
        M2MWebViewActivity.slideDownId = R.anim.slide_down;
        UiUtil.soundResId = R.raw.two;

        Log.PUB_INFO.i("inmarket.M2M", "Setting ApplicationUuid " + m2mApplicationUuid);

        // save off context, used statically for Service start, etc
        State.singleton().setContext(context);

        M2MSvcConfig svcConfig = M2MSvcConfig.instance(context);
        svcConfig.setApplicationUuid(m2mApplicationUuid);
        svcConfig.commit(context);

        M2MServiceUtil.addActivityLifecycleCallback();

        // Setup service override for QA build type
        String m2mApiHost = PreferenceManager.getDefaultSharedPreferences(context).getString("m2m-api-host", null);
        // The literal comparison is always false, so this always calls initialise; the QA branch
        // is never reached.
        if ("PROD".equalsIgnoreCase("QA") && (m2mApiHost == null)) {
            M2MServiceUtil.setupForQa(context);
        } else {
            M2MServiceUtil.initialise(context, false);
        }
    }

    /** Start the M2M Service.  Throws if the SDK was not configured previously
     * with a valid application uuid.
     * @return Returns true if the location permission is granted, otherwise false.
     */
    public static boolean startM2MService(M2MListenerInterface listener) {
        // Registration happens before the started check, so repeated calls still add listeners.
        State.singleton().getListenerManager().register(listener);
        Log.d("M2MBEACONMONITOR", "START M2M SERVICE");
        // If it's already started, don't bother
        if (started) {
            return true;
        }

        // permission check
        if (!checkLocationPermission()) {
            return false;
        }
        Log.d("M2MBEACONMONITOR", "PASSED PERMISSION");

        M2MServiceUtil.validateConfig(getContext());

        Context context = getContext();
        if (context == null) throw new RuntimeException(EMPTY_CONTEXT);

        M2MSvcConfig svcConfig = M2MSvcConfig.instance(context);

        // verify application uuid
        String appUuid = svcConfig.getApplicationUuid();
        // Re-validated because the stored uuid may come from persisted config rather than from
        // this process's initApplication call.
        if ((appUuid == null) || !isApplicationUuidValid(appUuid)) {
            throw new RuntimeException(appUuid + INVALID_APP_UUID);
        }

        Log.PUB_INFO.i("inmarket.M2M", "Start Service with Application Uuid " + appUuid);

        // Check for a stopped_flag issue.
        boolean gotReset = false;
        // A persisted stopped flag means an earlier stopService ran; clearing it triggers a fresh
        // init once the service is running.
        if (svcConfig.isStopped()) {
            Log.PUB_INFO.i("inmarket.M2M", "Reset Stopped Flag. Publisher Init soon.");
            gotReset = true;
        }
        svcConfig.setStopped(false);
        svcConfig.setDidEverStart(true);
        // The flags are committed before the service starts, so the service reads the cleared
        // stopped flag.
        svcConfig.commit(getContext());

        // Start the Service
        M2MServiceUtil.startM2MService(context);

        // Send Init
        if (gotReset) {
            M2MServiceUtil.doInit(context);
        }
        // An init that has already answered decided scanning before didEverStart was set.
        M2MServiceUtil.updateServiceState(context.getApplicationContext());
        started = true;
        return true;
    }

    public static boolean checkLocationPermission() {
        return checkLocationPermission(getContext());
    }

    public static boolean checkLocationPermission(Context context) {

        // Below API 23 location is granted at install time, so the result is always true there.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else {
            Log.v(TAG, "Not marshmallow SDK");
        }
        return true;
    }

    /** Set the publisher's user Id.
     *
     * @param publisherUserId  Publisher's User Id.
     */
    public static void setPublisherUserId(String publisherUserId) {
        M2MSvcConfig cfg = M2MSvcConfig.instance(getContext());
        String currentUserId = cfg.getPublisherUserId();
        // Null-safe comparison; init is re-sent only when the id actually changes, including to or
        // from null.
        if (currentUserId == null ? publisherUserId != null : !currentUserId.equals(publisherUserId)) {
            cfg.setPublisherUserId(publisherUserId);
            cfg.commit(getContext());
            M2MServiceUtil.doInit(getContext());
        }
    }

    /**
     * Set the drawable id to show on the notification bar icon
     * @param id  Drawable id
     */
    public static void setNotificationDrawableId(int id) {
        M2MSvcConfig cfg = M2MSvcConfig.instance(getContext());
        cfg.setNotificationDrawableId(id);
        cfg.commit(getContext());
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static void setNotificationChannelId(String id) {
        M2MSvcConfig cfg = M2MSvcConfig.instance(getContext());
        cfg.setNotificationChannelId(id);
        cfg.commit(getContext());
    }

    /** Get Available Locations
     * Data will be returned on the M2MListenerInterface callback 'onAvailableOpps'
     */
    public static void getAvailableOpps() {
        M2MServiceUtil.getAvailableCheckinLocations();
    }

    /** Manually Checkin to an Opportunity
     * @param locationId Checkin Opp / Location id.
     */
    public static void checkInToOpp(String locationId) {
        M2MServiceUtil.manualCheckin(locationId);
    }

    /** Set the push messaging token
     * @param token push messaging token
     */
    public static void setPushToken(Context context, String token) {
        State.singleton().setPushToken(context, token);
    }

    public static void setWaitForReady(boolean val) {
        M2MSvcConfig cfg = M2MSvcConfig.instance(getContext());
        // Readiness is updated on every call, but config is committed and init re-sent only when
        // the stored value changes.
        State.singleton().setReadyForEngagement(!val);
        if (val != cfg.isWaitForReady()) {
            cfg.setWaitForReady(val);
            cfg.commit(getContext());
            M2MServiceUtil.doInit(getContext());
        }
    }

    /**
     * Returns true if an interstitial engagement is waiting to be shown.
     */
    public static boolean isEngagementReady() {
        // An empty JSON object means no interstitial is waiting.
        return State.singleton().getDecisionData().getInterstitialActionHandler().length() > 0;
    }

    /**
     * Shows the waiting interstitial engagement, if any, and reports the impression as ready.
     */
    public static void readyForEngagement() {
        if(isEngagementReady()) {
            State.singleton().setReadyForEngagement(true);
            JSONObject i = State.singleton().getDecisionData().getInterstitialActionHandler();
            // Checked again because the handler is fetched anew from State after
            // isEngagementReady.
            if (i.length() > 0) {
                try {
                    DisplayInterstitialActionHandler d = (DisplayInterstitialActionHandler) ActionHandler.Type.factoryObject(i);
                    Log.v(TAG, "Attempting to launch interstitial page");
                    ActionHandlerContext actionContext = new ActionHandlerContext();
                    actionContext.androidContext(getContext());
                    d.setContext(actionContext).run();
                    ClientReadyNetTask clientReady = new ClientReadyNetTask();
                    clientReady.location = LocationManager.singleton(getContext()).lastUserLocation();
                    try {
                        // Sent only when the config has an impression_id; a missing key throws and
                        // is logged, so no client-ready report goes out.
                        clientReady.impressionId = d.getConfig().getString("impression_id");
                        ExecutorUtil.executeTask(clientReady);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception", e);
                    }

                } catch (ActionHandlerFactoryException e) {
                    Log.w(TAG, "ActionHandlerFactoryException", e);
                }

            }
        }

    }

    /** Give the M2M service a chance to handle M2Mintents
     * Call this from one of your Activities' onCreate or onResume methods.
     * @return true if M2M service used the intent, otherwise false.
     */
    public static boolean handlePushMessage(Intent intent) {
        return M2MServiceUtil.handlePushMessage(intent);
    }

    public static M2MConfig getConfig() {
        return M2MSvcConfig.instance(getContext());
    }

    public static String getVersion() {
        // Fixed build timestamp formatted in UTC; the version reads as "309"/100.0, so
        // "v3.09.278(...)".
        Date date = new Date(1518733502323L);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateStr = df.format(date);

        return "v" + (float) (Integer.valueOf("309").intValue() / 100.0)
            + ".278(" + dateStr + ")";
    }

    private static Context getContext() {
        Context context = State.singleton().getContext();
        if (context == null) {
            throw new RuntimeException("M2MBeaconMonitor.setContext() must be called first.");
        }
        return context;
    }

    private static boolean isApplicationUuidValid(String boxUuid) {
        if ((boxUuid != null) && (boxUuid.trim().length() > 0) && Pattern.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}", boxUuid)) {
            return true;
        }
        return false;
    }

    /**
     * Requests the location permission on API 23 onwards; starts the service when it is
     * already granted or not needed.
     */
    public static void requestLocationPermission(Activity activity) {
        requestLocationPermission(activity, true);
    }

    public static void requestLocationPermission(Activity activity, boolean startServiceOnGrant) {


        M2MBeaconMonitor.startServiceOnGrant = startServiceOnGrant;
        // Below API 23 no runtime prompt exists, so the service starts regardless of
        // startServiceOnGrant.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            //old so need to start service
            startService();

        } else {
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Result arrives through onRequestPermissionResult with this request code; the
                // host activity must forward it.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_CODE);
                // Location permission has not been granted yet. Request it directly.

            } else {
                startService();
                // Permission has already been granted
            }
        }
    }
    public static boolean onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_CODE) {
            // Only the first result, fine location, decides the outcome; an empty array, as after
            // a cancelled prompt, counts as denied.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //true, as this class ensure that permission requests can only be made for location
                if (startServiceOnGrant) {
                    startM2MService(null);
                }
                return true;
            } else {

                M2MError error = new M2MError(-11,
                        "No Locations Permission");
                Log.PUB_INFO.e("inmarket.M2M", "Error:" + error.toJson().toString());
                State.singleton().getListenerManager().onError(error.toJson());
            }
        }
        return false;
    }

    public static boolean isM2MIntent(Intent startIntent) {
        return startIntent.getBooleanExtra("m2m_entry", false);
    }

    /**
     * Calls startM2MService(null);
     * @return the result of startM2MService(null)
     */
    public static boolean startService() {
        return startM2MService(null);
    }

    public static void stopService(Context context) {
        M2MSvcConfig svcConfig = M2MSvcConfig.instance(context);
        if (!svcConfig.isStopped()) {
            svcConfig.setStopped(true);
            svcConfig.commit(context);
            M2MServiceUtil.doInit(context);
        }

        // Cleared even when already stopped, so the next startM2MService runs fully.
        started = false;
    }


    /**
     * developers can use key value pairs to target specific audiences for engagements from the inMarket dashboard.
     * @param keywords Map of key::value pairs like <String,String>
     */
    public static void setTagKeywords(HashMap<String,String> keywords) {
        State.singleton().setM2mKeywords(keywords);
    }


    public static HashMap<String,String> getTagKeywords() {
        return State.singleton().getM2mKeywords();
    }

    //==================================================================================================================
    // Listener Interfaces
    //==================================================================================================================

    public static void registerListener(M2MListenerInterface listener) {
        State.singleton().getListenerManager().register(listener);
    }

    public static void unregisterListener(M2MListenerInterface listener) {
        State.singleton().getListenerManager().unregister(listener);
    }
}
