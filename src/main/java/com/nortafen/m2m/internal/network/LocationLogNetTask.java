/*
 * Uploads a batch of user locations to the location log endpoint as a locations array, with one
 * object per entry built by Json.locationJson, plus a new location request id.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.data.UserLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationLogNetTask extends PostNetworkTask {

    public ArrayList<UserLocation> locations;

    @Override
    public String urlPath() {
        return "/location/log";
    }

    @Override
    public JSONObject postBody(JSONObject parms) throws JSONException {
        JSONArray jsonLocations = new JSONArray();
        for(UserLocation location : locations) {
            // A null entry becomes an empty object because locationJson returns the fresh object
            // unchanged.
            jsonLocations.put(Json.locationJson(new JSONObject(), location));
        }
        parms.put("locations", jsonLocations);

        parms.put("location_request_id", RequestID.getNextLocationRequestId());

        return parms;
    }
}
