// Stand-in for Google Play services' GoogleApiAvailability (play-services-base, not used here). The
// check itself is the served play-services-basement's GoogleApiAvailabilityLight: it finds whether
// the device has Play services (under Robolectric it has none, so it answers SERVICE_MISSING).
package com.google.android.gms.common;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }
}
