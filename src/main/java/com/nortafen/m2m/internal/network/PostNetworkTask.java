package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PostNetworkTask extends OkNetworkTask {
	private static final String INST_ID_KEY = "inst_id";
	private static final String INST_SIG_KEY = "inst_sign";

	protected boolean keyValueFormat = false;

	/**
	 * Subclasses add their own fields to the body prepared by buildRequest.
	 */
	@Override
	public abstract JSONObject postBody(JSONObject body) throws JSONException;

	@Override
	public Request.Builder buildRequest(Request.Builder builder) {
		// Defaults are added first so that postBody in a subclass can override any key by putting
		// it again.
		JSONObject publicPostBody = new JSONObject();
		try {
			//Fill publicPostBody in with defaults before concrete class fills it in.
			//1. Inst_id && Inst_Sig
			M2MSvcConfig config = M2MSvcConfig.instance();
			if (config != null) {
				if (config.getInstanceId() != null) {
					publicPostBody.put(INST_ID_KEY, config.getInstanceId());
					publicPostBody.put(INST_SIG_KEY, config.getInstanceIdSignature());
				} else if (!(this instanceof PublisherInitNetTask)) {
					Log.NETWORK.e(TAG, "instanceId is null");
				}
			} else {
				Log.NETWORK.e(TAG, "Config is null");
			}
			//2. Keywords
			if (State.singleton().getM2mKeywords() != null) {
				publicPostBody.put("keywords", new JSONObject(State.singleton().getM2mKeywords()).toString());
			}

			//To check if it's a wild range check in if it's a IBeaconNotifyWild request
			if (this instanceof IBeaconNotifyWildNetTask) {
				//Add Range start time if available
				if (State.singleton().getRangeStartTime() > 0) {
					// The State times are in milliseconds and are sent as whole seconds, e.g.
					// 1700000000123 becomes "1700000000".
					publicPostBody.put("range_start_time", String.valueOf(State.singleton().getRangeStartTime() / 1000)); //in seconds
				}

				//AddRange end time if available
				if (State.singleton().getRangeEndTime() > 0) {
					publicPostBody.put("range_end_time", String.valueOf(State.singleton().getRangeEndTime() / 1000)); //in seconds
				}

				//Add range num if available
				if (State.singleton().getWildRangeNum() > 0) {
					publicPostBody.put("range_num", String.valueOf(State.singleton().getWildRangeNum()));
				}
			}

			//3. Foreground/Background
			final boolean foreground = State.singleton().isForeground(State.singleton().getContext());
			// Sent as a string, where "1" means the app is in the background.
			publicPostBody.put("isBackground", (foreground) ? "0" : "1"); //4. Timestamp in seconds

			publicPostBody.put("client_timestamp", System.currentTimeMillis() / 1000);

			//5. Release stamp and build number
			publicPostBody.put("m2m_rels", "309");
			publicPostBody.put("m2m_build", String.valueOf(278));

			// 6. Id for server to match requests and responses.
			publicPostBody.put("request_id", RequestID.getNextRequestId());
			final JSONObject mClientStatus = new JSONObject();
			mClientStatus.put("bt_broken", State.singleton().isBtBroken());
			publicPostBody.put("client_status", mClientStatus);
			//all other information
			postBody(publicPostBody);

		} catch (Exception e) {
			Log.NETWORK.e(TAG, "Error buiding post for " + this.getClass().getSimpleName());
			Log.NETWORK.e(TAG, "Error " + e.getMessage() + ":" + e.getCause());
			e.printStackTrace();
		}
		String requestBody = "";
		if(keyValueFormat){
			requestBody = Json.jsonToForm(publicPostBody);
		}else {
			requestBody = publicPostBody.toString();
		}
		Log.NETWORK.v(TAG, this.getClass().getSimpleName() + ":Request body: "+requestBody);
		// The content type follows keyValueFormat and must match how requestBody was encoded just
		// above.
		builder.post(RequestBody.create(keyValueFormat ? FORM : JSON, requestBody));
		return builder;
	}
}
