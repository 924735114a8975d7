/*
 * Tells the notify endpoint that the user is at a given store location, sending the user location
 * fields, the location id and a new location request id.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.data.UserLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationNotifyNetTask extends PostNetworkTask {
    public UserLocation location;
    public String locationId;
    public boolean isGeofenceLocLatLong;

    @Override
    public String urlPath() {
        return "/location/notify";
    }

    @Override
    public JSONObject postBody(JSONObject parms) throws JSONException {
        Json.locationJson(parms, location);

        parms.put("location_id", locationId);
        parms.put("location_request_id", RequestID.getNextLocationRequestId());
		// The isGeofenceLocLatLong key is sent only when the flag is true; otherwise it is left
		// out rather than sent as false.
		if(isGeofenceLocLatLong){
			parms.put("isGeofenceLocLatLong", true);
		}

        return parms;
    }
}
