package com.nortafen.m2m.internal;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Works around Android issue 5497: in a full-screen window, adjustResize does not shrink the
 * content when the soft keyboard shows. This fits the activity's content view to the visible part
 * of the window whenever that changes, so the keyboard does not cover the interstitial's fields.
 */
public final class AndroidBug5497WorkAround {
    private final View content;
    /**
     * -1 matches no real height, so the first layout always fits the view.
     */
    private int visibleHeight = -1;

    private AndroidBug5497WorkAround(View content) {
        this.content = content;
    }

    public static void assistActivity(Activity activity) {
        ViewGroup frame = activity.findViewById(android.R.id.content);
        // The first child of the content frame is the activity's own layout, so call this after
        // setContentView; with no content view the child is null.
        AndroidBug5497WorkAround workAround = new AndroidBug5497WorkAround(frame.getChildAt(0));
        workAround.content.getViewTreeObserver().addOnGlobalLayoutListener(workAround::fitToVisibleFrame);
    }

    private void fitToVisibleFrame() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int height = visible.height();
        // Global layout fires often, and requestLayout below sets off another pass; returning on
        // an unchanged height ends that cycle.
        if (height == visibleHeight) {
            return;
        }
        visibleHeight = height;
        int fullHeight = content.getRootView().getHeight();
        // more than a quarter of the window hidden: the keyboard is up
        ViewGroup.LayoutParams params = content.getLayoutParams();
        // For example, root 1920 and visible 1000: 920 hidden is more than 480, so the height
        // becomes 1000. With visible 1800, only 120 is hidden, so the height is back to 1920.
        params.height = fullHeight - height > fullHeight / 4 ? height : fullHeight;
        content.requestLayout();
    }
}
