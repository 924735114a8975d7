/*
 * Wraps one interstitial ad request around a BrameNoAd and shows a non-cancellable progress dialog
 * while the ad loads. start() turns the config pairs into a parameter map and registers four event
 * listeners before calling initAd. On AdLoaded the ad is started on the UI thread, and on
 * AdStarted the dialog is dismissed. On AdStopped or AdError the result listener is told and the
 * listeners are removed. The mIsBusy flag and the mBrameNoAd reference are shared between start(),
 * stop() and the listener callbacks.
 */
package com.brameno.ad.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Pair;

import com.brameno.ad.sdk.util.NoAdReason;

import java.util.HashMap;

/**
 * Wraps a BrameNoAd for one interstitial at a time, showing a blocking progress dialog until the
 * ad starts. The context must be an Activity, since listeners and stop() cast it to post work to
 * the UI thread.
 */
public final class BrameNoAdInterstitial {

    /**
     * Package-visible, and set to null by stop() once that work runs on the UI thread.
     */
    BrameNoAd mBrameNoAd = null;
    private ProgressDialog mProgress = null;
    /**
     * True from just before the dialog is shown until something dismisses it, and while true
     * start() refuses a new request.
     */
    private Boolean mIsBusy = false;
    private Context mContext = null;

    //starts a interstitial ad request
    @SafeVarargs
    public final Boolean start(final Context context, final RhythmAdResult resultListner, Pair<String, String>... configSettings) {
        // Rejects a null context or an empty settings list by returning false, before any field is
        // touched.
        if (context == null || configSettings.length == 0) {
            return false;
        }

        if (mIsBusy == true) {
            //already start is called and is busy
            return false;
        }

        // Must be set before stop() is called, because stop() casts mContext to Activity to reach
        // the UI thread.
        mContext = context;

        //stop if any existing ad
        stop();

        // runOnUiThread runs the work at once when already on the UI thread, so a previous ad is
        // stopped and cleared before this one replaces it.
        mBrameNoAd = new BrameNoAd(context);

        if (mBrameNoAd == null) {
            return false;
        }

        mIsBusy = true;

        mProgress = new ProgressDialog(context);
        mProgress.setMessage("Loading...");
        mProgress.setCancelable(false);
        // With cancel disabled, only the AdStarted listener, the AD_ALREADY_EXISTS error path or
        // stop() can take the dialog down.
        mProgress.show();

        final HashMap<String, String> params = new HashMap<>();

        // A repeated key keeps the last value, so the pairs ("a","1") then ("a","2") leave "a"
        // mapped to "2".
        for (Pair<String, String> configSetting : configSettings) {
            params.put(configSetting.first, configSetting.second);
        }

        // Moves straight from loaded to playing, and the null check covers a stop() that cleared
        // the reference first.
        RhythmEventListener adLoadedListener = new RhythmEventListener() {
            @Override
            public void onEvent(RhythmEvent event, HashMap<String, String> data) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mBrameNoAd != null) {
                            mBrameNoAd.startAd();
                        }
                    }
                });
            }
        };

        // Clears the busy flag only once, so a second AdStarted event will not dismiss the dialog
        // again.
        RhythmEventListener adStartedListener = new RhythmEventListener() {
            @Override
            public void onEvent(RhythmEvent event, HashMap<String, String> data) {
                if (mIsBusy == true) {
                    mIsBusy = false;
                    mProgress.dismiss();
                }
            }
        };


        RhythmEventListener adStoppedListener = new RhythmEventListener() {

            @Override
            public void onEvent(RhythmEvent event, HashMap<String, String> data) {
                final String eventString = event.toString();
                // stop() clears mBrameNoAd at once when called on the UI thread
                BrameNoAd brameNoAd = mBrameNoAd;

                // stop() dismisses the dialog and stops the ad, and the result listener is told
                // afterwards.
                stop();

                if (resultListner != null) {
                    resultListner.onEvent(eventString, "");
                }
                // Listeners are removed through the captured local reference, because stop() may
                // already have set the field to null.
                brameNoAd.removeRhythmEventListeners();
            }

        };

        RhythmEventListener adErrorListener = new RhythmEventListener() {
            @Override
            public void onEvent(RhythmEvent event, HashMap<String, String> data) {
                final String eventString = event.toString();
                String errorCode = "";
                BrameNoAd brameNoAd = mBrameNoAd;

                // errorCode stays the empty string when the event carries no "errorCode" entry.
                if (!data.isEmpty() && data.containsKey("errorCode")) {
                    errorCode = data.get("errorCode");
                }

                // For AD_ALREADY_EXISTS the current ad keeps running and only the dialog is
                // dismissed; any other error code stops the ad.
                if (!errorCode.equals(NoAdReason.AD_ALREADY_EXISTS.toString())) {
                    stop();
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (mIsBusy == true) {
                                mIsBusy = false;
                                mProgress.dismiss();
                            }
                        }
                    });
                }

                if (resultListner != null) {
                    resultListner.onEvent(eventString, errorCode);
                }

                brameNoAd.removeRhythmEventListeners();
            }

        };

        mBrameNoAd.addRhythmEventListener(RhythmEvent.AdLoaded, adLoadedListener);
        mBrameNoAd.addRhythmEventListener(RhythmEvent.AdStarted, adStartedListener);
        mBrameNoAd.addRhythmEventListener(RhythmEvent.AdStopped, adStoppedListener);

        mBrameNoAd.addRhythmEventListener(RhythmEvent.AdError, adErrorListener);

        // initAd is called after all four listeners are registered, so events raised during init
        // reach them.
        mBrameNoAd.initAd(params);

        return true;
    }

    /**
     * Posts to the UI thread and requires that start() has already stored an Activity in mContext;
     * it leaves listener removal to the stop and error listeners.
     */
    public void stop() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                if (mIsBusy == true) {
                    mIsBusy = false;
                    mProgress.dismiss();
                }

                if (mBrameNoAd == null) {
                    //don't remove listeners here
                    return;
                }

                mBrameNoAd.stopAd();

                mBrameNoAd = null;
            }
        });
    }
}
