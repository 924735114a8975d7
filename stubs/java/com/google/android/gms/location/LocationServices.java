// Stand-in for Google Play services' LocationServices (play-services-location, not used here): the
// API a GoogleApiClient is built with for locations. The SDK reads locations from the device's own
// LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API");

    private LocationServices() {
    }
}
