package com.velrinia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrinia.tv.model.User;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** What the tests and the start share: the stand-in servers, the main looper, the screen's text. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the stand-in servers on the port of the app's own settings. */
    public static void startStubs() {
        try {
            // The port is taken from urlAPI so the app and the servers agree. urlAPI must carry an
            // explicit port, because Uri.getPort() gives -1 otherwise.
            StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.urlAPI)).getPort());
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers", e);
        }
    }

    /** Calls the API stand-in as this device (urlAPI + path), for what a test sets up. */
    public static String post(String path) {
        try {
            // Sends the device_id the app saved, so the server ties the call to the app's own
            // device.
            String device = RuntimeEnvironment.getApplication().getSharedPreferences("VELRINIAPrefs", 0).getString("device_id", "");
            URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.urlAPI) + path
                    + (path.contains("?") ? "&" : "?") + "device=" + URLEncoder.encode(device, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure becomes an IllegalStateException named by the path. This includes an
            // error status, since HttpURLConnection throws on getInputStream for status 400 and
            // above.
            throw new IllegalStateException(path, e);
        }
    }

    /** A film as the stand-in lists it (movies?i=ID), for the screens that are handed one. */
    public static org.json.JSONObject filmJson(Object id) {
        try {
            // Takes the first entry of "films". An empty array or a missing key becomes
            // IllegalArgumentException.
            return new org.json.JSONObject(post("movies?i=" + id)).getJSONArray("films").getJSONObject(0);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("no film " + id, e);
        }
    }

    /** Links this device to a user of the stand-in, then lets the app refresh its user. */
    public static void logIn(String email, String password) {
        // The server links the account to this device; updateUser(true, ...) then fetches it into
        // the app.
        post("login?username=" + email + "&password=" + password);
        boolean[] done = {false};
        User.updateUser(true, new User.userUpdated() {
            @Override
            public void complete() {
                done[0] = true;
            }
        });
        if (!idleUntil(() -> done[0], 10000)) {
            throw new IllegalStateException("no user update");
        }
    }

    /**
     * Runs the main looper, its clock following the real one, and lets background work land,
     * until done or the time is up.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
        // The deadline follows the wall clock. Each round advances the looper 20 ms, then sleeps
        // 20 ms of real time so that HTTP threads can post their results. The condition is checked
        // after each idle, so even a zero timeout gets one check.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Presses the remote's keys, one after another, as the device's input reaches the activity's window. */
    public static void press(Activity activity, int... keys) {
        for (int key : keys) {
            // Dispatched through ViewRootImpl so focus search and key handling run as for real
            // input. The 500 ms idle after each key lets focus moves and scrolling finish before
            // the next key.
            activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The texts of the visible TextViews under root, in tree order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Unlike dump, INVISIBLE views are skipped too, with their subtrees.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
