package com.brarevio.v3.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import com.brarevio.internal.util.Assert;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;

/**
 * Inline Presentation Controller
 * <P/>
 * This class extends the base {@link PresentationController} class to manage ad presentation
 * inside a given container layout.
 */
public class InlinePresentationController extends PresentationController {

    /**
     * Presents the ad inside a caller-supplied FrameLayout, filling it completely.
     */
    private static class View implements PresentationController.View {

        private final FrameLayout _container;
        private SpotXAdView _adView;

        public View(@NonNull FrameLayout container) {
            Assert.test(container != null, "container must not be null");
            _container = container;
        }

        @NonNull
        @Override
        public Context getContext() {
            return _container.getContext();
        }

        @Override
        public void showAd(@NonNull SpotXAdView spotXAdView) {
            _adView = spotXAdView;

            //Update this to have a customized layout of what you need to add
            _adView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // Any earlier children, including a previous ad, are dropped so only this ad view is
            // shown.
            _container.removeAllViews();

            //Add the actual ad player view into your configured view.
            _container.addView(_adView);
        }

        @Override
        public void removeAd() {
            // Safe to call repeatedly: a second call finds no ad view and does nothing.
            if (_adView != null) {
                _container.removeView(_adView);
                _adView = null;
            }
        }
    }

    /**
     * The container must be non-null; the View constructor asserts this.
     */
    public InlinePresentationController(@NonNull final SpotXAdGroup adGroup, @NonNull final FrameLayout container) {
        this(adGroup, new InlinePresentationController.View(container));
    }

    protected InlinePresentationController(
            final SpotXAdGroup adGroup,
            final InlinePresentationController.View view) {
        super(adGroup, view);
    }


    /**
     * No per-ad work is needed inline; the view handles all placement.
     */
    @Override
    protected void willPresentAd(SpotXAd ad, SpotXAdView adView) {

    }

}
