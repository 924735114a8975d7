/*
 * Registers the device with the init endpoint by adding its push token to the parameters and
 * returning that same object, which JSONObject.put returns.
 */
package com.nortafen.m2m.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInitNetTask extends PostNetworkTask {

	public String pushToken;

    @Override
    public String urlPath() {
        return "/device/init";
    }

    @Override
    public JSONObject postBody(JSONObject parms) throws JSONException {
	    return parms.put("push_token", pushToken);
    }
}
