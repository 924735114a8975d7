/*
 * Plays a group's ads one after another. Unless the host activity is already finishing,
 * construction registers this object as the group's observer and for application activity
 * callbacks. It also queues a view for each ad that has a supported media file. play() resumes the
 * ad on screen or starts the next one, and every completion, error or skip callback moves on to
 * the following queued ad. While one ad plays, the next one is preloaded. Once the queue runs dry,
 * the host's ad is removed and the group's complete trigger fires. Subclasses adjust each view
 * through willPresentAd just before it is shown.
 */
package com.brarevio.v3.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.brarevio.internal.controllers.html.VPAIDAdView;
import com.brarevio.internal.util.Assert;
import com.brarevio.internal.vast.Ad;
import com.brarevio.internal.vast.MediaFile;
import com.brarevio.internal.videoview.VideoAdView;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;

import java.util.ArrayDeque;
import java.util.Map;

public abstract class PresentationController implements SpotXAdGroup.Observer, Application.ActivityLifecycleCallbacks {

    /**
     * Host contract: getContext must return an Activity, because the controller casts it. showAd
     * puts a view on screen, and removeAd is called when no ads remain.
     */
    interface View {

        public void showAd(@NonNull SpotXAdView adView);

        public void removeAd();

        @NonNull
        public Context getContext();
    }

    private class AdUnit {
        public final SpotXAdView view;
        public final SpotXAd ad;

        public AdUnit(SpotXAd ad, SpotXAdView view) {
            this.ad = ad;
            this.view = view;
        }
    }

    abstract protected void willPresentAd(SpotXAd ad, SpotXAdView view);

    private final View _view;
    private final SpotXAdGroup _adGroup;
    private final SpotXAd.Friend friend = SpotXAd.friend(this);

    /**
     * Stays null when the activity was finishing at construction; the queue helpers below treat
     * null as empty.
     */
    private ArrayDeque<AdUnit> _adUnitQueue;
    private AdUnit _currentAdUnit;

    PresentationController(@NonNull SpotXAdGroup adGroup, @NonNull View adView) {
        Assert.test(adView != null, "view must not be null");
        Assert.test(adGroup != null, "adGroup must not be null");

        _view = adView;
        _adGroup = adGroup;

        // If the activity is finishing, nothing is registered and no queue is built, so a later
        // play() fires group start and then group complete at once.
        final Activity activity = (Activity) _view.getContext();

        if (!activity.isFinishing()) {
            adGroup.registerObserver(this);
            activity.getApplication().registerActivityLifecycleCallbacks(this);

            _adUnitQueue = createAdUnits(_adGroup);
        }
    }

    /**
     * Views are built for all ads up front, in the group's order. An ad without VAST data or
     * without a supported media file gets no view and is dropped, so the queue can be shorter than
     * the group.
     */
    private ArrayDeque<AdUnit> createAdUnits(SpotXAdGroup adGroup) {
        final ArrayDeque<AdUnit> adUnits = new ArrayDeque<>();

        for (SpotXAd ad : adGroup.ads) {
            final SpotXAdView adView = createAdViewForAd(ad);

            if (adView != null) {
                adUnits.add(new AdUnit(ad, adView));
            }
        }

        return adUnits;
    }

    private AdUnit getNextAdUnit(ArrayDeque<AdUnit> adUnits) {
        return adUnits != null && adUnits.size() > 0 ? adUnits.removeFirst() : null;
    }

    /**
     * Returns the head without removing it, so the ad after the current one can be preloaded.
     */
    private AdUnit peekNextAdUnit(ArrayDeque<AdUnit> adUnits) {
        return adUnits != null && adUnits.size() > 0 ? adUnits.peekFirst() : null;
    }

    /**
     * Only when no ad is current does it pull from the queue; the first call therefore starts the
     * group.
     */
    public void play() {
        if (_currentAdUnit != null && _currentAdUnit.view != null) {
            _currentAdUnit.view.play();
        } else {
            playNextAd();
        }
    }

    public void pause() {
        if (_currentAdUnit != null && _currentAdUnit.view != null) {
            _currentAdUnit.view.pause();
        }
    }

    public void skip() {
        if (_currentAdUnit != null && _currentAdUnit.view != null) {
            _currentAdUnit.view.skip();
        }
    }

    protected <T extends View> T getView(Class<T> clazz) {
        return (T) _view;
    }

    /**
     * Example with queued ads A, B and C: the first call fires group start, loads A, plays it and
     * preloads B. After A ends, B plays and C is preloaded. After C ends, the queue is empty, so
     * the ad is removed and group complete fires.
     */
    private void playNextAd() {
        final AdUnit nextAdUnit = getNextAdUnit(_adUnitQueue);

        // Only the first ad of a run was never preloaded, so it is loaded here.
        if (_currentAdUnit == null) {
            _adGroup.trigger.onGroupStart();

            if (nextAdUnit != null) {
                nextAdUnit.view.load();
            }
        }

        if (nextAdUnit != null) {
            _currentAdUnit = nextAdUnit;
            playAd(_currentAdUnit);

            final AdUnit pre = peekNextAdUnit(_adUnitQueue);

            if (pre != null) {
                pre.view.load();
            }

        } else {
            // With no current unit, pause and skip become no-ops.
            _currentAdUnit = null;
            _view.removeAd();

            _adGroup.trigger.onGroupComplete();
        }
    }

    /**
     * The subclass hook runs before the host attaches the view, and play is issued only after
     * showAd.
     */
    private void playAd(AdUnit adUnit) {
        willPresentAd(adUnit.ad, adUnit.view);
        _view.showAd(adUnit.view);
        adUnit.view.play();
    }

    /**
     * Returns a view for the first media file, in the map's iteration order, that is MP4 video or
     * JavaScript VPAID. It returns null for a finishing activity, missing VAST data or no such
     * file.
     */
    private SpotXAdView createAdViewForAd(SpotXAd ad) {

        final Activity activity = (Activity) _view.getContext();

        if (!activity.isFinishing()) {
            final Ad vast = friend.getVastAd(ad);

            if (vast == null)
                return null;

            for (Map.Entry<String, MediaFile> kv : vast.getCreative().mediaFiles.entrySet()) {
                final MediaFile file = kv.getValue();

                if (file.type.equals("video/mp4")) {
                    return new VideoAdView(activity, ad, _adGroup);
                } else if (file.apiFramework.equals("VPAID") &&
                        file.type.equals("application/javascript")) {
                    return new VPAIDAdView(activity, ad, _adGroup);
                }
            }
        }

        return null;
    }

    @Override
    public void onStart(SpotXAd ad) {

    }

    @Override
    public void onTimeUpdate(SpotXAd ad, int time) {

    }

    /**
     * Completion, error and skip advance alike; the ad argument is not compared with the current
     * unit.
     */
    @Override
    public void onComplete(SpotXAd ad) {
        playNextAd();
    }

    @Override
    public void onError(SpotXAd ad, Error error) {
        playNextAd();
    }

    @Override
    public void onSkip(SpotXAd ad) {
        playNextAd();
    }

    @Override
    public void onClick(SpotXAd ad) {
    }

    @Override
    public void onGroupStart() {

    }

    @Override
    public void onGroupComplete() {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Reacts to the destruction of any SpotXActivity or of the host's own activity. If an ad
        // is playing, the queue is emptied before skipping, so any advance that follows finds
        // nothing left and ends the group.
        if (activity instanceof SpotXActivity || activity == _view.getContext()) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);

            if (_currentAdUnit != null) {
                _adUnitQueue.clear();
                skip();
            }
        }
    }
}
