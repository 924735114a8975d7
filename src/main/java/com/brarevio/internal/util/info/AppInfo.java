/*
 * Reads these values from the application context held by the SPXContext, asking the package
 * manager on each call instead of caching the answers.
 */
package com.brarevio.internal.util.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brarevio.internal.core.SPXContext;

/**
 * The host app's name, version, package and user id, as sent with each ad request.
 */
public final class AppInfo {
    private final Context _app;

    public AppInfo(SPXContext context) {
        _app = context.getAppContext();
    }

    public String getAppName() {
        return String.valueOf(_app.getPackageManager().getApplicationLabel(_app.getApplicationInfo()));
    }

    /**
     * The version name comes from the app's own PackageInfo. It returns "" if the package is not
     * found, and returns null if the manifest sets no version name.
     */
    public String getAppVersionName() {
        try {
            PackageInfo info = _app.getPackageManager().getPackageInfo(_app.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getPkgName() {
        return _app.getPackageName();
    }

    /**
     * This is the Linux user id the system assigned to the app's package.
     */
    public int getUid() {
        return _app.getApplicationInfo().uid;
    }
}
