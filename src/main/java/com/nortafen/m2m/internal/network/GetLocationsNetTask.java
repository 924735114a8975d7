/*
 * Fetches nearby store locations for a user location. postBody sends the location fields plus a
 * new location request id, and parseJson turns the reply's locations array into StoreLocation
 * objects that it appends to the public locations list. Radii arrive in feet and are stored as
 * whole meters, and stores that give no radius get the geofence config's topOppRange. parseJson
 * loads that config through the context held by State.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLocationsNetTask extends PostNetworkTask {

    private static final String LOG_TAG = "inmarket." + GetLocationsNetTask.class.getSimpleName();
    
	UserLocation location;
	public List<StoreLocation> locations = new ArrayList<StoreLocation>();

    public GetLocationsNetTask(UserLocation location) {
        this.location = location;
    }

    @Override
    public String urlPath() {
        return "/location/loc";
    }

    @Override
    public JSONObject postBody(JSONObject parms) throws JSONException {
        Json.locationJson(parms, location);

        parms.put("location_request_id", RequestID.getNextLocationRequestId());

        return parms;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        
        GeofenceConfig geofenceConfig = GeofenceConfig.load(State.singleton().getContext());
        // This default radius is converted to meters and cut to an int once per reply, then shared
        // by every store that sends no radius.
        int cachedStorePal = (int) LocationUtil.convertFeetToMeters(geofenceConfig.topOppRange);
        if (json.has("locations")) {
            JSONArray locs = json.getJSONArray("locations");
            for (int i = 0; i < locs.length(); i++) {
                JSONObject locObj = locs.getJSONObject(i);
                // Entries without location_id are skipped, and a missing lat, lon or chain_name
                // falls back to 0.0 or an empty string.
                if (locObj.has("location_id")) {
                    StoreLocation storeLocation = new StoreLocation()
                        .setLocationId(locObj.optLong("location_id", 0))
                        .setChainName(locObj.optString("chain_name", ""))
                        .setLatitude(locObj.optDouble("lat", 0.0))
                        .setLongitude(locObj.optDouble("lon", 0.0));
                    // A radius in the entry overrides the default, and optInt gives 0 when the
                    // value isn't numeric, so that store's radius becomes 0 meters.
                    storeLocation.setRadius(locObj.has("radius")
                        ? (int) LocationUtil.convertFeetToMeters(locObj.optInt("radius", 0))
                        : cachedStorePal);
                    locations.add(storeLocation);
                }
            }
        }
    }
}
