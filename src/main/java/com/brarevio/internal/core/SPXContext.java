package com.brarevio.internal.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brarevio.internal.AdvertisingInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What every part of the SDK shares: the app context, the background pool, the settings, the
 * advertising id and the location.
 * <p/>
 * The settings are the SDK's preferences. The host app configures them in its manifest: each
 * application meta-data named "com.brarevio.&lt;key&gt;" is copied under &lt;key&gt; when the context
 * is made (e.g. com.brarevio.spot_market_request.vast_search_url).
 */
public class SPXContext {
    private static final String SETTINGS = "com.brarevio.settings";
    private static final String META_PREFIX = "com.brarevio.";

    private final Context _appContext;
    private final ExecutorService _backgroundPool = Executors.newCachedThreadPool();
    private final SharedPreferences _settings;
    private final AdvertisingInfo _advertisingInfo;
    private final LocationManager _locationManager;

    public SPXContext(Context context) {
        // Only the application context is kept, so a passed activity is not held by the SDK.
        _appContext = context.getApplicationContext();
        _settings = _appContext.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        // Copied on every construction, overwriting any stored setting with the same key.
        readManifestSettings();
        _locationManager = new LocationManager(_appContext);
        // Created last: it receives this context, whose other fields are already set.
        _advertisingInfo = new AdvertisingInfo(this);
        _advertisingInfo.load();
    }

    private void readManifestSettings() {
        Bundle meta = null;
        try {
            ApplicationInfo info = _appContext.getPackageManager().getApplicationInfo(
                    _appContext.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // no manifest settings
        }
        if (meta == null) {
            return;
        }
        SharedPreferences.Editor editor = _settings.edit();
        for (String name : meta.keySet()) {
            if (name.startsWith(META_PREFIX)) {
                // Every value is stored as a string, e.g. an integer meta-data 5 as "5", so
                // readers must parse it.
                editor.putString(name.substring(META_PREFIX.length()), String.valueOf(meta.get(name)));
            }
        }
        // apply() writes to disk asynchronously, but the values can be read back at once.
        editor.apply();
    }

    public Context getAppContext() {
        return _appContext;
    }

    public ExecutorService getBackgroundPool() {
        return _backgroundPool;
    }

    public SharedPreferences getSettings() {
        return _settings;
    }

    /**
     * Blocks until the advertising id is known (it is looked up on the background pool).
     */
    public AdvertisingInfo.Info getAdvertisingInfo() {
        return _advertisingInfo.getInfo();
    }

    public LocationManager getLocationManager() {
        return _locationManager;
    }
}
