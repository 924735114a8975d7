/*
 * Resolves one advertising identifier and its limit-ad-tracking flag, reading the Google Play
 * advertising id and falling back to a random UUID kept in the context's SharedPreferences. The
 * lookup is a single FutureTask that load() submits to the context's background pool. getInfo()
 * then blocks on that task and caches its result, so load() must be called first or getInfo()
 * waits on a task that never runs. Once a value is cached, every later call returns the same Info
 * without touching the task.
 */
package com.brarevio.internal;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.brarevio.internal.core.SPXContext;
import com.brarevio.internal.util.SPXLog;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class AdvertisingInfo
{
    private final static String GUID_KEY = "advertising_info.guid";
    private static final String TAG = AdvertisingInfo.class.getSimpleName();
    private boolean _hasLoaded = false;
    /**
     * A FutureTask runs its body at most once, so every getInfo() caller shares one lookup result.
     */
    private FutureTask<Info> _future = new FutureTask<>(new Callable<Info>() {
        @NonNull
        @Override
        public Info call() throws Exception {
            /**
             * Uses the Google Play advertising id when it is available.
             */
            Info _info;

            try {
                // Any failure here, such as Play Services being absent, goes to the catch, which
                // always reports limit tracking as false.
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(_ctx.getAppContext());
                _info = new Info(advertisingIdInfo.getId(), advertisingIdInfo.isLimitAdTrackingEnabled());
            } catch (Exception e) {
                /**
                 * Falls back to a locally stored UUID.
                 * NOTE: isLimitAdTrackingEnabled is always false in this case.
                 */
                SPXLog.i(TAG, "Google Play Services Not Found!");
                // The stored GUID is reused, so the fallback id stays the same across launches
                // instead of changing each time.
                String guid = fetchGUID();
                _info = new Info(guid, false);
            }
            return _info;
        }
    });
    private Info _currentValues;
    private SPXContext _ctx;

    public AdvertisingInfo(SPXContext ctx)
    {
        _ctx = ctx;
    }

    public void load()
    {
        _hasLoaded = true;
        _ctx.getBackgroundPool().submit(_future);
    }

    public Info getInfo() {
        if (_currentValues == null) {
            try {
                // Blocks the calling thread until the background task finishes, or until
                // interruption or failure leaves _currentValues null.
                _currentValues = _future.get();
            } catch (InterruptedException e) {
                SPXLog.e(TAG, String.format("AdvertisingInfo.Info.getInfo() Interrupted: %s", e.getMessage()));
            } catch (ExecutionException e) {
                SPXLog.e(TAG, String.format("AdvertisingInfo.Info.getInfo() Execution Exception: %s", e.getMessage()));
            } catch (Exception e) {
                SPXLog.e(TAG, String.format("AdvertisingInfo.Info.getInfo() Exception: %s", e.getMessage()));
            }

            // If waiting failed, the id is built on the caller's thread from the same stored GUID
            // the task would have used.
            if (_currentValues == null) {
                // try and fetch a guid now if we don't have one yet
                _currentValues = new Info(fetchGUID(), false);
            }
        }

        return _currentValues;
    }

    @NonNull
    private String fetchGUID() {
        SharedPreferences prefs = _ctx.getSettings();
        String guid =  prefs.getString(GUID_KEY, null);

        // On first use a new UUID is created and persisted, and later calls read it back.
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            saveGUID(guid);
        }

        return guid;
    }

    private void saveGUID(@NonNull String guid) {
        SharedPreferences.Editor editor = _ctx.getSettings().edit();
        editor.putString(GUID_KEY, guid);
        // apply() writes asynchronously, but the in-memory preferences are updated at once, so an
        // immediate second fetchGUID sees the same value.
        editor.apply();
    }

    public class Info {
        public String id;
        public boolean isLimitAdTrackingEnabled;

        public Info(String id, boolean isLimitAdTrackingEnabled) {
            this.id = id;
            this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
        }
    }
}
