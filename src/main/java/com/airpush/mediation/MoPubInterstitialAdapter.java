/*
 * Bridges MoPub's custom-event interstitial mechanism to AirPush interstitials in two phases.
 * loadInterstitial checks the apiKey and appId server extras, initialises AirPush or swaps its
 * credentials, and loads a creative through InterstitialAdCreator, keeping it in fields with the
 * context and listener. showInterstitial then launches AirPushActivity with that creative and a
 * Messenger. The Messenger's main-thread handler turns integer codes from the activity into MoPub
 * listener calls. showInterstitial therefore depends on a prior load that reached onCreative.
 */
package com.airpush.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.airpush.AirPush;
import com.airpush.injector.internal.InterstitialAdCreator;
import com.airpush.injector.internal.activity.AirPushActivity;
import com.airpush.injector.internal.ads.types.mraid.MraidCreative;
import com.airpush.injector.internal.ads.types.mraid.fullscreen.InterstitialActivityController;
import com.airpush.injector.internal.common.Logger;
import com.airpush.injector.internal.parser.Delay;
import com.airpush.injector.internal.parser.ICreative;
import com.airpush.injector.internal.skeleton.AdLoader;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.lang.reflect.Method;
import java.util.Map;

public class MoPubInterstitialAdapter extends CustomEventInterstitial {
    
    /**
     * Context, listener and creative are saved by loadInterstitial for showInterstitial to use;
     * creative stays null until onCreative runs.
     */
    private CustomEventInterstitialListener moPubInterstitialListener;
    private Context ctx;
    private MraidCreative creative;
    
    @Override
    public void loadInterstitial(Context ctx, final CustomEventInterstitialListener moPubInterstitialListener,
            Map<String, Object> localExtras, Map<String, String> serverExtras) {
        this.ctx = ctx;
        this.moPubInterstitialListener = moPubInterstitialListener;

        final String apiKey = serverExtras.get("apiKey");
        final String appId = serverExtras.get("appId");
        
        // Null and empty credentials both end the load with a configuration error before AirPush
        // is touched.
        if (apiKey == null || apiKey.isEmpty() || appId == null || appId.isEmpty()) {
            Logger.logPublicMessage("Wrong AirPush request params: " + serverExtras.toString());
            this.moPubInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        } else {
            if (!AirPush.isInited()) {
                AirPush.init(ctx, apiKey, appId);
            } else {
                // Credentials are swapped by reflection with access checks suppressed; a failure
                // is only logged, and the load proceeds.
                try {
                    Method method = AirPush.class.getDeclaredMethod("changeCredentials", String.class, String.class);
                    method.setAccessible(true);
                    method.invoke(null, apiKey, appId);
                } catch (Exception e) {
                    Logger.logCriticalError(e);
                }
            }
        }


        
        final InterstitialAdCreator adCreator = new InterstitialAdCreator(ctx);
        adCreator.loadCreative(new AdLoader.IAdLoaderListener() {


            @Override
            public void onError(Exception exception) {
                MoPubInterstitialAdapter.this.moPubInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            }

            // A delay is dropped without a MoPub callback, so this load neither succeeds nor
            // fails.
            @Override
            public void onDelay(Delay delay) {
                
            }
            

            @Override
            public void onCreative(ICreative creative) {
                // The field is typed MraidCreative because InterstitialActivityController is built
                // from one; any other ICreative type throws ClassCastException here.
                MoPubInterstitialAdapter.this.creative = (MraidCreative) creative;
                MoPubInterstitialAdapter.this.moPubInterstitialListener.onInterstitialLoaded();
            }
        });
        
    }
    
    @Override
    public void showInterstitial() {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // arg1 carries the event code sent by the activity; values outside 0–3 are
                // ignored.
                switch (msg.arg1) {
                case 0: // click
                    moPubInterstitialListener.onLeaveApplication();
                    break;
                case 1: // close
                    moPubInterstitialListener.onInterstitialDismissed();
                    break;
                case 2: // error
                    moPubInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
                    break;
                case 3: // shown
                    moPubInterstitialListener.onInterstitialShown();
                    break;
                }
            }
        };
        // The Messenger wraps the handler so the activity can send event codes back. Because the
        // handler is bound to the main looper, listener calls run on the UI thread.
        com.airpush.injector.internal.activity.AirPushActivity.start(ctx, new InterstitialActivityController(creative), new Messenger(handler));
    }
    
    @Override
    protected void onInvalidate() {
    }
    
}
