package com.nortafen.m2m.internal.geofence;

import android.content.Context;

import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.LocationUtil;

/**
 * Encapsulates what to do when location manager detects a location update
 */
public class LocationUpdatedHandler {
    /**
     * Also used as the tag for the GEO debug lines below.
     */
    private static String LOG_TAG = "inmarket." + LocationUpdatedHandler.class.getSimpleName();
    private GeofenceConfig geofenceConfig;
    private Context context;
    private LocationManagerState persistentState;
    private LocationManager mService = null;

	/**
	 * Seeds the shared location manager's interval from the geofence sleep setting when it is
	 * still 0, which is read here as "never set".
	 */
	public LocationUpdatedHandler(Context context, LocationManager mService) {
		this.context = context;
		this.mService = mService;
        geofenceConfig = GeofenceConfig.load(context);
        persistentState = LocationManagerState.singleton(context);
        if (LocationManager.singleton(context).getCurrentInterval(context) == 0) {
            LocationManager.singleton(context).setCurrentInterval(context,
                geofenceConfig.sleepSeconds);
        }
    }

	/**
	 * Handles a new user location and decides whether the store locations should be fetched again.
	 * @param inLocation Location that will be evaluated.
	 */
	public synchronized void onLocationChange(UserLocation inLocation) {
		if (inLocation == null){
			Log.GEO.d(LOG_TAG, "onLocationChange() - no inLocation at onLocationChange");
			return;
		}

		Log.GEO.d(LOG_TAG, "onLocationChange() - onLocationChange lat/lon " + inLocation.getLatitude()+","+inLocation.getLongitude());
		Log.PUB_INFO.i("inmarket.M2M", "onLocationChange() - " + "Actively Monitoring for Location Changes");

		if (context == null){
			Log.PUB_INFO.i("inmarket.M2M", "onLocationChange() - " + "Need to close the Location Updates or give it a new context");
		}

		// Consume the newest config
		geofenceConfig.refresh();
    	// Copy of the incoming location. It is used for the refresh check, for the fetch and for
    	// the final stored value, so changes made to the caller's object afterwards do not reach
    	// them.
    	UserLocation lastKnowForFirstUse = new UserLocation(inLocation);
		persistentState.setLastUserLocation(inLocation).commit();
		
		StoreLocation closestLocation = LocationManager.singleton(context).getClosestTo(context, inLocation);
		// Placeholder of 1,000,000 used when no store is known. It only shows in the debug log.
		double distance = 1000000.0;
		if(closestLocation != null) {
			// Distance to the closest location
			distance = LocationUtil.distanceToUserLocation(inLocation, closestLocation);
		}
		
		if(closestLocation != null) {
			Log.GEO.d(LOG_TAG, "onLocationChange() - Closest Location is lat/lon " + closestLocation.getLatitude()+","+closestLocation.getLongitude() + "; dist=" + distance);
		}

		//if a closest location is known AND a last location is stored
		if (closestLocation != null && persistentState.getLastUserLocation() != null) {
			// Refreshing by distance needs a previous successful request to compare against.
			// Without one, this branch does nothing.
			if (persistentState.getLastSuccessfulLocationsRequestedAt() != null) {
				Log.GEO.d(LOG_TAG, "onLocationChange() - Evaluating whether we should refresh locations at lat/lon " + lastKnowForFirstUse.getLatitude()+","+lastKnowForFirstUse.getLongitude());
				if (mService.evaluateLocationRefreshRequirement(lastKnowForFirstUse)) {
					//The new location has travelled enough that we'd want to refresh
					Log.GEO.d(LOG_TAG, "onLocationChange() - " + "intending now to refresh locations");
					
					//The following code will request to fetch the locations
					mService.initiateLocationsFetch(context, lastKnowForFirstUse);
				}
				else {
					Log.GEO.d(LOG_TAG, "onLocationChange() - new location did not meet requirements for refresh");
				}
			}
			else {
				Log.GEO.d(LOG_TAG, "onLocationChange() - No action will be taken at lat/lon " + lastKnowForFirstUse.getLatitude()+","+lastKnowForFirstUse.getLongitude());
			}
		} else {
			//
			//  LOCATION REFRESH HERE
			//
			resetRetryCount();			
			Log.GEO.d(LOG_TAG, "onLocationChange() - Rest Kicking off first location fetch with lat/lon " + lastKnowForFirstUse.getLatitude()+","+lastKnowForFirstUse.getLongitude());
			
			//The following code will request to fetch the locations
			mService.initiateLocationsFetch(context, lastKnowForFirstUse);
		}
		
		// Record the new last known location
		persistentState.setLastUserLocation(lastKnowForFirstUse).commit();
	}
	
	/**
	 * When we run into this condition, it is either located far away or the first fetch, resetRetryCount
	 */
	private void resetRetryCount()
	{
		int maxGeofenceLocationRefreshResetCount = M2MSvcConfig.instance(context.getApplicationContext()).getGeofenceLocRefreshRetries();
		this.persistentState.setLocationRefreshRetryCount(maxGeofenceLocationRefreshResetCount).commit();
	}
}
