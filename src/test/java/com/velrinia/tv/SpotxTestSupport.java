package com.velrinia.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** What the SpotX and player tests share: the ad server's log and the video on screen. */
public final class SpotxTestSupport {
    private SpotxTestSupport() {
    }

    /** How many requests the ad server had before the running test. */
    private static int earlier;

    /** Notes the ad server's requests so far: awaitAdServerHits looks only at later ones. */
    public static void skipEarlierAdServerHits() throws Exception {
        earlier = hits().length();
    }

    /** Waits until the stand-in ad server has had a request starting with each prefix since skipEarlierAdServerHits. */
    public static void awaitAdServerHits(String... prefixes) {
        // A one-element array lets the lambda keep the last log it read, for the failure message.
        String[] seen = {""};
        boolean all = TestSupport.idleUntil(() -> {
            try {
                JSONArray hits = hits();
                seen[0] = hits.toString();
                for (String prefix : prefixes) {
                    boolean found = false;
                    // Each prefix needs one matching hit at or after index earlier, and one hit
                    // may satisfy several prefixes. If the log has fewer entries than earlier,
                    // nothing matches and the wait times out.
                    for (int i = earlier; i < hits.length(); i++) {
                        found |= hits.getString(i).startsWith(prefix);
                    }
                    if (!found) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                // An unreachable server or bad JSON counts as "not yet" and is retried until the
                // 10 s are up.
                return false;
            }
        }, 10000);
        assertTrue(Arrays.toString(prefixes) + " after the first " + earlier + " in " + seen[0], all);
    }

    private static JSONArray hits() throws Exception {
        // The ad server's log is a JSON array of strings on the fixed port 8917.
        try (InputStream in = new URL("http://localhost:8917/spotx/hits").openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The (shadow of the) first video view on the activity's screen, after the main looper ran. */
    public static ShadowVideoView video(Activity activity) {
        // Idles first so that pending layout and inflation have created the video view.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(find(activity.getWindow().getDecorView()));
    }

    /**
     * Depth-first in child order, so the first VideoView found is the one returned. Returns null
     * if there is none.
     */
    private static VideoView find(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
