package com.nortafen.m2m.internal.log;

/**
 * The SDK's logging: the static methods write to android.util.Log; the channels below write
 * there too while enabled. PUB_INFO (what a publisher needs to see) is always on; the debug
 * channels are on when their tag is loggable at VERBOSE, e.g.
 * {@code adb shell setprop log.tag.m2m.BT VERBOSE}.
 */
public final class Log {

    /**
     * A null switch tag makes isEnabled always true.
     */
    public static final Channel PUB_INFO = new Channel(null);
    public static final Channel BT = new Channel("m2m.BT");
    public static final Channel NETWORK = new Channel("m2m.NETWORK");
    public static final Channel GEO = new Channel("m2m.GEO");
    public static final Channel M = new Channel("m2m.M");

    /**
     * Only static members and channels; never instantiated.
     */
    private Log() {
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        android.util.Log.v(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /** A log channel that can be switched on and off as a whole. */
    public static final class Channel {
        private final String switchTag;

        Channel(String switchTag) {
            this.switchTag = switchTag;
        }

        public boolean isEnabled() {
            // Switch tags must stay within 23 characters. Longer ones make isLoggable throw on
            // older Android releases.
            return switchTag == null || android.util.Log.isLoggable(switchTag, android.util.Log.VERBOSE);
        }

        /**
         * The switch tag only decides whether to log. The message goes out under the caller's tag.
         */
        public void v(String tag, String msg) {
            if (isEnabled()) Log.v(tag, msg);
        }

        public void d(String tag, String msg) {
            if (isEnabled()) Log.d(tag, msg);
        }

        public void i(String tag, String msg) {
            if (isEnabled()) Log.i(tag, msg);
        }

        public void w(String tag, String msg) {
            if (isEnabled()) Log.w(tag, msg);
        }

        public void e(String tag, String msg) {
            if (isEnabled()) Log.e(tag, msg);
        }
    }
}
