// Stand-in for Google Analytics' logger (see GoogleAnalytics).
package com.google.android.gms.analytics;

public class Logger {
    public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

    public void setLogLevel(LogLevel level) {
    }
}
