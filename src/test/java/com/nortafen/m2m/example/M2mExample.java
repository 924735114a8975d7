package com.nortafen.m2m.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.SystemClock;
import android.provider.Settings;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.M2MListener;
import com.velrinia.tv.TestSupport;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.M2mStub;

/**
 * The host app's part of the M2M beacon SDK (com.nortafen.m2m), run under Robolectric against the
 * stand-in M2M server (stubs/server, M2mStub): the app starts the SDK in its Application
 * (initApplication), the user grants the location permission, the app calls startM2MService;
 * then the Bluetooth radio hears an iBeacon of the server's, which the SDK reports
 * (/i-beacon/notify); the server answers with a detection and a decision for the app's listener.
 *
 * <pre>mvn -q test -Dtest=M2mExample -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = M2mExample.HostApp.class)
public class M2mExample {
    /** The application uuid the host app got for itself. */
    public static final String APP_UUID = "5f0c2a9e-4b7d-4e21-9c3a-8d6e1f2b7a40";
    /** A proximity UUID that the stand-in server's init hands out (stubs/server/data/m2m.json). */
    public static final String BEACON_UUID = "8E7F3A2B-5C1D-4E6F-9A0B-1C2D3E4F5A6B";

    /** The host app: starts the SDK as it starts, and keeps what the SDK tells it. */
    public static class HostApp extends Application {
        /**
         * Listener calls may come from another thread than the test's reads. A copy-on-write list
         * lets heard() iterate without a ConcurrentModificationException.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onCreate() {
            super.onCreate();
            // Runs when Robolectric creates the application, before any test method, so init is
            // already underway when a test begins.
            M2MBeaconMonitor.initApplication(this, APP_UUID, new M2MListener() {
                @Override
                public void onStartM2MService() {
                    events.add("started");
                }

                @Override
                public void onDetection(JSONObject data) {
                    events.add("detection " + data);
                }

                @Override
                public void onM2mDecisionWithData(JSONObject data) {
                    events.add("decision " + data);
                }

                @Override
                public void onError(JSONObject data) {
                    events.add("error " + data);
                }
            });
        }

        public boolean heard(String event) {
            // Prefix match, so "decision" also matches "decision {json}".
            return events.stream().anyMatch(e -> e.startsWith(event));
        }
    }

    @Test
    public void run() throws Exception {
        TestSupport.startStubs();
        M2mStub.RECEIVED.clear();
        HostApp app = (HostApp) RuntimeEnvironment.getApplication();
        device(app);
        System.out.println("startM2MService: " + M2MBeaconMonitor.startM2MService(null));
        // The result is ignored here; on timeout the example simply prints whatever it has.
        TestSupport.idleUntil(() -> !BeaconManager.getInstanceForApplication(app).getMonitoredRegions().isEmpty(), 20000);
        System.out.println("monitoring:      " + BeaconManager.getInstanceForApplication(app).getMonitoredRegions());

        hear(app, BEACON_UUID, 7, 42);
        // Waits for both listener events, up to 30 s.
        TestSupport.idleUntil(() -> app.heard("detection") && app.heard("decision"), 30000);

        System.out.println("\nthe stand-in M2M server received:");
        for (com.google.gson.JsonObject request : M2mStub.RECEIVED) {
            JSONObject body = new JSONObject(request.get("body").toString());
            System.out.println("  POST " + request.get("path").getAsString() + "  "
                    + (body.has("ibeacon") ? body.get("ibeacon") : "app_uuid " + body.optString("app_uuid")));
        }
        System.out.println("\nthe app's listener heard:");
        app.events.forEach(e -> System.out.println("  " + e));
    }

    /**
     * The device: Bluetooth LE on, its id, a location fix, the user granting the location
     * permission, and the beacon library's scanning service, which binding to it creates.
     */
    public static void device(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A fixed ANDROID_ID keeps the device id the same from run to run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a1b4c5d6e7f80");
        // Granted up front, in place of the user's answer to the prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.7420);
        here.setLongitude(-73.9890);
        here.setAccuracy(20);
        // The current time, so the fix is fresh when the SDK reads it.
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        ComponentName name = new ComponentName(app, BeaconService.class);
        // Robolectric hands this binder to whoever binds to the beacon library's service
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(name, new Binder() {
            private IBinder service;

            @Override
            public synchronized IInterface queryLocalInterface(String descriptor) {
                // The real service is built only once, on the first query; synchronized so
                // concurrent queries cannot build two.
                if (service == null) { // created as the binding connects (BIND_AUTO_CREATE)
                    service = Robolectric.setupService(BeaconService.class).onBind(new Intent().setComponent(name));
                }
                return service.queryLocalInterface(descriptor);
            }
        });
    }

    /** The radio hears one advertisement of the iBeacon uuid/major/minor, in the next scan. */
    public static void hear(Application app, String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        // 30 bytes: a 9-byte fixed header, 16 for the uuid, 2 for major, 2 for minor, and 1 more.
        // ByteBuffer is big-endian, so major 7 is written as 00 07.
        byte[] ad = ByteBuffer.allocate(30)
                .put(new byte[] {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        ShadowBluetoothLeScanner radio = shadowOf(adapter.getBluetoothLeScanner());
        // Without a registered scan callback the result would reach no one, so this waits up to 30
        // s for one.
        TestSupport.idleUntil(() -> !radio.getScanCallbacks().isEmpty(), 30000);
        // This address is the one the notify body is keyed by.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(ad), -62, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : radio.getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
