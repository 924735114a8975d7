/*
 * Fires the configured tracking beacons for a named ad event, throttled per tracker name by
 * next-fire times kept in shared preferences. Each tracker is sent in one of three ways: a
 * blocking POST on a worker thread, a queued iframe URL handed to a shared hidden WebView, or a
 * request through RhythmAdServerAPI. Iframe URLs sit in a lock-guarded list until the delegate
 * page finishes loading, and then the WebView client drains them into script calls one at a time.
 * The WebView and its ready flag are static, so every instance shares them.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brameno.ad.sdk.config.Tracking;
import com.brameno.ad.sdk.parser.RhythmConfigHelper;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.remote.RhythmAdServerInterface;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.Util;

import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public final class RhythmEventTracking {
	
	/**
	 * Holds the macro values of the latest startTracking call; the POST body and
	 * executeTrackingUrl use it for macro replacement.
	 */
	private HashMap<String, String> trackingMacroHashmap;
	
	Context context = null;
	private HashMap<String, ArrayList<Tracking>> trackingHashMap = null;
	private RhythmAdServerInterface rhythmAdServerInterface = null;
	
	ArrayList<String> iFrameUrls = new ArrayList<String>();
	RhythmAdParameters rhythmAdParameters = null;
	ReentrantLock iframeDelegateLock = new ReentrantLock();
	ReentrantLock iFrameUrlsLock = new ReentrantLock();
	/**
	 * Static, so once any delegate page has finished loading the flag stays true for all
	 * instances.
	 */
	static boolean iframeDelegateWebViewAvailable;
	static WebView trackingWebView;
	
	/**
	 * A null parameter object leaves trackingHashMap null, and startTracking then returns without
	 * firing anything.
	 */
	public RhythmEventTracking(Context context,RhythmAdServerInterface rhythmAdServerInterface, RhythmAdParameters adParameters) {
		this.context = context;
		this.rhythmAdParameters = adParameters;
		if(adParameters!=null){
		this.trackingHashMap = adParameters.getTrackingHashMap();
		}
		this.rhythmAdServerInterface = rhythmAdServerInterface;
	}

	/**
	 * Only onPageFinished does work; it drains the iframe queue once the delegate base URL has
	 * loaded.
	 */
	final class AppWebViewClient extends WebViewClient {
		 
	    
	    @Override
	    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
	    }
	 
	            @Override
	            public void onPageFinished(final WebView view, String url) {
	                try{
				super.onPageFinished(view, url);
				// The page is loaded with the delegate URL as its base URL, so the finished URL
				// equals it exactly when the delegate page is the one that loaded.
				if (url.equals(RhythmAdParameters.getValidString(rhythmAdParameters.iframeTrackingDelegateUrl))) {
					
					iframeDelegateWebViewAvailable = true;
					
					// drain the queued iframe tracking urls through the delegate webview
					if (iframeDelegateLock.tryLock()) {  

						if (iframeDelegateWebViewAvailable) {

							String loadUrlStr = "";

							while (true) {
							
								try {
									
									String firstIframeUrl = null;
									
									// The list lock is held only while the head is removed, so
									// startTracking can keep queueing while script calls run.
									iFrameUrlsLock.lock();
									
									if (iFrameUrls.size() > 0) {

										firstIframeUrl = iFrameUrls.remove(0);
									}
									
									iFrameUrlsLock.unlock();
	
									if (firstIframeUrl != null) {
	
											// The URL is quoted as a string literal so that quotes
											// or backslashes in it cannot break the generated
											// script.
											loadUrlStr = "net.rnmd.startEventTracker(" + toJsStringLiteral(firstIframeUrl) + ")";
											
											
											trackingWebView.loadUrl(String.format("javascript:%s", loadUrlStr));
									}
	
	
									if (firstIframeUrl == null) {
										break;
									}
								}
								
								catch (Exception e) {
									
									new StringBuilder(" @@@@@@@@@ Exception trying to call: ").append(loadUrlStr).append(" : ").append(e.getMessage());
									
									if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
										rhythmAdParameters.mBrameNoAd.reportException(e);
									}
									
									break;
								}
							}

						}
						
						iframeDelegateLock.unlock();
					}

				}
			}catch(Exception e){
				new StringBuilder("RhythmEventTracking onPageFinished ex: ").append(e);
				if ( rhythmAdParameters!=null && rhythmAdParameters.mBrameNoAd != null ) {
						rhythmAdParameters.mBrameNoAd.reportException(e);
				}
			}
	                
	            }
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView  webview, String url) {
	            return false;  // return false: no special treatment of the URL
	        }
	}
	
	/**
	 * Looks up the trackers for this event and fires each one whose interval allows it;
	 * afterwards, if iframe URLs are queued, it schedules the delegate page load on the UI thread.
	 */
	public final void startTracking(String event, HashMap<String, String> trackingMalcroHashMap){
		this.trackingMacroHashmap = trackingMalcroHashMap;
		if(trackingHashMap==null) {
			return;
		}
		// One timestamp is taken for all trackers of this call, so they are judged against the
		// same instant.
		long cTimeInMilli = Calendar.getInstance().getTimeInMillis();
		ArrayList<Tracking> trackingArrayList = trackingHashMap.get(event);
		if(trackingArrayList!=null){
		for(Iterator<Tracking> iterator = trackingArrayList.iterator();iterator.hasNext();){
			Tracking tracking = iterator.next();
			String timeInterval = tracking.timeInterval;
			String impressionName = tracking.name;
			if(fireTracking(impressionName,cTimeInMilli,timeInterval)){
				String trackingtype =  tracking.type;
				final String trackingURL =  tracking.url;
				
				// A true post flag means the body is POSTed, and the tracker's type is then
				// ignored.
				final boolean postTracking = Util.parseBooleanValue(tracking.post);
				
				if(postTracking) {
					
					final String postData = tracking.post_data;
					
					// need to do macro swapping for the post data.
					
					final  String macroReplacedPostData = new RhythmConfigHelper(rhythmAdParameters).getMacroReplacedInTrackingUrl(postData, true, trackingMacroHashmap);
					
					// The POST runs on its own thread, but the join below makes the caller wait
					// until the request ends.
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							HttpURLConnection urlConnection = null;

							try {
							
								URL url = new URL(trackingURL);
								
								byte[] postDataBytes = macroReplacedPostData.getBytes();
								
								int postDataLength = postDataBytes.length;
								
								urlConnection = (HttpURLConnection) url.openConnection();

								urlConnection.setDoOutput(true);
								// Redirects are not followed, and getResponseCode is called only
								// so the request is actually sent.
								urlConnection.setInstanceFollowRedirects(false);
								urlConnection.setRequestMethod("POST");
								urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
								urlConnection.setRequestProperty("Content-Length", Integer.toString( postDataLength ));
								urlConnection.setUseCaches(false);
								
							    try {
							    	DataOutputStream wr = 
							    	        new DataOutputStream(urlConnection.getOutputStream());

							    	wr.write(postDataBytes);
							    	wr.flush();
							      
							    } catch (Exception e) {
							    	
							    }

								
								// trigger request
								urlConnection.getResponseCode();
							} catch (Exception e) {
								new StringBuilder("Error sending POST tracking to R1: ").append(e);
							} finally {
								if(urlConnection!=null) {
									urlConnection.disconnect();
								}
							}
						}
					});
					
					try {
						
						t.start();
						t.join();

					} catch (Exception e) {
						new StringBuilder("Error sending POST tracking to R1: ").append(e);
					}
					
				}
				else {
				
					// An iframe tracker queues its URL and then recursively tracks an event named
					// after the tracker, passing the encoded URL as "event=<name>&url=<encoded>"
					// in the vpaidEventParameters macro.
					if(trackingtype.equalsIgnoreCase("iframe")){
						
						iFrameUrlsLock.lock();
						iFrameUrls.add(trackingURL);
						iFrameUrlsLock.unlock();
						
						HashMap<String, String> vpaidEventMap = new HashMap<String, String>();
		
						String encodedTrackingURL = trackingURL;
						try {
							encodedTrackingURL = URLEncoder.encode(trackingURL, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							//do nothing
						}
						vpaidEventMap.put("vpaidEventParameters", "event=" + impressionName + "&url=" + encodedTrackingURL);
		
							startTracking(impressionName, vpaidEventMap);
							// The recursive call overwrote the macro map, so the caller's map is
							// restored before the remaining trackers use it.
							this.trackingMacroHashmap = trackingMalcroHashMap;
					}else {
		
						RhythmAdServerAPI rhythmAdServerAPI = new RhythmAdServerAPI(context,rhythmAdParameters);
						rhythmAdServerAPI.executeTrackingUrl(event,trackingURL,tracking.headers,rhythmAdServerInterface, this.trackingMacroHashmap);
					}
				}
			}
		}
			// The size is read under the lock because the UI thread may be draining the list
			// concurrently.
			iFrameUrlsLock.lock();
			int numIframeUrls = iFrameUrls.size();
			iFrameUrlsLock.unlock();
			
			// kick the iframeDelegate webview so it can run all the js tracking.
			if (numIframeUrls>0) {
				
				// kick the tracking webview on the specified url.
				Activity a = ((Activity)context);
				
				// The context must be an Activity, or this cast throws; the WebView is created and
				// used only on the UI thread.
				a.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// A single static WebView, built from the application context, is reused
						// across calls and instances.
						if (trackingWebView==null) {
						
							 trackingWebView = new WebView(context.getApplicationContext());
							 trackingWebView.getSettings().setJavaScriptEnabled(true);
						}
					
						trackingWebView.setWebViewClient(new AppWebViewClient());
						// Reloading the delegate page each time fires onPageFinished again, which
						// drains whatever is queued by then.
						trackingWebView.loadDataWithBaseURL(RhythmAdParameters.getValidString(rhythmAdParameters.iframeTrackingDelegateUrl), "no data", "text/html", "utf-8", null);
						
					}
				});
				
			}
		}
	}
	
	
	private static String toJsStringLiteral(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}
	
	/*
	 * Returns false if we should NOT fire the tracker, true if we should.
	 */
	private boolean fireTracking(String impressionName, long currentInMilliSeconds, String timeInterval) {
		boolean result = false;
		String trackingTimeIntervalString = Util.readFromSharedPref(context, "trackingTimeInterval");
		
		JSONObject mJson =  new JSONObject();
		// The value stored for this tracker is "never", "always", or the next allowed fire time in
		// milliseconds; interval "30" at time 1000000 stores "1030000.0".
		String serverResponseTimeInterval = "never";
		if(!timeInterval.equalsIgnoreCase("never") && !timeInterval.equalsIgnoreCase("always")) 
			serverResponseTimeInterval = String.valueOf(currentInMilliSeconds + Double.parseDouble(timeInterval) * 1000.0); 
		else if(timeInterval.equalsIgnoreCase("always"))
			serverResponseTimeInterval = "always";
		
		try {
			// With no stored map, or no entry for this tracker, it fires; a stored string that
			// cannot be parsed into a map gives null, and then the tracker neither fires nor is
			// recorded.
			if(!Util.isNull(trackingTimeIntervalString)) {
				mJson = Util.getJsonObjectFromString(trackingTimeIntervalString);
				if(mJson!=null) {
					if(mJson.has(impressionName)) {
						//get the previous maxValue
						String trackingTimeIntervalValue = mJson.getString(impressionName);

						// A stored "never" blocks the tracker for good, since it is only rewritten
						// after a fire.
						if(trackingTimeIntervalValue.equalsIgnoreCase("always")){
							result = true;
						}else if(!trackingTimeIntervalValue.equalsIgnoreCase("never"))
						{
							Double prevTrackingTimeInterval = Double.parseDouble(trackingTimeIntervalValue);
							// A stored time of 0 always fires; otherwise, with "1030000.0" stored,
							// the tracker waits until the current time reaches 1030000.
							if((currentInMilliSeconds >= prevTrackingTimeInterval) || (prevTrackingTimeInterval == 0)) {
								result = true;
							}
						}
					}else {
						result = true;
					}
				}
			}else {
				result = true;
			}
			
			
			// Only a fire rewrites the entry, so a new interval from the server takes effect once
			// the old one has allowed a fire.
			if(result){
				//fire tracking as it may be updated after changing interval
				mJson.put(impressionName, serverResponseTimeInterval);
				Util.writeToSharedPref(context, "trackingTimeInterval", mJson.toString());
			}
		} catch (JSONException e) {
			new StringBuilder("fireTracking JSONException: ").append(e);
			if ( rhythmAdParameters!=null && rhythmAdParameters.mBrameNoAd != null ) {
					rhythmAdParameters.mBrameNoAd.reportException(e);
			}
			
		}
		
		return result;
	}
	
		

}
