// Stand-in for Moat's analytics SDK (ad viewability verification, a proprietary build that can't
// be had): start() only logs that measurement is on; nothing is measured or sent.
package com.moat.analytics.mobile.ine;

import android.app.Application;
import android.util.Log;

public class MoatAnalytics {
    private static final MoatAnalytics INSTANCE = new MoatAnalytics();

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void start(MoatOptions options, Application application) {
        if (options.loggingEnabled) {
            Log.i("MoatAnalytics", "started for " + application.getPackageName());
        }
    }
}
