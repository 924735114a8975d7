/*
 * Shows the shared M2MWebView full screen in a transparent portrait activity and relays page
 * events to it. launch() starts the activity from the current foreground activity. onCreate moves
 * the shared view into its layout and prepares it, and onStart advances it by state, showing it
 * when preloaded or preloading when set up. The anonymous webViewClientListener turns client
 * callbacks into the next step (preload, prepareToShow, show, unload) and into andFin(). andFin()
 * unloads, runs deferred action handlers, reports dismissal, replaces the shared view and
 * finishes. The listener is attached through prepare() in onCreate and again in onStart, and
 * detached in onStop.
 */
package com.nortafen.m2m.internal.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.nortafen.m2m.R;
import com.nortafen.m2m.internal.AndroidBug5497WorkAround;
import com.nortafen.m2m.internal.beaconservice.BeaconService;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.Json;
import com.nortafen.m2m.internal.util.ExecutorUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Activity that displays the interstitial ad web view.
 */
@SuppressLint("NewApi")
public class M2MWebViewActivity extends Activity {
	/**
	 * Static so the delayed check from onDestroy can tell whether any instance of this activity is
	 * started; it is false only between onStart and onStop.
	 */
	static private boolean hidden = true;
	/**
	 * Set by rangeBeacons to this activity's _rangingListener before ranging starts.
	 */
	public static RangingListener rangingListener = null;

    // last resort defaults for slide-in / slide-out transitions
    public static int slideDownId = -1;
    /**
     * -1 means unset; onCreate fills both with the bundled slide animations only when slideUpId is
     * still -1, so ids set earlier are kept.
     */
    public static int slideUpId = -1;

	/**
	 * Evaluates to "M2MWebViewActivityrange".
	 */
	public static final String RANGE =  M2MWebViewActivity.class.getSimpleName() + "range";
    
	private static final String TAG = "inmarket." + M2MWebViewActivity.class.getSimpleName();
	
	private M2MWebView webView;
	
	public static interface RangingListener {
		public void onRanged(Location loc, List<IBeacon> beacons);
	}

	/**
	 * Serialises the ranged beacons and the location into one JSON object and passes it to page
	 * script as rangingResults(...). Range times are added as strings divided by 1000 to give
	 * seconds, and are left out when zero or negative.
	 */
	public RangingListener _rangingListener = new RangingListener() {
		public void onRanged(Location loc, List<IBeacon> beacons) {
			JSONObject json = new JSONObject();
			try {
				JSONArray array = new JSONArray();
				for (IBeacon b : beacons) {
					JSONObject beacon = new JSONObject();
					beacon.put("uuid", b.getProximityUuid());
					beacon.put("major", b.getMajor());
					beacon.put("minor", b.getMinor());
					beacon.put("mac", b.getMacAddress());
					beacon.put("signal", b.getRssi());
					beacon.put("tx", b.getTxPower());
					beacon.put("count", b.getCount());
					array.put(beacon);
				}
				json.put("beacons", array);
				
				json.put("location", Json.locationNew(loc));

				// Range times are sent in seconds
				if(State.singleton().getRangeStartTime()>0){
					json.put("range_start_time",String.valueOf(State.singleton().getRangeStartTime()/1000));
				}	
				if(State.singleton().getRangeEndTime()>0){
					json.put("range_end_time",String.valueOf(State.singleton().getRangeEndTime()/1000));
				}	
				Log.PUB_INFO.i("inmarket.M2M","RangingListener - Found "+beacons+ "in the naked ranging window");
				
				webView.javascriptWrapper("rangingResults(" + json.toString() + ")");
			} catch (JSONException e) {
				Log.w(TAG, "JSONException", e);
			}
			
		}
	};
 
