/*
 * Posts a check-in for one place, adding the Android location fields when a location is set, with
 * both publisher flags fixed at 0.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInNetTask extends PostNetworkTask {

	public String placeId;
	public Location location;

    @Override
    public String urlPath() {
        return "/advertiser/checkin";
    }

    @Override
    public JSONObject postBody(JSONObject parms) throws JSONException {
		Json.androidLocationJson(parms, location);

		parms.put("place_id", placeId);
		parms.put("pub_push", 0);
		parms.put("pub_link", 0);

		return parms;
    }
}
