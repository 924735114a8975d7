/*
 * Turns raw response bytes into a result for onJSONSuccess. With no response class, the bytes
 * become a JSONObject. With a class set, a new instance of that class, which must be a JSONModel,
 * is created and fills itself from the text. A non-200 status, a parse error or running out of
 * memory is sent to the byte-level onFailure. That method builds an error message and passes it to
 * onFailure(String).
 */
package com.velrinia.tv.network;

import android.util.Log;

import com.velrinia.tv.model.JSONModel;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class VELRINIAResponse extends AsyncHttpResponseHandler {
	
	/**
	 * Null means callers receive a JSONObject; otherwise the class needs a no-argument
	 * constructor.
	 */
	private Class responseClass=null;
	
	public VELRINIAResponse(Class responseClass) {
		this.responseClass=responseClass;
	}

	public VELRINIAResponse() {
		responseClass=null;
	}
	
	@Override
	public void onStart() {
		Log.v("VELRINIA","Networks Request Started :" + (responseClass!=null ? responseClass.toString():""));
	}
	@Override
	public void onCancel() {
		Log.v("VELRINIA","Networks Request Canceled :" + (responseClass!=null ? responseClass.toString():""));
	}	
	
	public void onJSONSuccess(Object response) {	  
	}
	
	@Override
    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		
    	Object response;

		String jsonString;
		try {			
			// A success callback with any other status, for example 204, is reported as a failure
			// with code 500 and no throwable.
			if (statusCode!=200){
				onFailure(500,headers,binaryData,null);
				return;
			}

			jsonString = new String(binaryData);

            Log.v("VELRINIA","On Success: " + jsonString);
			
			if (this.responseClass == null) {
				onJSONSuccess(new JSONObject(jsonString));
			} else {
				response = responseClass.newInstance();
				((JSONModel) response).encode(jsonString);
				onJSONSuccess(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFailure(550, headers, binaryData, null);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			onFailure(550, headers, binaryData, null);
		}
        
        
		
    }
	public void onFailure(String message){
        Log.v("VELRINIA","Network Failure message:" +message);
	}


	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
			Throwable error) {
        Log.v("VELRINIA","#######Network Failure status:" + statusCode);		
		String responseData="";
		// The throwable's message is appended directly after the code, for example "Error, 500"
		// followed by the message text.
		String message="Error, "+statusCode;
    	if (error!=null) {
			error.printStackTrace();
			message+=error.getMessage();
		}
		if (binaryData!=null) {
			// The body preview is capped at 200 bytes.
			int len = binaryData.length>200?200:binaryData.length;
			if (len>0) {
				responseData = new String( Arrays.copyOfRange(binaryData, 0, len-1));
			}
		}
		Map<String, String> extraData = new HashMap<String, String>();		
    	extraData.put("Error", message);
    	extraData.put("Url", getRequestURI().toString()); 
    	extraData.put("body",responseData);

		Header[] requestHeaders=getRequestHeaders();
		if (requestHeaders!=null) {			
			for (int i=0;i<requestHeaders.length;i++){
				extraData.put("Req. Header: " + requestHeaders[i].getName(),requestHeaders[i].getValue());  
			}   
		}
		if (headers!=null){
	    	for (int i=0;i<headers.length;i++){
	    		extraData.put("Header: " + headers[i].getName(),headers[i].getValue());  
	    	}    		
		}

		onFailure(message);    					

	}

	@Override
	public void onFinish() {
		Log.v("VELRINIA","Network call finished");
	}
	
}
