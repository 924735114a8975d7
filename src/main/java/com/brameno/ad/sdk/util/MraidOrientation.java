package com.brameno.ad.sdk.util;

import android.content.pm.ActivityInfo;

/** An MRAID orientation and the activity orientation that locks the screen to it. */
public enum MraidOrientation {
    /**
     * NONE maps to unspecified, so the screen is left to the system rather than locked.
     */
    NONE(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    public final int mActivityInfoOrientation;

    MraidOrientation(int activityInfoOrientation) {
        mActivityInfoOrientation = activityInfoOrientation;
    }
}
