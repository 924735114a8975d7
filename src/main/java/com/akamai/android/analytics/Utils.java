package com.akamai.android.analytics;

import android.content.Context;
import android.content.pm.PackageManager;

final class Utils {
    private Utils() {
    }

    /** Whether this app, or the app calling into it, holds the permission. */
    static boolean hasPermission(Context context, String permission) {
        // Outside an IPC call this checks the app's own grant; inside one, either process's grant
        // is enough.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
