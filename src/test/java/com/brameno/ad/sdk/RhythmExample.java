/*
 * Runnable example that drives a host activity through the ad SDK's interstitial and embedded ads
 * under Robolectric, printing what is on screen and each ad event. HostActivity requests the
 * interstitial when it is created; each interstitial event is recorded and also requests an
 * embedded ad at the bottom. run() drains the main looper and opens each activity the host starts
 * as a BrameNoAdActivity. It tears that activity down once it finishes, and stops when an embedded
 * AdStopped is recorded or 30 seconds pass.
 */
package com.brameno.ad.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrinia.tv.R;
import com.velrinia.tv.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Example: a host app showing Rhythm ads (mvn -q test -Dtest=RhythmExample). HostActivity is the
 * app's part: it requests an interstitial and shows it, then an embedded ad at the bottom of its
 * screen. run() plays the system's part under Robolectric: it starts the stand-in servers, opens
 * the activity the SDK starts and closes it when it finishes; ShadowVpaidPage plays the ad's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = ShadowVpaidPage.class)
public class RhythmExample {

    public static class HostActivity extends Activity {
        /**
         * Ad callbacks append here and run() reads here; the copy-on-write list lets reads go on
         * while appends arrive from any thread.
         */
        final List<String> results = new CopyOnWriteArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("Host screen");
            setContentView(text);
            // Both ad requests share this master config entry, read from the app's string
            // resource.
            Pair<String, String> config = new Pair<>("masterConfigUrl", getString(R.string.rhythm_config_url));
            new BrameNoAdInterstitial().start(this, (event, errorCode) -> {
                results.add("interstitial: " + event + " " + errorCode);
                // Every interstitial event, whatever its kind, starts a new embedded request with
                // placement banner at the bottom position.
                new BrameNoAdEmbedded().start(this, (embeddedEvent, code) -> results.add("embedded: " + embeddedEvent + " " + code),
                        config, new Pair<>("placement", "banner"), new Pair<>("embedpos", "bottom"));
            }, config, new Pair<>("placement", "interstitial"));
        }
    }

    @Test
    public void run() throws InterruptedException {
        TestSupport.startStubs();
        // setup() runs create, start and resume, so the interstitial is already requested here.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ActivityController<BrameNoAdActivity> adActivity = null;
        String shown = "";
        int printed = 0;
        // A 30-second wall-clock deadline ends the loop if AdStopped never arrives.
        long end = System.currentTimeMillis() + 30000;
        while (!host.results.toString().contains("embedded: AdStopped") && System.currentTimeMillis() < end) {
            // Runs the main-looper tasks posted by the SDK and by the page shadow before looking
            // for started activities.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records started activities without launching them, so the intent is
            // taken here and the ad activity is built from it by hand.
            Intent started = shadowOf(host).getNextStartedActivity();
            if (started != null) {
                adActivity = Robolectric.buildActivity(BrameNoAdActivity.class, started).setup();
            }
            // A finishing ad activity goes through pause, stop and destroy as the system would,
            // and is dropped so the host screen is inspected again.
            if (adActivity != null && adActivity.get().isFinishing()) {
                adActivity.pause().stop().destroy();
                adActivity = null;
            }
            String now = adActivity != null ? "BrameNoAdActivity shows " + ad(adActivity.get().getWindow().getDecorView())
                    : "host screen shows " + ad(host.getWindow().getDecorView());
            // Only changes of what is on screen are printed, not every 50 ms poll.
            if (!now.equals(shown)) {
                System.out.println(shown = now);
            }
            // printed counts the results already shown, so each event prints once and in order.
            while (printed < host.results.size()) {
                System.out.println(host.results.get(printed++));
            }
            // Sleeping lets background work and wall-clock ad timing move on between looper
            // drains.
            Thread.sleep(50);
        }
    }

    /** The ad in a view tree, with its place on screen. */
    private static String ad(View view) {
        // Depth-first search that returns the first BrameNoAd found, with its size and its
        // on-screen position in pixels.
        if (view instanceof BrameNoAd) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            return "an ad, " + view.getWidth() + "x" + view.getHeight() + " px at " + at[0] + "," + at[1];
        }
        // The loop condition ends at once for a view that is not a group, which then gives "no
        // ad".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = ad(((ViewGroup) view).getChildAt(i));
            if (!found.equals("no ad")) {
                return found;
            }
        }
        return "no ad";
    }
}
