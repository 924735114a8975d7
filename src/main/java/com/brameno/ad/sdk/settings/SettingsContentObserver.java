package com.brameno.ad.sdk.settings;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/** Watches the system settings (the media volume among them); the ad view overrides onChange. */
public class SettingsContentObserver extends ContentObserver {
    public SettingsContentObserver(Context context, Handler handler) {
        // The context is not kept; onChange runs on the handler's thread.
        super(handler);
    }
}
