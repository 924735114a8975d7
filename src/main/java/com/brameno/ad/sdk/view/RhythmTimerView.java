package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.RhythmConstants;
import com.brameno.ad.sdk.util.Util;

/**
 * This class is to enable the Timer functionality.
 * LinearLayout with the webview which will show the timer in the given width and height.
 * */
public final class RhythmTimerView extends RelativeLayout{

	/**
	 * Used only to reach rhythmVideoAd for exception reporting; either may be null, so every use
	 * checks both.
	 */
	RhythmVideoAdInternal rhythmVideoAdInternal;

	/**
	 * The page's JavaScript calls back through this name, so it must match what the timer page
	 * expects.
	 */
	private final String TIMER_BRIDGE_NAME = "rnmdBridgeCalls";
	/**
	 * WebView to load the timer page and run its javascript
	 * */
	WebView webView = null;
	LinearLayout webviewLinearLayout;
	private LinearLayout parentLinearLayout;

	int width = 0,height=0;
	boolean timerCreated = false;
	private boolean isPaused = false;
	String timerUrl = "";
	int totalDuration = 0;

	public RhythmTimerView(Context mContext, RhythmVideoAdInternal rhythmVideoAdInternal,int width, int height) {
		super(mContext);

		this.height = height;
		this.width = width;

		this.rhythmVideoAdInternal = rhythmVideoAdInternal;
		parentLinearLayout = new LinearLayout(mContext);
		webviewLinearLayout = new LinearLayout(mContext);

		LayoutParams layoutParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams webLayoutParams = new LinearLayout.LayoutParams(width,height);

		parentLinearLayout.setLayoutParams(layoutParams);
		webviewLinearLayout.setLayoutParams(webLayoutParams);

		webView = new WebView(mContext);
		webView.setLayoutParams(webLayoutParams);
		webviewLinearLayout.addView(webView);

		parentLinearLayout.addView(webviewLinearLayout);

		this.setLayoutParams(layoutParams);
		this.addView(parentLinearLayout);

		webView.addJavascriptInterface(new WebTimerInterface(mContext), TIMER_BRIDGE_NAME);
		webView.setWebViewClient(new AppWebViewClient());
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollContainer(false);
		webView.getSettings().setNeedInitialFocus(false);
		webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		Util.enableChromeDebugging();
		webView.setBackgroundColor(0x000000);
		this.setBackgroundColor(Color.TRANSPARENT);
		webView.setTag(RhythmConstants.UI_TAG_TIMER_WEBVIEW);
	}

	/**
	 * WebViewClient for the timer page.
	 */
	private final class AppWebViewClient extends WebViewClient {
		// To check for page finished if, then need to inject.
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only the timer page gets the createTimer call; other finished loads are ignored. The
			// duration is in milliseconds and is cut to whole seconds, so 15500 becomes 15.
			if(timerUrl.equals(url)){
				injectJavascriptWrapper("net.rnmd.createTimer("+String.valueOf(totalDuration/1000)+", true)");
			}
		}
		// Let the WebView handle every URL load itself.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}
	}

	/**
	 * Injecting javascript wrapper methods.
	 * 
	 * */
	final void injectJavascriptWrapper(final String js) {
		// Nothing runs unless the context is an Activity, so from any other context the script is
		// silently dropped.
		performOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					webView.loadUrl(String.format("javascript:%s", js));
				} catch (Exception e) {
					if(rhythmVideoAdInternal != null && rhythmVideoAdInternal.rhythmVideoAd != null)
						rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
				}
			}
		});
	}

	/**
	 * method to perform on ui thread. if the view is not running on activity window, it will not work.
	 * */
	final void performOnUiThread(final Runnable runnable) {
		// runOnUiThread runs the task at once when already on the UI thread, otherwise it is
		// posted.
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(runnable);
		}
	}

	/**
	 * WebTimerInterface  is to interact with js.to start executing the callbacks.
	 * */
	public class WebTimerInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebTimerInterface(Context c) {
			mContext = c;
		}

		// must not obfuscate as this method is exposed to JS
		@JavascriptInterface
		public void onBridgeCalls(String data){
			try{
				ClickHandler.ClickEventType mClickEventType = new ClickHandler().getEventType(data);
				if(mClickEventType != null){
					switch (mClickEventType) {
					case createTimer:
						
						Boolean result = Boolean.parseBoolean(ClickHandler.getQueryParameters(data, "return"));
						// Any value other than "true", ignoring case, leaves timerCreated
						// unchanged, because parseBoolean treats it as false.
						if(result){
							timerCreated = true;
						}

						break;
					default:

						break;
					}
				}
			}catch(Exception e){
				
				if(rhythmVideoAdInternal != null && rhythmVideoAdInternal.rhythmVideoAd != null)
					rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
			}
		}
	}
	

	/**
	 * Loads the countdown page (countDownTimerUrl) for an ad of the given length in ms; the page
	 * is told to create its timer once it has loaded.
	 */
	final void injectTimer(String countDownTimerUrl, int totalVideoDuration) {
		performOnUiThread(new TimerUrlLoader(this, countDownTimerUrl, totalVideoDuration));
	}

	/**
	 * Method to set the Timer duration to remaining time to the Web view.
	 * */
	public final void injectRemainingTime(String duration){
		// Calls made before the page reports createTimer are dropped, not queued.
		if(timerCreated) {
			// The duration is placed into the script as it is, so it must be a valid JavaScript
			// expression such as a number.
			injectJavascriptWrapper("net.rnmd.updateRemainingTime("+duration+")");;
		}
	}

	/**
	 * Method will stop updating the remaining time of the video.
	 * */
	public final void pauseTimer(){
		// isPaused keeps a second pause from being sent twice; resume always sends and clears the
		// flag.
		if(timerCreated && !isPaused){
			isPaused = true;
			injectJavascriptWrapper("net.rnmd.pauseTimer()");
		}

	}
	/**
	 * Method will start updating the remaining time of the video.
	 * */
	public final void resumeTimer(){
		if(timerCreated){
			isPaused = false;
			injectJavascriptWrapper("net.rnmd.resumeTimer()");
		}
	}
}
