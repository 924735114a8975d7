package com.brarevio.v3.view;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.velrinia.tv.videoplayer.VideoPlayerWithAdPlayback;
import com.brarevio.internal.util.Assert;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;

/**
 * Interstitial Presentation Controller
 * <P/>
 * This class extends the base {@link PresentationController} class to manage ad presentation
 * as an interstitial solution (i.e., between main video), shown in its own activity.
 */
public class MyInterstitialPresentationController extends PresentationController {
    /**
     * Static handoff to MySpotXActivity, which resumes this player on back; it holds only the
     * latest player.
     */
    public static VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback_local;

    /**
     * Adds finish so group completion can close the hosting activity.
     */
    interface View extends PresentationController.View {
        void finish();
        void removeAd();
    }

    /**
     * Present an SpotX interstitial, e.g. between videos.
     *
     * @param context Context Required context
     * @param adGroup SpotXAdGroup Required SpotXAdGroup to present
     * @param mVideoPlayerWithAdPlayback player to resume when the ads are skipped
     */
    public static void show(@NonNull Context context, @NonNull SpotXAdGroup adGroup, VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback) {
        Assert.test(context != null, "context must not be null");
        Assert.test(adGroup != null, "adGroup must not be null");

        // The group is queued statically because an intent cannot carry it; the activity polls it
        // in onCreate.
        MySpotXActivity.ads.add(adGroup);
        mVideoPlayerWithAdPlayback_local = mVideoPlayerWithAdPlayback;
        // Starting an activity from a non-activity context may need FLAG_ACTIVITY_NEW_TASK, which
        // is not set.
        Intent intent = new Intent(context, MySpotXActivity.class);
        context.startActivity(intent);
    }

    MyInterstitialPresentationController(@NonNull final SpotXAdGroup adGroup, @NonNull final View view) {
        super(adGroup, view);
    }

    @Override
    public void onGroupComplete() {
        super.onGroupComplete();
        // Closes the hosting activity once every ad in the group is done.
        getView(View.class).finish();
    }

    @Override
    protected void willPresentAd(final SpotXAd ad, final SpotXAdView adView) {
        // Can customize with per-ad customization that doesn't have to do with the view.
    }
}
