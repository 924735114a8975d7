// Stand-in for Moat's analytics SDK (ad viewability verification, a proprietary build that can't
// be had): the options MoatAnalytics starts with.
package com.moat.analytics.mobile.ine;

public class MoatOptions {
    public boolean loggingEnabled;
}
