package com.velrinia.tv.uihelper;

import android.app.Activity;
import android.view.View;

/**
 * Dims the system bars of an activity (low profile) while a video plays.
 */
public class SystemUiHelper {
    private final Activity mActivity;
    private final int mFlags;
    /**
     * Starts true: the bars count as shown until hide is first called.
     */
    private boolean mShowing = true;

    /**
     * @param flags extra View.SYSTEM_UI_FLAG_* values applied when hiding
     */
    public SystemUiHelper(Activity activity, int level, int flags) {
        mActivity = activity;
        mFlags = flags;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void hide() {
        // LOW_PROFILE is always set. The constructor's flags can only add to it.
        mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | mFlags);
        mShowing = false;
    }
}
