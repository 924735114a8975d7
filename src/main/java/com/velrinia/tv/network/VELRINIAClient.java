/*
 * Sends every app request through one static facade over loopj's shared AsyncHttpClient and a
 * SyncHttpClient that is created on first use. init stores the preferences, sets retries and
 * timeout, and loads both base URLs from resources. Each request then passes through
 * setDefaultParams, which adds device fields read from those preferences, and getAbsoluteUrl,
 * which picks the secure or the plain base. init must run before any request, because
 * setDefaultParams reads the stored preferences. The sync variants relax StrictMode on the calling
 * thread so the blocking call can run there.
 */
package com.velrinia.tv.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.velrinia.tv.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.IOException;

public class VELRINIAClient {
	private static final String TAG = "Network client";
	/**
	 * One client shared by every asynchronous request, so cancelAllRequests reaches all of them.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Placeholder bases that init replaces with the urlAPI and urlAPISecure resources.
	 */
	private static String BASE_URL = "http://www.videoportal.example/mobile/";
	private static String BASE_SECURE_URL = "https://www.videoportal.example/mobile/";
	/**
	 * True by default, so relative URLs use the HTTPS base unless disableSSL is called.
	 */
	private static boolean secure = true;
	private static SharedPreferences settings;
	private static String language = "en";
	/**
	 * Created lazily by the first synchronous call, then reused.
	 */
	private static SyncHttpClient syncClient;
	
	public static void init(SharedPreferences settings, Context context){
		VELRINIAClient.settings = settings;        
		// Up to 2 retries, with a 15000 ms timeout.
		client.setMaxRetriesAndTimeout(2, 15000);
		BASE_URL = context.getString(R.string.urlAPI);
		BASE_SECURE_URL = context.getString(R.string.urlAPISecure);						
		Log.v(TAG, "Network initialized.  Max Connections: " + client.getMaxConnections() +  " Timeout: " + client.getTimeout());
	}
	
	public static void setLanguage(String language){
		VELRINIAClient.language = language;		
	}

	public static void enableSSL() {
		secure=true;
	}		
	
	public static void disableSSL() {
		secure=false;
	}	
	
	/**
	 * Adds the fields to the caller's object and returns that same object; a null argument yields
	 * a new one. Missing device preferences fall back to fixed defaults.
	 */
	public static RequestParams setDefaultParams(RequestParams _params) {
		RequestParams params=_params;		
		
		if (params==null) params = new RequestParams();
		params.put("os", "androidtv");
		params.put("device", settings.getString("device_id","#FFFFFF"));
		params.put("product", settings.getString("product", ""));
		params.put("cpu", settings.getString("cpu", ""));
		params.put("lan", language);

		return params;		
	}	
	
	public static SharedPreferences getSettings() {
		return settings;
	}
	
	public static void get(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
		RequestParams _params=setDefaultParams(params);
		client.get(getAbsoluteUrl(url), _params, responseHandler);
	}	

	public static void getSync(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
		RequestParams _params=setDefaultParams(params);
		if (syncClient==null) syncClient = new SyncHttpClient();
		// Allows network work on the calling thread. The policy stays in force on that thread
		// after the request returns.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		syncClient.get(getAbsoluteUrl(url), _params, responseHandler);		
	}	

	public static void get(String url, RequestParams params, VELRINIAResponse responseHandler) {
		RequestParams _params=setDefaultParams(params);
		client.get(getAbsoluteUrl(url), _params, responseHandler);		
	}	
	
	public static void getSync(String url, RequestParams params, VELRINIAResponse responseHandler) {
		RequestParams _params=setDefaultParams(params);
		if (syncClient==null) syncClient = new SyncHttpClient();
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		syncClient.get(getAbsoluteUrl(url), _params, responseHandler);		
	}	

	public static void post(String url, RequestParams params, BIGSTARJSONResponse responseHandler) {		
		RequestParams _params=setDefaultParams(params);
		client.post(getAbsoluteUrl(url), _params, responseHandler);		
	}
	
	public static void post(String url, RequestParams params, VELRINIAResponse responseHandler) {		
		RequestParams _params=setDefaultParams(params);
		client.post(getAbsoluteUrl(url), _params, responseHandler);		
	}	

	/**
	 * Chooses the async client, or, when sync is true, a blocking call on the current thread.
	 */
	public static void post(String url, RequestParams params, VELRINIAResponse responseHandler, boolean sync) {		
		RequestParams _params=setDefaultParams(params);				
		if (!sync) {
			client.post(getAbsoluteUrl(url), _params, responseHandler);				
		} else {
			if (syncClient==null) syncClient = new SyncHttpClient();
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 
			syncClient.post(getAbsoluteUrl(url), _params, responseHandler);		
		}				
	}	
	
	public static void post(String url, RequestParams params, BIGSTARJSONResponse responseHandler, boolean sync) {		
		RequestParams _params=setDefaultParams(params);		
		if (!sync) {
			client.post(getAbsoluteUrl(url), _params, responseHandler);				
		} else {
			if (syncClient==null) syncClient = new SyncHttpClient();
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 
			syncClient.post(getAbsoluteUrl(url), _params, responseHandler);		
		}				
	}		
	
	private static String getAbsoluteUrl(String relativeUrl) {
		if (relativeUrl.contains("http")) {
			return relativeUrl;
		} else {
			Log.v(TAG, "Connecting to: " + BASE_URL+relativeUrl);

			if (secure) {return BASE_SECURE_URL + relativeUrl;}
			else {return BASE_URL + relativeUrl;}
		}
	}
	
	public static void enableHttpCaching(Context context) {
		// Installs a 10 MiB response cache in an "http" folder under the app cache, on API 14 and
		// up only; a failure is only logged.
		if (Build.VERSION.SDK_INT >= 14) { // ICS 4.0 and up
			try {
				long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
				File httpCacheDir = new File(context.getApplicationContext().getCacheDir(), "http");
				HttpResponseCache.install(httpCacheDir, httpCacheSize);
			} catch (IOException e) {
				Log.i("VELRINIA", "OVER ICS: HTTP response cache failed:" + e);
			}
		}
	}	
	
	public static void cancelAllRequests(){
		// Cancels the shared async client's requests and interrupts those already running;
		// synchronous calls are not affected.
		client.cancelAllRequests(true);
	}
	
}
