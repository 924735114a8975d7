/*
 * Asks the check-in-available endpoint whether a check-in is possible at the given Android
 * location, with both publisher flags at 0 and a fresh location request id.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCheckInLocationNetTask extends PostNetworkTask {
	public Location location;

	@Override
	public JSONObject postBody(JSONObject parms) throws JSONException {
		parms.put("pub_push", 0);
		parms.put("pub_link", 0);

		Json.androidLocationJson(parms, location);
		parms.put("location_request_id", RequestID.getNextLocationRequestId());

		return parms;
	}

	@Override
	public String urlPath() {
		return "/location/check-in-available";
	}
}
