package com.velrinia.tv.uihelper;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system bars of an activity while a video plays. Level 0 only dims them
 * (low profile); higher levels hide the status bar, then the navigation bar too.
 */
public class SystemUiHelper {
    private final Activity mActivity;
    private final int mLevel;
    private final int mFlags;
    private boolean mShowing = true;

    /**
     * @param flags extra View.SYSTEM_UI_FLAG_* values applied when hiding
     */
    public SystemUiHelper(Activity activity, int level, int flags) {
        mActivity = activity;
        mLevel = level;
        mFlags = flags;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void hide() {
        int visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE | mFlags;
        if (mLevel >= 1) {
            visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (mLevel >= 2) {
            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        mActivity.getWindow().getDecorView().setSystemUiVisibility(visibility);
        mShowing = false;
    }
}
