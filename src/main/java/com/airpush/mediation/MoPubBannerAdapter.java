/*
 * Bridges MoPub's custom-event banner mechanism to AirPush inline banners. loadBanner checks the
 * apiKey and appId server extras, then either initialises AirPush or swaps its credentials. It
 * then asks an InlineBannerAdCreator, sized from the local extras, for a creative. When a creative
 * arrives, an empty AirPushView is handed to MoPub as loaded at once, and the creative is rendered
 * into it on the main thread, with render errors and clicks forwarded to the MoPub listener. Load
 * errors map to INTERNAL_ERROR and missing credentials map to ADAPTER_CONFIGURATION_ERROR.
 */
package com.airpush.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.airpush.AirPush;
import com.airpush.injector.internal.InlineBannerAdCreator;
import com.airpush.injector.internal.common.AirPushView;
import com.airpush.injector.internal.common.Logger;
import com.airpush.injector.internal.parser.Delay;
import com.airpush.injector.internal.parser.ICreative;
import com.airpush.injector.internal.skeleton.AdLoader;
import com.airpush.injector.internal.skeleton.IAirPushViewEventsListener;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * A simple MoPub adapter for showing AirPush inline banners
 * 
 */
public class MoPubBannerAdapter extends CustomEventBanner {

    
    @Override
    protected void loadBanner(final Context ctx, final CustomEventBannerListener customEventBannerListener, final Map<String, Object> localExtras, Map<String, String> serverExtras) { 
        
        final String apiKey = serverExtras.get("apiKey");
        final String appId = serverExtras.get("appId");
        
        // Null and empty values are both rejected: the request ends here with a configuration
        // error and AirPush is not touched.
        if (apiKey == null || apiKey.isEmpty() || appId == null || appId.isEmpty()) {
            Logger.logPublicMessage("Wrong AirPush request params: " + serverExtras.toString());
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        } else {
            if (!AirPush.isInited()) {
                AirPush.init(ctx, apiKey, appId);
            } else {
                // On an already-initialised SDK, the credentials go to changeCredentials. It is
                // looked up by reflection with access checks suppressed, so it is reachable even
                // if not public. Any failure is only logged, and loading carries on.
                try {
                    Method method = AirPush.class.getDeclaredMethod("changeCredentials", String.class, String.class);
                    method.setAccessible(true);
                    method.invoke(null, apiKey, appId);
                } catch (Exception e) {
                    Logger.logCriticalError(e);
                }
            }
        }

        
        // Sizes come from MoPub's local extras; a missing key leaves 0, which is passed to the
        // creator unchanged.
        int height = 0;
        
        if (localExtras.containsKey("com_mopub_ad_height")) {
            height = (Integer) localExtras.get("com_mopub_ad_height");
        }

        int width = 0;
        
        if (localExtras.containsKey("com_mopub_ad_width")) {
            width = (Integer) localExtras.get("com_mopub_ad_width");
        }

        final InlineBannerAdCreator adCreator = new InlineBannerAdCreator(ctx, height, width);
        adCreator.loadCreative(new AdLoader.IAdLoaderListener() {
            
            @Override
            public void onError(Exception exception) {
                customEventBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
            }
            
            // A delay produces no MoPub callback, so this request reports neither loaded nor
            // failed.
            @Override
            public void onDelay(Delay delay) {
            }
            
            @Override
            public void onCreative(final ICreative creative) {
                final AirPushView container = new AirPushView(ctx);
                // The container is reported before anything is drawn in it, so a later render
                // error from showInContainer arrives as onBannerFailed after the load was already
                // signalled.
                customEventBannerListener.onBannerLoaded(container);
                // Rendering is posted to the main looper so view work runs on the UI thread,
                // whichever thread delivers onCreative.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    
                    @Override
                    public void run() {
                        adCreator.showInContainer(container, creative, new IAirPushViewEventsListener() {
                            
                            @Override
                            public void onError(Exception e) {
                                customEventBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                            }
                            
                            @Override
                            public boolean onFullyLoaded() {
                                return true;
                            }
                            
                            @Override
                            public void onClose() {
                            }
                            
                            // A click is reported to MoPub as leaving the application.
                            @Override
                            public void onClick() {
                                customEventBannerListener.onLeaveApplication();
                            }
                        });
                    }
                });
            }
        });
    }
    
    /**
     * The adapter keeps no fields, so there is no state here to clear.
     */
    @Override
    protected void onInvalidate() {
    }
    
}
