/*
 * Sends the user's push and link choices for one impression to the advertiser decision endpoint,
 * adding them to the shared request parameters passed into postBody.
 */
package com.nortafen.m2m.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertiserDecisionNetTask extends PostNetworkTask {

	public String impressionId;
	public boolean advertiserPush;
	public boolean publisherPush;
	public boolean publisherLink;

    @Override
    public String urlPath() {
        return "/advertiser/decision";
    }

    @Override
    public JSONObject postBody(JSONObject parms) throws JSONException {
		// Each boolean is sent as the string "1" or "0", not as a JSON boolean.
		parms.put("ad_push", advertiserPush ? "1" : "0");
		parms.put("pub_push", publisherPush ? "1" : "0");
		parms.put("pub_link", publisherLink ? "1" : "0");
		parms.put("impression_id", impressionId);

		return parms;
    }
}
