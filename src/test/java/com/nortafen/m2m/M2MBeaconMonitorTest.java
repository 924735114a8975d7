/*
 * Drives the SDK's public entry points (startM2MService, initApplication, stopService,
 * handlePushMessage) under Robolectric against a local server that records each request it
 * receives in M2mStub.RECEIVED. Each test then checks either the state the SDK stored or the
 * bodies it sent. Before every test, setUp starts the servers, clears that log and prepares the
 * device through M2mExample.device. HostApp has already called initApplication when Robolectric
 * created it, and every test waits at least once through idleUntil because init, scanning and HTTP
 * calls finish asynchronously. After every test, endProcess drops the static singletons so the
 * next test starts as a fresh process.
 */
package com.nortafen.m2m;

import static com.nortafen.m2m.example.M2mExample.APP_UUID;
import static com.nortafen.m2m.example.M2mExample.BEACON_UUID;
import static com.velrinia.tv.TestSupport.idleUntil;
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
import com.nortafen.m2m.internal.beaconservice.BeaconPeriodicTasksBroadcastReceiver;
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
import java.util.List;

import stubs.M2mStub;

/** The SDK's entry calls as the host app of M2mExample uses them, against the stand-in M2M server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class M2MBeaconMonitorTest {
    private HostApp app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startStubs();
        // sent() scans from the newest request backwards, so clearing the log keeps it from
        // returning a body left behind by an earlier test.
        M2mStub.RECEIVED.clear();
        app = (HostApp) RuntimeEnvironment.getApplication();
        // Enables Bluetooth LE, grants the location permissions and wires the binding to the
        // beacon library's scanning service, all of which the later start and scan steps use.
        M2mExample.device(app);
    }

    /** The host app starts the service while the SDK's init is still on its way, as M2mExample does. */
    private void start() {
        M2MBeaconMonitor.startM2MService(null);
        // "started" is recorded only by HostApp's onStartM2MService callback, so this waits up to
        // 20000 ms for the SDK to report that it has started.
        assertTrue("init", idleUntil(() -> app.heard("started"), 20000));
    }

    @Test
    public void initStoresTheConfigOfTheServer() {
        start();
        M2MSvcConfig config = M2MSvcConfig.instance(app);
        // These values are the ones the server's init answer carries; the SDK has persisted them
        // in M2MSvcConfig.
        assertEquals(Collections.singletonList(BEACON_UUID), config.getProximityUuids());
        assertEquals(5, config.getSessionTime());
        assertNotNull(config.getInstanceId());
        // Right after a successful init, the init interval must not yet count as expired.
        assertFalse(State.isInitIntervalExpired(app));
    }

    @Test
    public void aBeaconsEnterAndExitReachTheServer() throws Exception {
        start();
        // A monitored region shows that the SDK has registered the beacon UUID with the library
        // before an advertisement is delivered.
        assertTrue(idleUntil(() -> !BeaconManager.getInstanceForApplication(app).getMonitoredRegions().isEmpty(), 20000));
        M2mExample.hear(app, BEACON_UUID, 7, 42);
        assertTrue("notify", idleUntil(() -> sent("/i-beacon/notify") != null, 20000));
        // The notify body nests the count by UUID, then major "7", minor "42" and the device
        // address that hear() uses; one advertisement gives "1".
        assertEquals("1", sent("/i-beacon/notify").getJSONObject("ibeacon").getJSONObject(BEACON_UUID)
                .getJSONObject("7").getJSONObject("42").getJSONObject("00:11:22:33:44:55").getString("count"));

        Thread.sleep(2100); // the beacon's cooldown (ibeacon_cooldown) passes unheard
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires the first scheduled alarm whose PendingIntent targets
        // BeaconPeriodicTasksBroadcastReceiver, so the periodic tasks run now instead of at the
        // alarm's time; findFirst().get() throws if no such alarm is scheduled.
        alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(a -> a.operation != null && shadowOf(a.operation)
                .getSavedIntent().getComponent().getClassName().equals(BeaconPeriodicTasksBroadcastReceiver.class.getName()))
                .findFirst().get());
        assertTrue("exit", idleUntil(() -> sent("/i-beacon/notify-exit") != null, 20000));
        // The exit body lists the unheard minor under its UUID and major.
        assertTrue(sent("/i-beacon/notify-exit").getJSONObject("uuids").getJSONObject(BEACON_UUID)
                .getJSONObject("7").has("42"));
    }

    @Test
    public void startingAfterTheInitHasAnsweredMonitorsBeaconsToo() throws Exception {
        // The order here is the reverse of start(): init is awaited first and the service is
        // started afterwards.
        assertTrue("init", idleUntil(() -> app.heard("started"), 20000));
        assertTrue(M2MBeaconMonitor.startM2MService(null));
        assertTrue(idleUntil(() -> !BeaconManager.getInstanceForApplication(app).getMonitoredRegions().isEmpty(), 20000));
        M2mExample.hear(app, BEACON_UUID, 7, 42);
        assertTrue("notify", idleUntil(() -> sent("/i-beacon/notify") != null, 20000));
    }

    @Test
    public void stopServiceStopsTheScanning() throws Exception {
        start();
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        assertTrue(idleUntil(() -> !beacons.getMonitoredRegions().isEmpty(), 20000));
        M2MBeaconMonitor.stopService(app);
        // Both conditions must hold together: the regions are cleared and no consumer is still
        // bound to the beacon library.
        assertTrue(idleUntil(() -> beacons.getMonitoredRegions().isEmpty() && !beacons.isAnyConsumerBound(), 20000));
        // Stopping posts init again, and the latest /publisher/init body carries stopped "1".
        assertEquals("1", sent("/publisher/init").getString("stopped"));
    }

    @Test
    public void aDecisionShowsItsInterstitial() throws Exception {
        start();
        // The test reads the started interstitial from this resumed activity's shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The push extra "message" holds JSON with the impression id, and handlePushMessage
        // returns true when it accepts the message.
        assertTrue(M2MBeaconMonitor.handlePushMessage(new Intent().putExtra("message", "{\"impression_id\":\"imp-7\"}")));
        assertTrue(idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null, 20000));
        Intent shown = shadowOf(host).getNextStartedActivity();
        assertEquals(M2MWebViewActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("imp-7", sent("/advertiser/decision").getString("impression_id"));
        // heard() matches by prefix, and the listener receives the decision with type "info" and
        // the same impression id.
        assertTrue(app.heard("decision {\"type\":\"info\",\"impression_id\":\"imp-7\"}"));

        // Builds the interstitial from the captured intent so that its web view loads and its last
        // URL can be read.
        M2MWebViewActivity interstitial = Robolectric.buildActivity(M2MWebViewActivity.class, shown).setup().get();
        assertTrue(shadowOf(M2MWebView.instance(interstitial)).getLastLoadedUrl().contains("/m2m/interstitial.html"));
    }

    @Test
    public void anInvalidAppUuidIsRefused() {
        start();
        try {
            // Dropping the first character makes the UUID invalid, so the call must throw before
            // anything changes.
            M2MBeaconMonitor.initApplication(app, APP_UUID.substring(1));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().endsWith("Application UUID is invalid."));
        }
        // The refused call leaves the UUID stored by the earlier valid init in place.
        assertEquals(APP_UUID, M2MSvcConfig.instance(app).getApplicationUuid());
    }

    /** The body of the last request to the path that the stand-in server received, or null. */
    private static JSONObject sent(String path) {
        // Wraps JSON errors in IllegalStateException so that callers, including lambdas passed to
        // idleUntil, need no checked exception.
        try {
            List<com.google.gson.JsonObject> log = M2mStub.RECEIVED;
            for (int i = log.size() - 1; i >= 0; i--) {
                if (log.get(i).get("path").getAsString().equals(path)) {
                    return new JSONObject(log.get(i).get("body").toString());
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
        // Every listed class must have at least one static field of its own type; each such field
        // is nulled, and the assertion fails if none is found.
        for (Class<?> singleton : new Class<?>[] {State.class, M2MSvcConfig.class, DecisionData.class, BeaconStates.class,
                BeaconService.class, LocationManager.class, LocationManagerState.class, BeaconManager.class, MonitoringStatus.class}) {
            boolean reset = false;
            for (Field field : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                    reset = true;
                }
            }
            assertTrue(singleton.getName() + " no longer keeps its instance in a static field", reset);
        }
    }

    /**
     * Reads a field declared on the class itself, not an inherited one; a renamed field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
