package com.nortafen.m2m.internal.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A receiver for connectivity changes (android.net.conn.CONNECTIVITY_CHANGE); subclasses say
 * what to do on a change. isConnected tells whether the device has a usable network now.
 */
public abstract class ConnectivityMonitor extends BroadcastReceiver {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only when the network can carry data, not while it is still connecting.
        return info != null && info.isConnected();
    }
}
