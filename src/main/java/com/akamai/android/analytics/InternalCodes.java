package com.akamai.android.analytics;

/** The codes LocationDataManager logs under and reports to its listener. */
final class InternalCodes {
    /**
     * The tag every LocationDataManager message is logged under; log filters match on it.
     */
    static final String debugTAG = "LocationData";

    private InternalCodes() {
    }

    /** What changed: the data map sent with it holds the changed values. */
    enum LOCATION_MANAGER_EVENT {
        LOCATION_CHANGED,
        SIGNAL_STRENGTHS_CHANGED,
        CELL_ID_CHANGED
    }
}
