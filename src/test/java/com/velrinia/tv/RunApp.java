/*
 * Shows one app screen from the command line: main hands the activity name and the extras spec to
 * a single-method Robolectric test through system properties, runs it with JUnitCore and exits
 * with 0 on success or 1 on failure. Session.run starts the stubs, builds either the launcher
 * intent or an intent for the named class with extras from putExtras, and sets the activity up. It
 * then idles four seconds for network answers and prints the view tree through dump and the
 * visible texts through TestSupport.texts, then saves a picture through snapshot.
 */
package com.velrinia.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the app under Robolectric as a user would (the manifest's launcher), or the
 * activity named, with its extras as its caller gives them, after starting the stand-in servers.
 * Prints the screen's visible views and text and writes a PNG of it to target/screens/.
 *
 * <pre>mvn -q test-compile exec:exec@run-app [-Dactivity=.MoviesActivity -Dextras=id:int=3,Movie:film=3]</pre>
 *
 * Extras: name=text, name:int=, name:long=, name:bool=, and the objects the screens pass on:
 * name:film=ID (model.Film, the TV screens'), name:films=ID (models.Film, the phone screens'),
 * name:genre=URL (model.Genre), each as the stand-in server lists it.
 */
public final class RunApp {
    /**
     * args[0] is the activity and args[1] the extras spec; a missing argument becomes the empty
     * string, which means the launcher and no extras.
     */
    public static void main(String[] args) {
        // system properties, as the session runs in Robolectric's own class loader
        System.setProperty("runapp.activity", args.length > 0 ? args[0].trim() : "");
        System.setProperty("runapp.extras", args.length > 1 ? args[1].trim() : "");
        // Request.method runs only Session.run, and its RobolectricTestRunner supplies the Android
        // environment main itself lacks.
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exiting with the result lets a calling script or build step detect a failed run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The same qualifiers as the tests, a 960 by 540 landscape television screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public static class Session {
        @Test
        public void run() throws Exception {
            TestSupport.startStubs();
            String activityName = System.getProperty("runapp.activity", "");
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent intent;
            // With no activity named, extras are never parsed, since the launcher intent is used
            // as is.
            if (activityName.isEmpty()) {
                intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            } else {
                // A name with a leading dot is relative to the package: ".MoviesActivity" becomes
                // the package name plus ".MoviesActivity"; any other name must be fully qualified.
                intent = new Intent().setClassName(pkg, activityName.startsWith(".") ? pkg + activityName : activityName);
                putExtras(intent, System.getProperty("runapp.extras", ""));
            }
            System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
            System.out.println("launching:   " + intent.getComponent().flattenToShortString());

            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // A class that is not an Activity passes the unchecked cast and fails only here,
            // inside Robolectric.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // let the screen's requests to the stand-in servers come back
            TestSupport.idleUntil(() -> false, 4000);
            // The decor view is the root of the whole window, title bar included.
            View root = activity.getWindow().getDecorView();
            System.out.println("\n== " + cls.getSimpleName() + " (title \"" + activity.getTitle() + "\")");
            dump(root, "");
            System.out.println("\ntext: " + TestSupport.texts(root));
            snapshot(root, cls.getSimpleName());
        }
    }

    /**
     * Splits the spec on commas and each pair at its first '=', so values may contain '=' but not
     * ','; for "id:int=3" the key becomes "id" with type "int" and the int 3 is put. A pair with
     * no '=' makes substring throw, and an unknown type or none falls to a String extra.
     */
    static void putExtras(Intent intent, String spec) {
        if (spec.isEmpty()) {
            return;
        }
        for (String pair : spec.split(",")) {
            int eq = pair.indexOf('=');
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            String type = "";
            int colon = key.indexOf(':');
            if (colon >= 0) {
                type = key.substring(colon + 1);
                key = key.substring(0, colon);
            }
            switch (type) {
                case "int": intent.putExtra(key, Integer.parseInt(value)); break;
                case "long": intent.putExtra(key, Long.parseLong(value)); break;
                case "bool": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                // Fetches the film's JSON from the API stub by id and encodes it into the TV model
                // Film.
                case "film": intent.putExtra(key, new com.velrinia.tv.model.Film().encode(TestSupport.filmJson(value))); break;
                // Same JSON, encoded into the phone screens' Film model instead.
                case "films": intent.putExtra(key, new com.velrinia.tv.models.Film().encode(TestSupport.filmJson(value))); break;
                case "genre":
                    // A genre is built from its URL alone; the name is set to the same text.
                    com.velrinia.tv.model.Genre genre = new com.velrinia.tv.model.Genre();
                    genre.setUrl(value);
                    genre.setName(value);
                    intent.putExtra(key, genre);
                    break;
                default: intent.putExtra(key, value);
            }
        }
    }

    /**
     * Before layout the view measures 0, so the size falls back to 960 by 540, the qualifiers'
     * screen.
     */
    static void snapshot(View root, String name) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 960;
        int height = root.getHeight() > 0 ? root.getHeight() : 540;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the file is named after the activity's simple class
        // name, so a later run overwrites it.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:      " + file.getAbsolutePath());
    }

    /**
     * GONE views are skipped with their whole subtree, while INVISIBLE ones are printed with a
     * marker and their children are still listed; each level adds two spaces of indent.
     */
    static void dump(View view, String indent) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        StringBuilder s = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids with no resource entry make this throw, and the catch prints the raw id in
                // hex instead.
                s.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                s.append(" #0x").append(Integer.toHexString(view.getId()));
            }
        }
        s.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view.getVisibility() != View.VISIBLE) {
            s.append(" invisible");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            s.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(s);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
