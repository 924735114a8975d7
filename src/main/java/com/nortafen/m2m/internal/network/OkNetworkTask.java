/*
 * Sends one HTTP request per task and turns the JSON reply into action handler runs and a success
 * or `M2MError` report, delivered to listeners on the main thread. `run` resolves the URL, lets
 * the subclass build the request, adds the UUID headers and executes the call synchronously. It
 * then hands the response to `handleResponse`, `_parseJson`, `parseStatus`,
 * `getActionsFromResponse`, `handleJSONActionsArray` and finally the subclass `parseJson`. Tasks
 * share one static `OkHttpClient` and write to the `State` singleton and its `DecisionData`. A
 * server error code -2002 on any task other than `PublisherInitNetTask` re-runs init and resubmits
 * the same task, at most three times.
 */
package com.nortafen.m2m.internal.network;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.nortafen.m2m.R;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.data.DecisionData;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.util.M2MException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all our network tasks.
 * Subclasses are responsible for building their own requests, and
 * providing JSON data to be sent as a body.
 */
public abstract class OkNetworkTask implements Runnable {


	public static final String TAG = "inmarket.M2M-Network";

	/**
	 * Chosen by `PostNetworkTask` for the body unless `keyValueFormat` is set, in which case
	 * `FORM` is used.
	 */
	static public final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	static public final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");
	/**
	 * Shared by every task; created by initializeClass on first construction. A task with a
	 * custom endpoint uses its own client instead.
	 */
	private static OkHttpClient client = null;
	/**
	 * Builds the shared client; the constructor calls it under the class lock only while `client`
	 * is null, and a direct call replaces the client for later tasks.
	 */
	public static final void initializeClass() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		// https goes over MODERN_TLS only; plain http is allowed for a server address setting
		// that names one.
		ConnectionSpec tls12Spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build();
		builder.connectionSpecs(Arrays.asList(tls12Spec, ConnectionSpec.CLEARTEXT));
		client = builder.build();
	}
	/**
	 * `PostNetworkTask` calls this after it has put the common fields into `json`, so subclasses
	 * add to that object rather than build a new one.
	 */
	public abstract JSONObject postBody(JSONObject json) throws JSONException;
	/**
	 * Appended directly to the base URL resource string, with no separator added; ignored when
	 * `setEndPointUrl` supplied a full URL.
	 */
	public abstract String urlPath();
	/**
	 * Runs after the URL is set and before the common headers are added, so it must set the method
	 * and body but not the URL.
	 */
	public abstract Request.Builder buildRequest(Request.Builder builder);
	/**
	 * Called with the response's data block once the status block reports success.
	 * @param response data block of the server response as a JSONObject
	 */
	public void parseJson(JSONObject response) throws JSONException {

	}

	/**
	 * Lazily creates the shared client.
	 */
	public OkNetworkTask() {
		// Locking on the class keeps two tasks built at once from each creating a client; the null
		// check inside the lock makes the first one win.
		synchronized (OkNetworkTask.class) {
			if (client == null) {
				initializeClass();
			}
		}
	}

	/**
	 * Filled by `parseStatus` from the reply's status block; null when no block was parsed, which
	 * `_parseJson` reports as error -99.
	 */
	public Status status = null;

	/** Holds the response body, raw and parsed */
	public String responseBody;
	/**
	 * Set before the status is checked, so it holds the parsed reply even when the server reports
	 * a failure.
	 */
	public JSONObject responseJson;
	private SuccessListener successListener;
	private ErrorListener errorListener;

	/** State indicator of the Task */
	private boolean active = true;
	/**
	 * Set to true when the actions array holds a "sniff-and-tell" entry; this class only ever sets
	 * it to true.
	 */
	private boolean hasSATActionBlock = false;
	/** Used to determine if we should retry the network task */
	private int retryCount = 0;
	/**
	 * With 3, re-init is tried while `retryCount` is 0, 1 or 2; on the fourth -2002 the error
	 * reaches the listener instead.
	 */
	private static final int MAX_RETRY_COUNT = 3;

	private boolean useGZipEncoding = false;

	/** Used for overriding the endpoint url */
	private String endPointUrl = null;
	/** Client used only by this task when the endpoint url is overridden */
	private OkHttpClient customClient = null;

	@Override
	public void run() {
		// The order below matters: the URL first (it may also create `customClient`), then the
		// subclass request, then the headers.
		Request.Builder requestBuider = new Request.Builder();
		
		Response response = null;
		try {
			addCorrectEndpoint(requestBuider);
			buildRequest(requestBuider);
			addCommonHeaders(requestBuider);

			Request request = requestBuider.build();
			Log.NETWORK.i(TAG, this.getClass().getSimpleName() + ":" + request.toString());
			// The call blocks the thread running this task; `customClient` was set by
			// `addCorrectEndpoint` in this same run.
			response = (customClient != null ? customClient : client).newCall(request).execute();
		} catch (SocketTimeoutException e) {
			// A timeout is reported as -110 and other transport failures as -100; both mark the
			// task inactive.
			requestNetworkException(e, -110, false);
		} catch (IOException e) {
			requestNetworkException(e, -100, false);
		}
		// The failure has already been reported
		if (response == null) {
			return;
		}
		try {
			handleResponse(response);
		} catch (M2MException m2eException) {
			// An `M2MException` is not passed to the error listener; it is rethrown as a
			// `RuntimeException` posted to the main looper, so it surfaces on the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					throw new RuntimeException(m2eException.getMessage());
				}
			});
		} catch (Exception e) {
			// Catches failures outside JSON parsing, such as reading the body or runtime
			// exceptions from subclass code, and reports them as -100.
			requestNetworkException(e, -100, false);
		}
	}

	/**
	 * `activeState` becomes the new value of `active`; every caller here passes false.
	 */
	private void requestNetworkException(Exception e, int errorCode, Boolean activeState) {
		active = activeState;
		Log.NETWORK.e(TAG, this.getClass().getSimpleName() + ":NetworkException(" + e.getClass().getSimpleName() + "):" + e.getMessage());
		onError(new M2MError(errorCode, e.getMessage()));
	}

	/**
	 * Uses the override URL when `setEndPointUrl` gave one, else the `m2m_api_url` resource joined
	 * with `urlPath()`.
	 */
	private void addCorrectEndpoint(Request.Builder requestBuilder) {
		if(endPointUrl == null) {
			String endpointUrl;
			// The two literals never match, so the stored "host" preference is never read and the
			// server address setting (m2m_api_url, values/m2m.xml) is always used.
			if ("PROD".equalsIgnoreCase("QA")) {
				final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(State.singleton().getContext());
				final String host = sharedPreferences.getString("host", "m2m-api.example");
				endpointUrl = "https://" + host + urlPath();
			} else {
				endpointUrl = State.singleton().getContext().getString(R.string.m2m_api_url) + urlPath();
			}
			requestBuilder.url(endpointUrl);
			Log.NETWORK.v(TAG, this.getClass().getSimpleName() + ":Request: " + endpointUrl);
		} else{
			Log.NETWORK.v(TAG, this.getClass().getSimpleName() + ":Request: " + endPointUrl);
			requestBuilder.url(endPointUrl);
			// With a custom endpoint, this task builds its own client with the http or https spec,
			// and the shared one is left as it is.
			final OkHttpClient.Builder builder = new OkHttpClient.Builder();
			// The prefix check is case-sensitive, so any URL not starting with lowercase "https"
			// gets a cleartext-only client.
			if (endPointUrl.startsWith("https")) {
				ConnectionSpec tls12Spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build();
				builder.connectionSpecs(Collections.singletonList(tls12Spec));
			} else {
				ConnectionSpec plainText = new ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT).build();
				builder.connectionSpecs(Collections.singletonList(plainText));
			}
			// Rebuilt on every run, including re-runs after re-init.
			customClient = builder.build();
		}
	}

	private void addCommonHeaders(Request.Builder requestBuilder) {
		// Missing UUID values are only logged; the request is still sent without that header.
		if (State.singleton().getDeviceUuid() != null) {
			requestBuilder.addHeader("M2M_UUID", State.singleton().getDeviceUuid());
		} else {
			Log.w(TAG, this.getClass().getSimpleName() + ":DeviceUUID is Null");
		}

		if (State.singleton().getDeviceUuidSource() != null) {
			requestBuilder.addHeader("M2M_UUID_SRC", State.singleton().getDeviceUuidSource());
		} else {
			Log.NETWORK.w(TAG, this.getClass().getSimpleName() + ":DeviceUUIDSource is Null");
		}
	}

	/**
	 * Only 2xx replies are parsed; any other status becomes error -100 carrying the HTTP code, for
	 * example "Unknown Server Error status code 500".
	 */
	private void handleResponse(Response response) throws IOException, M2MException {
		if (response.isSuccessful()) {
			// Cleared before parsing; the re-init path sets it back to true when it resubmits the
			// task.
			active = false;
			Log.NETWORK.i(TAG, this.getClass().getSimpleName() + ":Request successful");
			// `string()` reads the whole body into memory, and the body is closed right after.
			responseBody = response.body().string();
			response.body().close();
			Log.NETWORK.i(TAG, this.getClass().getSimpleName() + ":Response body: " + responseBody);

			//Parse Response into Json object
			//Then Parse that Json object into an M2M Error Status Object
			try {
				// A body that is not a JSON object, such as an array or HTML, throws here and is
				// reported as -101.
				responseJson = new JSONObject(responseBody);
				Log.NETWORK.i(TAG, this.getClass().getSimpleName() + ":Successfully parsed JSON");


				//Parse JSON
				boolean statusOk = _parseJson(responseJson);
				// On a failed status, `_parseJson` has already reported the error or started a
				// re-init, so only success is signalled here.
				if (statusOk) onSuccess();

			} catch (JSONException e) {
				Log.NETWORK.e(TAG, this.getClass().getSimpleName() + ":JsonParseError:" + e.getMessage());
				Log.NETWORK.e(TAG, this.getClass().getSimpleName() + ":NetworkError(" + this.getClass().getSimpleName() + ") Error Parsing Json\n" + e.getMessage());
				Log.NETWORK.e(TAG, this.getClass().getSimpleName() + ":" + responseBody);
				e.printStackTrace();
				//m2m error json is wrong
				onError(new M2MError(-101, "M2M Server has responded with improper JSON"));
			}
		} else {
			Log.NETWORK.i(TAG, this.getClass().getSimpleName() + ":Request failed with OkHttp Code :" + response.code());
			onError(new M2MError(-100, "Unknown Server Error status code " + response.code()));
		}

	}
  /**
   * handleActionsInJson : runs the action handlers found in the data block of a response.
   */

	public static void handleActionsInJson(JSONObject response) {

		// Stores the whole response for "queue_interstitial" entries and the replacement fields,
		// then runs handlers for the full actions array and waits for them. Unlike
		// `getActionsFromResponse`, it does not check for "sniff-and-tell".
		JSONObject data = response.optJSONObject("data");
		if (data != null && data.has("actions")) {
			JSONArray _json_array = data.optJSONArray("actions");
			try {
				if (_json_array != null){
					Log.NETWORK.v(TAG, "Check for complete action payload");
					for (int i = 0; i < _json_array.length(); i++) {
						// Any "queue_interstitial" entry stores the complete response string, so
						// several such entries store the same payload more than once.
						if (_json_array.optJSONObject(i) != null && "queue_interstitial"
								.equalsIgnoreCase(_json_array.optJSONObject(i).optString("type"))) {
							Log.NETWORK.v(TAG, "Seting complete action payload, " + response.toString());
							try {
								State.singleton().getDecisionData().setCompleteActionPayLoad(response.toString());
							} catch (JSONException e) {
								Log.w(TAG, "JSONException", e);
							}
						}
						// Runs once per element but writes the same value each time: `data.fields`
						// when it is an object, else null. The `continue` only ends that
						// iteration.
						try {
							DecisionData decisionData = State.singleton().getDecisionData();
							if (data.has("fields")) {
								JSONObject fieldsObject = data.optJSONObject("fields");
								if (fieldsObject != null) {
									decisionData.setActionHandlerReplacementFields(fieldsObject);
									continue;
								}
							}
							decisionData.setActionHandlerReplacementFields(null);
						} catch (JSONException e) {
							Log.w(TAG, "JSONException", e);
						}
					}
					// Handlers are built from the entire array, including entries the loop above
					// skipped as non-objects.
					List<ActionHandler> handlers = ActionHandler.Type.factory(_json_array);
					ActionHandlerContext context = new ActionHandlerContext();
					context.androidContext(State.singleton().getContext());

					try {
						ExecutorUtil.executeActionHandlersSynchronous(context, handlers);
					} catch (InterruptedException e) {
						Log.e(TAG, "InterruptedException waiting for ActionHandler's from /advertiser/decision to finish (1)", e);
					}
				}
			} catch (ActionHandlerFactoryException e) {
				Log.e(TAG, "Exception:", e);
			}
		}
	}

	/**
	 * A null array, meaning the reply had no usable actions, does nothing.
	 */
	private void handleJSONActionsArray(JSONArray actionsArray) {

		if (actionsArray != null) {
			try {
				List<ActionHandler> handlers = ActionHandler.Type.factory(actionsArray);
				ActionHandlerContext context = new ActionHandlerContext();
				context.androidContext(State.singleton().getContext());

				try {
					ExecutorUtil.executeActionHandlersSynchronous(context, handlers);
				} catch (InterruptedException e) {
					Log.e(TAG, "InterruptedException waiting for ActionHandler's from /advertiser/decision to finish (1)", e);
				}
			} catch (ActionHandlerFactoryException e) {
				Log.e(TAG, "Exception:", e);
			}
		}
	}

	/**
	 * Returns true only when the status block reports success; the caller then signals success. On
	 * failure this method reports the error itself, starts a re-init, or throws `M2MException`.
	 */
	private boolean _parseJson(JSONObject response) throws JSONException, M2MException {

		boolean statusOk = parseStatus(response);

		if (statusOk) {
			//Handle Actions in the network task if it's there.
			String messageFor = getMessageFor(this.getClass().getSimpleName());
			// Tasks not listed in `getMessageFor` get an empty string and log nothing.
			if (messageFor.length() > 1) Log.PUB_INFO.i("inmarket.M2M", messageFor);

			JSONArray _actions_array = getActionsFromResponse(response);
			Log.d("inmarket.M2M", "handle actions array: " + String.valueOf(_actions_array));

			handleJSONActionsArray(_actions_array);

			// Throws `JSONException` when an otherwise successful reply has no data object;
			// `handleResponse` reports it as -101.
			JSONObject _data_object = response.getJSONObject("data");

			// Runs after the action handlers have finished, since they execute synchronously.
			parseJson(_data_object); //parse out JSONObject

		} else {
			//The Request was marked by the server as errornous
			if (status != null) {
				String message = status.message;
				if (message == null) message = "Unknown Server Error";
				final M2MError m2MError = new M2MError(status.result, message);
				//Inspect for errors that require refetch of the UUID and InstanceID
				if (response.has("error")) {
					JSONObject errorJSON = response.getJSONObject("error");
					if(errorJSON != null){
						final int code = errorJSON.optInt("code", -100);
						// The class check keeps the init task from re-triggering itself on -2002,
						// including its subclasses.
						if (code == -2002 && !PublisherInitNetTask.class.isAssignableFrom(this.getClass())) {
							//Re-init from here.
							if(retryCount < MAX_RETRY_COUNT){ //Avoid infinite loops
								// Init runs asynchronously. On success the counter rises and this
								// task is resubmitted. On failure the listener gets the original
								// server error, not the init error.
								M2MServiceUtil.doInit(State.singleton().getContext(), new SuccessListener() {
									@Override
									public void onSuccess() {
										// Re-queue and execute
										retryCount++;
										active = true;
										ExecutorUtil.executeTask(OkNetworkTask.this);
									}
								}, new ErrorListener() {
									@Override
									public void onError(M2MError initError) {
										OkNetworkTask.this.onError(m2MError);
									}
								});
								// Returns without `onError`, so the listener hears nothing until
								// the re-init finishes.
								return statusOk;
							}
						} else if(code == -3002 ||  code == -3001){

							final String message1 = errorJSON.optString("message", "Invalid App UUID");
							// Propagates through `handleResponse` to the `M2MException` handler in
							// `run`.
							throw new M2MException(message1, code);
						}
					}
				}

				// Reached by other server errors, by -2002 once retries are used up, and by -2002
				// from the init task; the code reported is `status.result`.
				onError(m2MError);
			} else {
				onError(new M2MError(-99, "No Status Block in the Response"));
				Log.e(TAG, "Missing Staus Block");
			}

		}
		return statusOk;
	}

	/**
	 * Collects the actions array from the data block, recording the complete action payload
	 * and the replacement fields on the way.
	 */
	private JSONArray getActionsFromResponse(JSONObject response) {
		// Same payload and fields handling as `handleActionsInJson`, plus "sniff-and-tell"
		// detection, which sets the flag and clears the wild range number in `State`.
		JSONObject data = response.optJSONObject("data");
		JSONArray _json_array = null;
		if (data != null && data.has("actions")) {
			_json_array = data.optJSONArray("actions");
			if (_json_array != null) {
				Log.NETWORK.v(TAG, "Check for complete action payload");
				for (int i = 0; i < _json_array.length(); i++) {
					if (_json_array.optJSONObject(i) != null) {
						try {
							if ("queue_interstitial".equalsIgnoreCase(_json_array.optJSONObject(i).optString("type"))) {
								Log.NETWORK.v(TAG, "Seting complete action payload, " + response.toString());
								State.singleton().getDecisionData().setCompleteActionPayLoad(response.toString());
							}
							else if(_json_array.optJSONObject(i).optString("type").equalsIgnoreCase("sniff-and-tell")){
								setHasSATActionBlock(true);
								State.singleton().clearWildRangeNum();
							}
						} catch (JSONException e) {
							Log.w(TAG, "JSONException", e);
						}
					}
					try {
						DecisionData decisionData = State.singleton().getDecisionData();
						if (data.has("fields")) {
							JSONObject fieldsObject = data.optJSONObject("fields");
							if (fieldsObject != null) {
								decisionData.setActionHandlerReplacementFields(fieldsObject);
								continue;
							}
						}
						decisionData.setActionHandlerReplacementFields(null);
					} catch (JSONException e) {
						Log.w(TAG, "JSONException", e);
					}
				}
			}
		}
		return _json_array;
	}

	/**
	 * Success means `result` is at least 0. For example, 1 or 0 pass and -1 fails; a missing
	 * `result` reads as 0 and so passes, while a missing status block fails.
	 */
	private boolean parseStatus(JSONObject response) {
		boolean result = false; //Default value
		if (response.has("status")) {
			try {
				JSONObject stat = response.getJSONObject("status");
				// Assigned even when the result is negative, so `_parseJson` can build the error
				// from its code and message.
				status = new Status(stat);
				if (status.result >= 0) {
					result = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Posts to the main looper so listeners never run on the network thread; with no listener set,
	 * nothing happens.
	 */
	public void onSuccess() {
		if(successListener != null){
			new Handler(Looper.getMainLooper()).post(()->{
				successListener.onSuccess();
			});
		}
	}

	public void onError(M2MError error) {
		if(errorListener != null){
			new Handler(Looper.getMainLooper()).post(()->{
				errorListener.onError(error);
			});
		}
	}
	public ErrorListener getErrorListener() {
		return errorListener;
	}

	public void setErrorListener(ErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	public SuccessListener getSuccessListener() {
		return successListener;
	}

	public void setSuccessListener(SuccessListener successListener) {
		this.successListener = successListener;
	}

	/**
	 * True from construction until a response arrives or the transport fails; set true again when
	 * a re-init resubmits the task.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Used to Determine the Status Block From the Response
	 *
	 */
	public static class Status {
		public int result;
		public String message;

		public Status(JSONObject jo) {
			// `optInt` yields 0 when the key is absent, which `parseStatus` treats as success; the
			// message comes from "result_message" and is "" when absent.
			result = jo.optInt("result");
			message = jo.optString("result_message");
		}

		public static final int OK = 1;
		public static final int ERROR = -1;
	}

	public interface SuccessListener {
		void onSuccess();
	}

	public interface ErrorListener {
		void onError(M2MError error);
	}

	public boolean isHasSATActionBlock() {
		return hasSATActionBlock;
	}

	public void setHasSATActionBlock(boolean hasSATActionBlock) {
		this.hasSATActionBlock = hasSATActionBlock;
	}

	/**
	 * Matches the exact simple class name, so a subclass of a listed task gets "" and logs no
	 * message.
	 */
	private String getMessageFor(String className) {
		String message = "";
		if (className.equalsIgnoreCase(AdvertiserDecisionNetTask.class.getSimpleName())) message = "Successful Decision";
		else if (className.equalsIgnoreCase(CheckInNetTask.class.getSimpleName())) message = "Successful Checkin Request";
		else if (className.equalsIgnoreCase(GetLocationsNetTask.class.getSimpleName())) message = "Successful  Locations Request";
		else if (className.equalsIgnoreCase(GetCheckInLocationNetTask.class.getSimpleName())) message = "Successful Checkin Locations Request";
		else if (className.equalsIgnoreCase(IBeaconNotifyNetTask.class.getSimpleName())) message = "Successful Beacon Notify";
		else if (className.equalsIgnoreCase(IBeaconNotifyExitNetTask.class.getSimpleName())) message = "Successful Beacon Exit";
		else if (className.equalsIgnoreCase(LocationNotifyNetTask.class.getSimpleName())) message = "Successful Location Notify";
		return message;
	}

	public void setUseGZipEncoding(boolean useGZipEncoding) {
		this.useGZipEncoding = useGZipEncoding;
	}

	/**
	 * Must be set before `run`; a non-null value bypasses the resource URL and the shared client.
	 */
	public void setEndPointUrl(String endPointUrl) {
		this.endPointUrl = endPointUrl;
	}
}
