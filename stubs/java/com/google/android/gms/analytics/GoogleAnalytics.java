// Stand-in for Google Analytics (play-services-analytics): its implementation (analytics-impl) is
// not served here. Its trackers send nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();
    private final Logger logger = new Logger();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public void enableAutoActivityReports(Application application) {
    }

    public Logger getLogger() {
        return logger;
    }

        /**
         * The config resource is ignored, whereas Analytics configures the tracker from it.
         */
        public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
