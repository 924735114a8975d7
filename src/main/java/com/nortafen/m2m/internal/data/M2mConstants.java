package com.nortafen.m2m.internal.data;

import android.os.Build;

/** Facts about the device the SDK runs on. */
public final class M2mConstants {
    /** Android 3.0 (Honeycomb) or later. */
    public static final boolean GTE_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /**
     * Never instantiated; the class only holds constants.
     */
    private M2mConstants() {
    }
}
