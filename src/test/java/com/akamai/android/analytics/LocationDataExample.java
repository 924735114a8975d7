package com.akamai.android.analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: location data reaching an app (mvn -q test -Dtest=LocationDataExample). The app creates
 * a LocationDataManager with its listener; the device (Robolectric's location manager) reports a
 * move, which reaches the listener and the manager's map.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationDataExample {
    @Test
    public void run() {
        // Granted before the manager is built. Only the network provider is on, which is the one
        // feedLocation reports through.
        LocationDataManagerTest.grantLocation();
        LocationDataManager manager = new LocationDataManager(RuntimeEnvironment.getApplication(),
                (event, data) -> System.out.println("listener: " + event + " " + data));
        // The two prints show the map's contents before and after one fix.
        System.out.println("map before: " + manager.getCompleteInformation());
        LocationDataManagerTest.feedLocation(51.5072, -0.1276);
        System.out.println("map after:  " + manager.getCompleteInformation());
    }
}
