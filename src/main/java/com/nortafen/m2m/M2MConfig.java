package com.nortafen.m2m;

/** The SDK's settings as the host app may read them (M2MBeaconMonitor.getConfig()). */
public interface M2MConfig {
    /**
     * The flag of this name in M2MSvcConfig decides whether LocationManager follows the user's
     * location.
     */
    boolean isOptedInForGeofencing();

    boolean isOptedInForPush();

    boolean isWaitForReady();

    boolean isDemoModeOn();
}
