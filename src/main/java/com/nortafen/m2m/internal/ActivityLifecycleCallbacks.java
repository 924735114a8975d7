package com.nortafen.m2m.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the host app's activities (registered by M2MServiceUtil.addActivityLifecycleCallback):
 * keeps the current one in State, for the interstitial to start from; when the app comes to the
 * foreground it calls M2MServiceUtil.onForeground, and when its last activity stops it marks the
 * app as in the background and brings the service (scanning, location) up to date.
 */
public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Activities started and not yet stopped; 0 means none of the app's activities is visible.
     */
    private int started;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        // Set on start as well as on resume, so the current activity follows whichever one comes
        // to the front.
        State.singleton().setCurrentActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        State.singleton().setCurrentActivity(activity);
        // onForeground is called only when the app was marked as in the background.
        if (State.singleton().isBackground(activity)) {
            M2MServiceUtil.onForeground(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Held at 0 so that a stop without a matching start cannot leave the count negative, for
        // example when the callbacks were registered while an activity was already started.
        if (--started <= 0) {
            started = 0;
            State.singleton().setForeground(activity, false);
            M2MServiceUtil.updateServiceState(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only if the destroyed activity is still the current one, so a newer current
        // activity is kept.
        if (State.singleton().getCurrentActivity() == activity) {
            State.singleton().setCurrentActivity(null);
        }
    }
}
