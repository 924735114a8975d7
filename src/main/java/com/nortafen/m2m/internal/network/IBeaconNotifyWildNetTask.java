/*
 * A wild beacon notify: the constructor sets isWild so the request goes to notify-wild, and
 * postBody adds survey_id, unless it is null, before the parent's beacon fields.
 */
package com.nortafen.m2m.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

public class IBeaconNotifyWildNetTask extends IBeaconNotifyNetTask {
	
	String survey_id = null; 

	public IBeaconNotifyWildNetTask(String surveyId) {
		super();
		isWild = true;
		this.survey_id = surveyId;
	}

	@Override
	public JSONObject postBody(JSONObject parms) throws JSONException {
		if (survey_id != null)
			parms.put("survey_id", survey_id);
		return super.postBody(parms);
	}

}
