package com.nortafen.m2m;

import static com.nortafen.m2m.example.M2mExample.APP_UUID;
import static com.nortafen.m2m.example.M2mExample.BEACON_UUID;
import static com.nortafen.m2m.example.M2mExample.serverLog;
import static com.nortafen.m2m.example.M2mExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;

import com.nortafen.m2m.example.M2mExample;
import com.nortafen.m2m.example.M2mExample.HostApp;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.beaconservice.BeaconService;
import com.nortafen.m2m.internal.beaconservice.ServiceState;
import com.nortafen.m2m.internal.beaconservice.data.BeaconStates;
import com.nortafen.m2m.internal.data.DecisionData;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.geofence.LocationManagerState;
import com.nortafen.m2m.internal.webview.M2MWebView;
import com.nortafen.m2m.internal.webview.M2MWebViewActivity;
import com.velrinia.tv.TestSupport;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;

/** The SDK's jobs as the host app of M2mExample uses them, against the stand-in M2M server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class M2MBeaconMonitorTest {
    private HostApp app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startStubs();
        app = (HostApp) RuntimeEnvironment.getApplication();
        M2mExample.device(app);
        M2MBeaconMonitor.startM2MService(null);
        assertTrue("init", waitFor(() -> app.heard("started"), 20));
    }

    @Test
    public void initStoresTheConfigOfTheServer() {
        M2MSvcConfig config = M2MSvcConfig.instance(app);
        assertEquals(Collections.singletonList(BEACON_UUID), config.getProximityUuids());
        assertEquals(5, config.getSessionTime());
        assertNotNull(config.getInstanceId());
        assertFalse(State.isInitIntervalExpired(app));
    }

    @Test
    public void aBeaconsEnterAndExitReachTheServer() throws Exception {
        assertTrue(waitFor(() -> !BeaconManager.getInstanceForApplication(app).getMonitoredRegions().isEmpty(), 20));
        M2mExample.hear(app, BEACON_UUID, 7, 42);
        assertTrue("notify", waitFor(() -> sent("/i-beacon/notify") != null, 20));
        assertEquals("1", sent("/i-beacon/notify").getJSONObject("ibeacon").getJSONObject(BEACON_UUID)
                .getJSONObject("7").getJSONObject("42").getJSONObject("00:11:22:33:44:55").getString("count"));

        Thread.sleep(2100); // the beacon's cooldown (ibeacon_cooldown) passes unheard
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertTrue("exit", waitFor(() -> sent("/i-beacon/notify-exit") != null, 20));
        assertTrue(sent("/i-beacon/notify-exit").getJSONObject("uuids").getJSONObject(BEACON_UUID)
                .getJSONObject("7").has("42"));
    }

    @Test
    public void stopServiceStopsTheScanning() throws Exception {
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        assertTrue(waitFor(() -> !beacons.getMonitoredRegions().isEmpty(), 20));
        M2MBeaconMonitor.stopService(app);
        assertTrue(waitFor(() -> beacons.getMonitoredRegions().isEmpty() && !beacons.isAnyConsumerBound(), 20));
        assertEquals("1", sent("/publisher/init").getString("stopped"));
    }

    @Test
    public void aDecisionShowsItsInterstitial() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(M2MBeaconMonitor.handlePushMessage(new Intent().putExtra("message", "{\"impression_id\":\"imp-7\"}")));
        assertTrue(waitFor(() -> shadowOf(host).peekNextStartedActivity() != null, 20));
        Intent shown = shadowOf(host).getNextStartedActivity();
        assertEquals(M2MWebViewActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("imp-7", sent("/advertiser/decision").getString("impression_id"));
        assertTrue(app.heard("decision {\"type\":\"info\",\"impression_id\":\"imp-7\"}"));

        M2MWebViewActivity interstitial = Robolectric.buildActivity(M2MWebViewActivity.class, shown).setup().get();
        assertTrue(shadowOf(M2MWebView.instance(interstitial)).getLastLoadedUrl().contains("/m2m/interstitial.html"));
    }

    @Test
    public void anInvalidAppUuidIsRefused() {
        try {
            M2MBeaconMonitor.initApplication(app, APP_UUID.substring(1));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().endsWith("Application UUID is invalid."));
        }
        assertEquals(APP_UUID, M2MSvcConfig.instance(app).getApplicationUuid());
    }

    /** The body of the last request to the path that the stand-in server received, or null. */
    private static JSONObject sent(String path) {
        try {
            JSONArray log = serverLog();
            for (int i = log.length() - 1; i >= 0; i--) {
                if (log.getJSONObject(i).getString("path").equals(path)) {
                    return log.getJSONObject(i).getJSONObject("body");
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the app's process for the next test: the SDK's and its beacon library's process-wide
     * singletons, which Robolectric keeps from test to test, are dropped.
     */
    @After
    public void endProcess() throws Exception {
        set(M2MBeaconMonitor.class, "started", false);
        set(M2MServiceUtil.class, "activityLifecycleCallbacks", null);
        set(M2MServiceUtil.class, "isInitActive", false);
        set(BeaconService.class, "serviceState", new ServiceState());
        set(M2MWebView.class, "state", M2MWebView.State.UNDEFINED);
        set(M2MWebView.class, "webView", null);
        for (Class<?> singleton : new Class<?>[] {State.class, M2MSvcConfig.class, DecisionData.class, BeaconStates.class,
                BeaconService.class, LocationManager.class, LocationManagerState.class, BeaconManager.class, MonitoringStatus.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
