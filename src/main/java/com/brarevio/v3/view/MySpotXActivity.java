/*
 * Full-screen activity that presents one queued ad group. onCreate takes the next group from the
 * static ads deque and finishes if it is empty. Otherwise it acts as the controller's view: showAd
 * sets the ad view as content and overlays a bottom-left box with an "Ad: n of 3" label and a
 * countdown. The label is updated from a local broadcast registered in onStart and unregistered in
 * onPause, and the countdown from setAdsDuration. Back completes the group, resumes the main
 * player stored by MyInterstitialPresentationController.show and resets the player activity's ad
 * counter.
 */
package com.brarevio.v3.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrinia.tv.VELRINIAPlayerActivitySpotX;
import com.brarevio.v3.SpotXAdGroup;

import java.util.ArrayDeque;
import java.util.Deque;

public class MySpotXActivity extends Activity implements MyInterstitialPresentationController.View,
															PresentationController.View {

	public final static String TAG = MySpotXActivity.class.getSimpleName();
	/**
	 * Filled by MyInterstitialPresentationController.show and drained one group per activity
	 * launch; ArrayDeque grows beyond the given initial capacity as needed.
	 */
	public static final Deque<SpotXAdGroup> ads = new ArrayDeque<>(91);

	/**
	 * Static, so these views are shared by all instances and replaced on each showAd call.
	 */
	private static TextView tvMesseging;
	private static TextView tvDuration;
	private static RelativeLayout childLayout;

	private static RelativeLayout sublayout;
	private static RelativeLayout.LayoutParams lp;

	private MyInterstitialPresentationController _controller;
	private SpotXAdView _currentAdView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Full Screen Programatically
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before any content is set, which happens later in
		// showAd.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		SpotXAdGroup adGroup = null;

		// poll returns null rather than throwing when the deque is empty.
		adGroup = ads.poll();

		if (adGroup == null) {
			finish();
		} else {
			// Passing this as the view makes the controller call showAd, removeAd and finish on
			// this activity.
			_controller = new MyInterstitialPresentationController(adGroup, this);
		}

	}

	// Start playing the ads
	@Override
	protected void onResume() {
		super.onResume();
		// play is called on every resume, not only the first.
		_controller.play();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Skip the ads and resume the main video
		_controller.onGroupComplete();
		MyInterstitialPresentationController.mVideoPlayerWithAdPlayback_local.play();
		VELRINIAPlayerActivitySpotX.currentAds = 0;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The configuration change will actually force the video or overlay
		// to be re-laid out so the view needs to be invalidated.
		if (_currentAdView != null) {
			_currentAdView.invalidate();
		}
	}

	@Override
	public void showAd(@NonNull SpotXAdView adView) {

		_currentAdView = adView;
		// The ad view becomes the root content, and the overlay is later added into it with
		// addView.
		setContentView(_currentAdView);

		// Child Layout
		childLayout = new RelativeLayout(this);
		lp = new RelativeLayout.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		childLayout.setLayoutParams(lp);
		// Fully transparent, so the ad shows through everywhere except the info box.
		childLayout.setBackgroundColor(Color.parseColor("#00000000"));


		//Box for the ad number and remaining time:
		sublayout = new RelativeLayout(this);
		lp = new RelativeLayout.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT
		);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Margins are raw pixels, so their on-screen size varies with screen density.
		lp.setMargins(75,0,0,50);
		sublayout.setLayoutParams(lp);
		sublayout.setBackgroundColor(Color.parseColor("#8C000000"));


		//Messageging (ad:(1, 2, 3) of 3 ):
		tvMesseging = new TextView(this);
		tvMesseging.setPadding(55, 20, 55, 60);
		tvMesseging.setGravity(Gravity.CENTER_HORIZONTAL);
		tvMesseging.setTextSize(16);
		tvMesseging.setTypeface(Typeface.DEFAULT_BOLD);
		sublayout.addView(tvMesseging);

		//Duration (count)
		tvDuration = new TextView(this);
		tvMesseging.setGravity(Gravity.CENTER);
		tvDuration.setPadding(70,65,70,20);
		tvDuration.setTextSize(16);
		tvDuration.setTypeface(Typeface.DEFAULT_BOLD);
		sublayout.addView(tvDuration);

		childLayout.addView(sublayout);
		_currentAdView.addView(childLayout);
	}

	//Receive remaining time of the current ad
	public void setAdsDuration(long skipOffset, long currentTime, double adsDuration) {
		// sublayout stays null until the first showAd, so updates that arrive earlier are dropped.
		if (sublayout != null) {
            // Count down the remaining seconds
			if(skipOffset > 0)
            	skipOffset = (long) (adsDuration - skipOffset);
			// The cast truncates toward zero, e.g. adsDuration 30.0 and currentTime 22 give 8,
			// which is shown as "    08    ".
			long leftAdSeconds = (long) (adsDuration - currentTime);

			// Values below 10 get a leading zero so one- and two-digit counts keep a similar
			// width.
			if(leftAdSeconds < 10)
				tvDuration.setText("    0"+leftAdSeconds+"    ");
            else
            	tvDuration.setText("     "+leftAdSeconds+"     ");

			Log.d("Receiveddata : ", String.valueOf(skipOffset));
		}
	}

	@Override
	public void removeAd() {
		// Only the reference is dropped; the ad view stays as content until the activity is
		// replaced or finished.
		_currentAdView = null;
	}

	private int fullscreenVisibilityFlags() {
		// On API 19 and later the flags request immersive full screen with hidden navigation;
		// older versions only hide navigation.
		return Build.VERSION.SDK_INT >= 19 ?
				View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE :
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	@NonNull
	public Context getContext() {
		return this;
	}


	//BroadCast for the current ad number
	@Override
	protected void onStart() {
		super.onStart();
		// The action string must match the one the sender broadcasts with, or no updates arrive.
		IntentFilter filter=new IntentFilter("Brodcast_Reciver");
		LocalBroadcastManager.getInstance(this).registerReceiver(listener, filter);
	}

	private BroadcastReceiver listener=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing extra gives 0.
			String currentAds= Integer.toString(intent.getIntExtra("currentAds", 0));
			// The total is fixed at 3 whatever the group holds.
			tvMesseging.setText(" Ad: "+currentAds+" of 3");
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(listener);
	}



}