	/**
	 * Posts to the main looper, so it can be called from any thread. The intent is explicit and
	 * limited to this app's package, and it is started from the current foreground activity, so no
	 * new-task flag is needed; without such an activity the ad is not shown.
	 */
	public static void launch(final Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent i = new Intent(context, M2MWebViewActivity.class);
            i.setPackage(context.getPackageName());
            i.setAction("com.nortafen.m2m.internal.M2MWebViewActivity.DISPLAY_INTERSTITIAL");

            M2MServiceUtil.addIntentSignature(context, i);

            if (State.singleton().getCurrentActivity()!=null) {
                Log.PUB_INFO.i("inmarket.M2M","launch() - Launch M2M Activity");
                State.singleton().getCurrentActivity().startActivity(i);
            }
            else{
                Log.PUB_INFO.i("inmarket.M2M","launch().handler - No activity to launch m2m activity with");
            }
        });
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		if (slideUpId == -1) {
			slideUpId = R.anim.slide_up;
			slideDownId = R.anim.slide_down;
		}
		
		Log.d(TAG, "onCreate() - M2MWebViewActivity:Setting up the webView");
		// Gets the shared view, creating it if none exists; it may already be partway through
		// loading from an earlier prepare.
		webView = M2MWebView.instance(this);
		Log.d(TAG, "onCreate() - m2mWebView.state = " + M2MWebView.getState());

		webView.setVisibility(View.VISIBLE);
		
		// A view can have only one parent, and the shared view may still sit in an earlier
		// activity's layout; adding it without this removal would throw IllegalStateException.
		if (webView.getParent() != null) {
			((ViewGroup)webView.getParent()).removeView(webView);
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.addView(webView);
		
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(layout);
		
		webView.requestLayout();
		// Loads the ad page for a fresh view or reuses a finished setup, and registers the
		// listener that drives the next steps.
		webView.prepare(webViewClientListener);

		webView.setBackgroundColor(Color.TRANSPARENT);

		M2MSvcConfig config = M2MSvcConfig.instance(this);
		// setWebContentsDebuggingEnabled exists from API 19 and applies to every WebView in the
		// app, not just this one.
		if(Build.VERSION.SDK_INT >= 19) {
			M2MWebView.setWebContentsDebuggingEnabled(config.isWebviewDebugging());
		}


	}

	@Override
	public void onDestroy() {
		// If the activity is destroyed while the ad is showing, it waits 120000 ms (two minutes)
		// and unloads only if no instance is started by then, so a restarted activity keeps the
		// page.
		if (M2MWebView.getState() == M2MWebView.State.SHOWING) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
            	try {
                    if (M2MWebViewActivity.hidden) {
                        M2MWebViewActivity.this.webView.unload();
                    }
		} catch (Throwable e) {
				Log.v(TAG, "onDestroy() - Exception" + e.getMessage(), e);
            	}
            }, 120000);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.v(TAG, "onBackPressed() - dismissing activity");
		// Runs the full teardown after the default back handling, so the page is unloaded and the
		// shared view replaced.
		andFin();
	}

	@Override
	public void onStart() {
		super.onStart();
		/*
		 * Make sure to clear out any world facing intents we invoke
		 */
		State.singleton().getDecisionData().setLastLocalPushHandler(new JSONObject());
		
		AndroidBug5497WorkAround.assistActivity(this);
		
		hidden = false;
		// Added back on every start because onStop removes it.
		this.webView.getWebViewClient().addListener(webViewClientListener);
		Log.v(TAG, "onStart() - M2M Webview State " + M2MWebView.getState().name());
		Log.PUB_INFO.i("inmarket.M2M","onStart() - Webview State "+ M2MWebView.getState().name());
		// PRELOADCOMPLETE means the page already preloaded in the background, so it is shown
		// straight away; SETUPCOMPLETE still needs the payload, and loadFinished and
		// preloadCompleted continue from there.
		if (M2MWebView.getState() == M2MWebView.State.PRELOADCOMPLETE) {
			Log.PUB_INFO.i("inmarket.M2M","Showing Engagement");
			State.singleton().getListenerManager().engagementShowing();
			this.webView.prepareToShow();
		}
		else if (M2MWebView.getState() == M2MWebView.State.SETUPCOMPLETE) {
			this.webView.preload();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Tells the delayed check in onDestroy that no instance is on screen.
		hidden = true;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		Log.v(TAG, "onStop() - M2M Activity, webview State " + M2MWebView.getState().name());
		// Stops page events from driving a stopped activity; onStart adds the listener back.
		this.webView.getWebViewClient().removeListener(webViewClientListener);
	}
	
	/**
	 * Tears down the engagement. It asks the page to unload and runs the deferred dismissal action
	 * handlers on a background executor, because that call blocks until they finish. It then
	 * reports the dismissal, replaces the shared view and finishes.
	 */
	public void andFin(){
		Log.v(TAG, "andFin() - M2M activity done, webview state " + M2MWebView.getState().name());
		webViewClientListener.beginUnload(webView); 
    	ExecutorUtil.executeTask(() -> {
            try {
                ExecutorUtil.executeDeferredActionHandlersSynchronous(M2MWebViewActivity.this);
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException waiting for \"dismissed\" ActionHandler objects to execute.",
                        e);
            }
        });
		Log.v(TAG, "andFin() - Removing Engagement");
		Log.PUB_INFO.i("inmarket.M2M","Removing Engagement");
		State.singleton().getListenerManager().engagementDismissed();
		// Destroys the current view and at once creates and prepares its replacement, so the next
		// launch can find a page already loading.
		M2MWebView.destroyInstance();
		this.finish();
	}
	
	/*
	 * Quotes a value as a JavaScript string literal for use in a javascript: URL,
	 * keeping '%' escaped so that URL decoding leaves the literal intact.
	 */
	private static String jsStringLiteral(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	/**
	 * Scales by the display's horizontal dpi over the 160 dpi baseline and rounds, so 10 dp at 320
	 * xdpi gives 20 px.
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}

	/**
	 * Turns client callbacks into the next step of the engagement; each callback acts on the view
	 * it is given.
	 */
	private M2MWebViewClientListener webViewClientListener = new M2MWebViewClientListener() {

		@Override
		public void onPageLoadFinished(M2MWebView webView) {
			Log.v(TAG,"Call onPageLoadFinished");
		}
		
		@Override
		public void loadFinished(M2MWebView webView) {
			Log.v(TAG, "client - Call preload from M2MWebViewActivity");
			Log.PUB_INFO.i("inmarket.M2M","WebView Will Preload");
			// The page has finished loading, so the payload is sent; preload() ignores the call if
			// it has already run.
			webView.preload();
		}

		@Override
		public void preloadCompleted(M2MWebView webView) {
			Log.v(TAG, "preloadCompleted() - Call preloadComplete from " + getClass().getSimpleName());
			// Like showPendingAd, this moves the page to prepareToShow and reports the engagement
			// as showing.
			webView.prepareToShow();
			Log.PUB_INFO.i("inmarket.M2M","Showing Engagement");
			State.singleton().getListenerManager().engagementShowing();

		}
		
		@Override
		public void show(M2MWebView webView) {
			webView.javascriptWrapper("show()");
		}
		@Override
		public void beginUnload(M2MWebView webView) {
			webView.unload();
		}
		@Override
		public void removeM2MWebViewActivity(M2MWebView webView) {
			andFin();
		}

		@Override
		public void fireIntent(M2MWebView webView, Intent intent) {
			Log.v(TAG, "fireIntent() - M2M Activity firing intent " + intent.toString());
			try {
				startActivity(intent);
				// dismiss_on_success closes the ad only after startActivity returned without
				// throwing; a failed start, such as one with no matching target, is logged and
				// leaves the ad open.
				if( intent.getBooleanExtra("dismiss_on_success",false)) {
					Log.v(TAG, "fireIntent() - Boolean extra, unload");
					andFin();
				}
			}
			catch (Exception e) {
				Log.e(TAG, "fireIntent() - Exception: " + e.getMessage(), e);
			}
		}

		@Override
		public void willSendRequestWithUrl(M2MWebView webView, String url) {
			Log.v(TAG, "willSendRequestWithUrl() - M2M Activity will send request");
			// The url is quoted as a script string so that quotes or percent signs in it cannot
			// break the generated call.
			webView.javascriptWrapper("willSendRequestWithURL(" + jsStringLiteral(url) + ")");
		}

		@Override
		public void showPendingAd(M2MWebView webView) {
			Log.v(TAG, "showPendingAd() - Show pending ad");
			webView.prepareToShow();
			Log.PUB_INFO.i("inmarket.M2M","Showing Engagement");
			State.singleton().getListenerManager().engagementShowing();
        }

        @Override
		public void rangeBeacons(M2MWebView webView) {
			// Points the static slot at this activity's rangingResults builder before naked
			// ranging starts.
			rangingListener = _rangingListener;
			BeaconService.doNakedRanging(M2MWebViewActivity.this);
		}

		@Override
		public void onError(M2MError err, M2MWebView webView) {
			// Errors are only logged; the activity stays open.
			Log.PUB_INFO.i("inmarket.M2M","onError() - Error:"+err.toJson().toString());
		}
	};



}
