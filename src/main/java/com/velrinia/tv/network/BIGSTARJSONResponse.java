/*
 * Adapts loopj's JsonHttpResponseHandler to two simpler hooks for subclasses. A JSONObject success
 * is passed to onJSONSuccess. Each failure variant is turned into a single onFailure(String)
 * message that carries the status code and the body. String and JSONArray successes are only
 * logged.
 */
package com.velrinia.tv.network;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class BIGSTARJSONResponse extends JsonHttpResponseHandler {
	private final String TAG = "VELRINIA Json Response";
	
	/**
	 * Default does nothing; subclasses override it to receive the parsed object.
	 */
	public void onJSONSuccess(JSONObject response) {
	  
	}
	
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      Log.w(TAG,"onSuccess(int statusCode, Header[] headers, JSONObject response) {, but callback was received");
      onJSONSuccess(response);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) 
    {
        Log.w(TAG,"onSuccess(int, Header[], String) was not overriden, but callback was received");
    }
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) 
    {
    	Log.v(TAG,"onSuccess(int statusCode, Header[] headers, JSONArray response)");
    	
    }

    /**
     * Receives text such as "Code: 404 with response string: ..." built by the overloads below.
     */
    public void onFailure(String error){
        Log.v(TAG,"onFailure(String error)");
    }
  
   @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) { 
        Log.w(TAG,"onFailure(int, Header[], Throwable, JSONArray) was not overriden, but callback was received", e);
        onFailure("Code: " + Integer.toString(statusCode) + " with JSONArray: " + errorResponse.toString());
    } 


	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
		Log.w(TAG,"onFailure(int, Header[], String, Throwable) was not overriden, but callback was received", e); 
		onFailure("Code: " + Integer.toString(statusCode) + " with response string: " + responseString);
	}


	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
		Log.v(TAG,"onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response), but callback was received", e);
    	// A null error body appears as the text null, for example "Code: 500 with JSONObject:
    	// null".
    	onFailure("Code: " + Integer.toString(statusCode) + " with JSONObject: " + (errorResponse == null ? null : errorResponse.toString()));		
	}


	@Override
	public void onFinish() {
		Log.v(TAG,"onFinish(), but callback was received");
	}
	
}
