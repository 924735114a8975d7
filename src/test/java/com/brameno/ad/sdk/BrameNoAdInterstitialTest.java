/*
 * Robolectric tests that drive BrameNoAdInterstitial.start against the stub servers and check
 * three outputs: the event strings its callback reports, the BrameNoAdActivity intent it starts on
 * the host, and the tracking events RhythmStub records. The start helper fixes the config URL and
 * placement, show builds the started ad screen from its intent, and endsWith checks how that
 * screen closed. Tests share the results list, the static RhythmStub.TRACKED set and the static
 * ShadowVpaidPage.answersHeartbeat flag, so setUp and tearDown reset the last two.
 */
package com.brameno.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;

import com.velrinia.tv.R;
import com.velrinia.tv.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.RhythmStub;

/** An interstitial requested by a host screen: shown full screen, ended by skip, timeout or no ad. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = ShadowVpaidPage.class)
public class BrameNoAdInterstitialTest {
    /**
     * Each callback adds the event and code joined by a space, so a stop with an empty code reads
     * "AdStopped " with a trailing space; a copy-on-write list lets the idle polls read it while
     * it grows.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private Activity host;

    @Before
    public void setUp() {
        TestSupport.startStubs();
        // TRACKED is static and outlives a test; clearing it keeps containsAll from matching an
        // earlier test's events.
        RhythmStub.TRACKED.clear();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The flag is static on the shadow, so a test that turns heartbeats off would otherwise
        // leave them off for the tests after it.
        ShadowVpaidPage.answersHeartbeat = true;
    }

    @Test
    public void showsTheAdFullScreenAndEndsOnSkip() {
        ActivityController<BrameNoAdActivity> ad = show();
        View skipBar = ad.get().findViewById(800);
        assertTrue(TestSupport.idleUntil(() -> skipBar.getVisibility() == View.VISIBLE, 5000));
        // By the time the skip bar shows, the last dialog shown must already be dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Back acts as the skip, which endsWith expects to be tracked as event=skip.
        ad.get().onBackPressed();
        endsWith(ad, "event=skip");
    }

    @Test
    public void endsWhenThePageStopsAnsweringItsHeartbeat() {
        ShadowVpaidPage.answersHeartbeat = false;
        // The one-second heartbeat timeout is passed as an extra pair, and the silent page then
        // ends the ad with a close.
        endsWith(show(new Pair<>("heartbeatTimeoutSeconds", "1")), "event=close");
    }

    @Test
    public void noAdForThePlacementEndsWithItsReason() {
        // The "house" placement yields no ad, so no ad screen starts and the callback reports the
        // reason instead.
        start("house");
        assertTrue(TestSupport.idleUntil(() -> !results.isEmpty(), 15000));
        assertEquals(List.of("AdError NO_AD"), results);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aConfigServerThatCannotBeReachedPastTheProxyEndsTheRequestAndGivesTheProxyBack() throws Exception {
        int closedPort;
        // Port 0 binds any free port; closing the socket at once leaves a port that refuses
        // connections.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        String down = "http://localhost:" + closedPort + "/rhythm/config";
        // bypassProxy=yes must route around this proxy for the request and put the property back
        // afterwards, which the poll below checks.
        System.setProperty("http.proxyHost", "proxy.velrinia.test");
        try {
            assertTrue(new BrameNoAdInterstitial().start(host, (event, code) -> results.add(event + " " + code),
                    new Pair<>("masterConfigUrl", down), new Pair<>("placement", "interstitial"), new Pair<>("bypassProxy", "yes")));
            assertTrue(TestSupport.idleUntil(() -> !results.isEmpty(), 15000));
            assertEquals(List.of("AdError NETWORK_ERROR"), results);
            // Polled rather than asserted, since the property may be restored after the callback
            // has already fired.
            assertTrue(TestSupport.idleUntil(() -> "proxy.velrinia.test".equals(System.getProperty("http.proxyHost")), 2000));
        } finally {
            // Cleared so the proxy setting does not leak into other tests in the same JVM.
            System.clearProperty("http.proxyHost");
        }
    }

    @SafeVarargs
    private void start(String placement, Pair<String, String>... more) {
        // copyOf pads the array with two nulls, filled below, so the caller's pairs come first;
        // one extra pair gives a length of 3 with indices 1 and 2 set here.
        Pair<String, String>[] pairs = Arrays.copyOf(more, more.length + 2);
        pairs[more.length] = new Pair<>("masterConfigUrl", host.getString(R.string.rhythm_config_url));
        pairs[more.length + 1] = new Pair<>("placement", placement);
        assertTrue(new BrameNoAdInterstitial().start(host, (event, code) -> results.add(event + " " + code), pairs));
    }

    @SafeVarargs
    private ActivityController<BrameNoAdActivity> show(Pair<String, String>... more) {
        start("interstitial", more);
        // Peek leaves the intent queued for the get on the next line.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null, 15000));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(BrameNoAdActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the ad screen is built from
        // the captured intent.
        return Robolectric.buildActivity(BrameNoAdActivity.class, intent).setup();
    }

    private void endsWith(ActivityController<BrameNoAdActivity> ad, String tracked) {
        assertTrue(TestSupport.idleUntil(() -> ad.get().isFinishing(), 10000));
        ad.pause().stop().destroy();
        assertEquals(List.of("AdStopped "), results);
        assertTrue(TestSupport.idleUntil(() -> RhythmStub.TRACKED.containsAll(List.of("event=impression", tracked)), 5000));
    }
}
