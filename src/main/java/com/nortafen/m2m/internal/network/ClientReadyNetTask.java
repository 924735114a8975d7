/*
 * Tells the client-ready endpoint that the client is ready for an impression, sending the user
 * location fields (none if location is null) and the impression id under the key m2m_impr_id.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.data.UserLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientReadyNetTask extends PostNetworkTask {
	public UserLocation location;
	public String impressionId;

    @Override
    public String urlPath() {
        return "/advertiser/client-ready";
    }

    @Override
    public JSONObject postBody(JSONObject parms) throws JSONException {
        Json.locationJson(parms, location);
        parms.put("m2m_impr_id", impressionId);
        return parms;
    }
}
