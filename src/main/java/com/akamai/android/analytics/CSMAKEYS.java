package com.akamai.android.analytics;

/** The keys of the location data maps; each key is the constant's name. */
enum CSMAKEYS {
    /**
     * Renaming a constant changes its map key, since the key is the constant's name.
     */
    longitude,
    latitude,
    mobileoperator,
    cellid,
    signalstrength,
    connection
}
