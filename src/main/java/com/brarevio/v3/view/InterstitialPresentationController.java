package com.brarevio.v3.view;

import android.support.annotation.NonNull;

import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;

/**
 * Interstitial Presentation Controller
 * <P/>
 * Plays an ad group full screen in its own activity ({@link SpotXActivity}), which it closes
 * once the group is complete.
 */
public class InterstitialPresentationController extends PresentationController {

    /**
     * Adds finish so group completion can close the hosting activity.
     */
    interface View extends PresentationController.View {
        void finish();
    }

    /**
     * Package-private: only this package builds it.
     */
    InterstitialPresentationController(@NonNull final SpotXAdGroup adGroup, @NonNull final View view) {
        super(adGroup, view);
    }

    @Override
    public void onGroupComplete() {
        // The base handling of group completion runs before the hosting activity is closed.
        super.onGroupComplete();
        // The view given at construction must implement this interface's finish.
        getView(View.class).finish();
    }

    @Override
    protected void willPresentAd(final SpotXAd ad, final SpotXAdView adView) {
    }
}
