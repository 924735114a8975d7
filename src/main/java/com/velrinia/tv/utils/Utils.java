/*
 * Static helpers for Android screens: they check whether the active network is connected, show a
 * one-button alert, keep a random device id in device preferences, apply the default or night
 * theme from the app's theme value, hide the soft keyboard, read the display size, check email
 * format, convert dp to pixels and find a local IP address. The methods share no state except the
 * compiled email pattern and the id kept under the "device_id" key.
 */
package com.velrinia.tv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.velrinia.tv.R;
import com.velrinia.tv.VELRINIAApp;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens: network state, dialogs, the device id, the theme and sizes.
 */
public class Utils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline instead of
        // throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showDialog(Context context, String message, String button) {
        // With a null listener the button only dismisses the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(button, null).show();
    }

    /**
     * A random id made on first use and kept in the device preferences, which a log out leaves
     * alone.
     */
    public static String getUniqueDeviceId(Context context) {
        String id = DevicePreferenceUtility.getDeviceID(context, "device_id", null);
        // Only the first call generates an id; later calls return the stored one, so the id stays
        // the same until that preference is cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            DevicePreferenceUtility.saveDeviceID(context, "device_id", id);
        }
        return id;
    }

    public static void onActivityCreateSetTheme(Activity activity) {
        // setTheme takes effect only for views inflated afterwards, so this runs before
        // setContentView; 0 picks the default theme and any other value the night theme.
        activity.setTheme(VELRINIAApp.currentTheme == 0 ? R.style.AppTheme_Default : R.style.AppTheme_Night);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** The full display size in pixels, system bars included. */
    public static Point getRealScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static boolean emailValidator(String email) {
        // Null gives false instead of throwing.
        return email != null && EMAIL.matcher(email).matches();
    }

    public static int convertDpToPixels(float dp, Context context) {
        // applyDimension scales by the display density, so 10 dp at density 1.5 gives 15.0, which
        // rounds to 15.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * The first address of an interface that is up and not the loopback, IPv4 or IPv6 as asked;
     * "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    // IPv6 text forms contain a colon and IPv4 forms do not, so the colon decides
                    // the family.
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4 == isIPv4) {
                        // A link-local IPv6 address carries a zone suffix after '%', such as an
                        // interface name, and that suffix is cut off.
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces to read
        }
        // Reached when no non-loopback address of the requested family exists, or when reading the
        // interfaces threw.
        return "";
    }
}
