// Stand-in for Google Cast (a device): the overlay that introduces the cast button (shown only while the button is
// visible, which it never is without a device).
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.view.MenuItem;

public class IntroductoryOverlay {
    private OnOverlayDismissedListener listener;

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    public void show() {
    }

    public void remove() {
        if (listener != null) {
            listener.onOverlayDismissed();
        }
    }

    public static class Builder {
        private final IntroductoryOverlay overlay = new IntroductoryOverlay();

        public Builder(Activity activity, MenuItem menuItem) {
        }

        public Builder setTitleText(String title) {
            return this;
        }

        public Builder setOverlayColor(int colorResId) {
            return this;
        }

        public Builder setSingleTime() {
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            overlay.listener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return overlay;
        }
    }
}
