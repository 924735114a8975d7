/*
 * A full-screen activity that hosts one ad group. On create it takes the group waiting in the
 * static deque and hands itself, as the view, to an interstitial controller; if no group is
 * waiting, it finishes. Playback starts or resumes on every resume. showAd swaps the content view,
 * while removeAd only forgets the current view.
 */
package com.brarevio.v3.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brarevio.v3.SpotXAdGroup;

import java.util.ArrayDeque;
import java.util.Deque;

public class SpotXActivity extends Activity implements InterstitialPresentationController.View {

    public static final String TAG = "SpotXActivity";
    /**
     * A caller must add a group here before launching the activity. poll takes the head, so each
     * launch consumes one group.
     */
    public static final Deque<SpotXAdGroup> ads = new ArrayDeque<>(1);

    private InterstitialPresentationController _controller;
    private SpotXAdView _currentAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final SpotXAdGroup adGroup = ads.poll();
        if (null == adGroup) {
            // With no group there is nothing to show, so the activity finishes before any
            // controller exists.
            finish();

            return;
        }

        _controller = new InterstitialPresentationController(adGroup, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so coming back resumes the ad on screen instead of restarting the
        // group.
        _controller.play();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Left empty, so the back button cannot dismiss the ad.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        if (_currentAdView != null) _currentAdView.invalidate();
    }

    /**
     * System UI visibility flags for fullscreen: immersive on API 19 and above,
     * otherwise only the navigation bar is hidden.
     */
    private int fullscreenVisibilityFlags() {
        if (Build.VERSION.SDK_INT >= 19) {
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
        }

        return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    @Override
    @NonNull
    public Context getContext() {
        // The controller casts this context to Activity, which holds because it is the activity
        // itself.
        return this;
    }

    @Override
    public void showAd(@NonNull SpotXAdView adView) {
        _currentAdView = adView;
        // Replacing the content detaches the previous ad view, which then unregisters and disposes
        // itself.
        setContentView(_currentAdView);
    }

    @Override
    public void removeAd() {
        _currentAdView = null;
    }

    @Override
    public void finish() {
        super.finish();
    }
}
