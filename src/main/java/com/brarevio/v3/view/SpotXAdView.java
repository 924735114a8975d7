/*
 * The base frame for one ad's player; subclasses supply load, play, pause, skip and dispose. It
 * wraps their content in a full-size container with a close button that skips the ad. While
 * attached, it plays on scroll when at least half its area is on screen and pauses otherwise, and
 * it follows activity resumes and pauses. Releasing a touch reports a click and opens the
 * creative's click-through URL. Detaching removes its listeners and disposes the player.
 */
package com.brarevio.v3.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brarevio.internal.vast.Creative;
import com.brarevio.v3.SpotX;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;

public abstract class SpotXAdView extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener,
        Application.ActivityLifecycleCallbacks {

    protected SpotXAd ad;   // Purpose: This is the SpotXAd model that we will be watching
    protected SpotXAdGroup adGroup;
    public int skippableTime = 0;
    public boolean muted = false;

    public static final String TAG = "SpotXAdView";
    /**
     * The share of the view's own area that must be on screen for isVisible to be true.
     */
    private static final double MINIMUM_VIEWABLE_PERCENTAGE = 0.5d;

    private final SpotXAd.Friend friend = SpotXAd.friend(this);

    public abstract void load();
    public abstract void play();
    public abstract void pause();
    public abstract void skip();
    public abstract void dispose();

    private View _closeButton;
    private Activity _activity;

    /**
     * The standard constructors are private, so every subclass must go through the constructor
     * that takes an ad and a group.
     */
    private SpotXAdView(Context context) {
        super(context);
    }

    private SpotXAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private SpotXAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    private SpotXAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SpotXAdView(Context context, SpotXAd ad, SpotXAdGroup group) {
        super(context);

        this.ad = ad;
        this.adGroup = group;

        setOnTouchListener(_onTouchListener);
    }

    /**
     * Centres the content in a match-parent RelativeLayout and overlays an 80 by 80 pixel close
     * button at the top right. The button starts invisible until showCloseButton reveals it.
     */
    protected void setContentView(View view) {
        RelativeLayout container = new RelativeLayout(view.getContext());
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        container.setLayoutParams(containerParams);

        RelativeLayout.LayoutParams adContentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        adContentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(adContentParams);
        container.addView(view);

        Button closeButton = new Button(view.getContext());
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setText("\u274E");
        closeButton.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                80,
                80
        );
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        closeButton.setLayoutParams(closeButtonParams);
        container.addView(closeButton);
        closeButton.setOnClickListener(_onClickCloseButton);
        _closeButton = closeButton;

        // Clearing the old children keeps repeated calls from stacking containers, and
        // _closeButton always refers to the newest button.
        removeAllViews();
        addView(container);

    }

    protected View.OnClickListener _onClickCloseButton = new OnClickListener() {
        @Override
        public void onClick(View v) {
            skip();
        }
    };

    /**
     * Posts to the main looper, so it can be called from any thread. It relies on setContentView
     * having created the button. Passing false uses GONE rather than INVISIBLE.
     */
    protected void showCloseButton(final boolean value) {
        final Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                _closeButton.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(this);
        // Assumes the context is an Activity; the field is kept so lifecycle callbacks can be
        // matched against it.
        _activity = ((Activity) getContext());

        _activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The null check guards a detach without a prior attach. Clearing the field keeps later
        // resume callbacks from restarting playback.
        if (null != _activity) {
            _activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            _activity = null;
        }

        getViewTreeObserver().removeOnScrollChangedListener(this);

        // Runs after the scroll and lifecycle listeners added on attach have been removed.
        dispose();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Layout can only pause; playback restarts only on a scroll or an activity resume.
        if (!isVisible()) {
            pause();
        }
    }

    @Override
    public void onScrollChanged() {
        if (isVisible())
            play();
        else
            pause();
    }

    /**
     * Intersects the window-visible rectangle with the on-screen bounds. Example: a 400 by 300
     * view needs 60000 visible pixels, so 250 by 300 (75000) counts as visible and 150 by 300
     * (45000) does not. Hidden views and views with no visible rectangle are never visible.
     */
    public boolean isVisible() {
        if (getVisibility() != VISIBLE)
            return false;

        final Rect intersection = new Rect();
        final Rect parentArea = new Rect();

        if (getGlobalVisibleRect(parentArea)) {
            int[] location = new int[] {0, 0};
            getLocationOnScreen(location);
            final Rect childArea = new Rect(
                    location[0],
                    location[1],
                    location[0] + getWidth(),
                    location[1] + getHeight()
            );

            // Calculate the minimum viewable area (50%)
            final double minViewableArea = getWidth() * getHeight() * MINIMUM_VIEWABLE_PERCENTAGE;

            // Rectangles that do not overlap fall through to false.
            if (intersection.setIntersect(parentArea, childArea)) {
                return intersection.width() * intersection.height() >= minViewableArea;
            }
        }

        return false;
    }

    private final View.OnTouchListener _onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only a touch release counts. Returning true for every event makes the frame consume
            // the whole gesture.
            if (MotionEvent.ACTION_UP == event.getAction()) {
                adGroup.trigger.onClick(ad);

                final Creative creative = friend.getVastAd(ad).getCreative();

                if (creative != null) {
                    final String clickThrough = creative.clickThrough;

                    if (clickThrough != null && !clickThrough.isEmpty()) {
                        Intent intent;

                        // The configuration flag chooses between the in-app browser activity,
                        // which gets the URL as an extra, and a plain view intent resolved by the
                        // system.
                        if (SpotX.getConfigurationBoolean("use_in_app_browser")) {
                            intent = new Intent(getContext(), InAppBrowserActivity.class);
                            intent.putExtra("in_app_browser_url", clickThrough);
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(clickThrough));
                        }

                        // Paused before the browser takes over the screen.
                        pause();

                        getContext().startActivity(intent);
                    }
                }
            }

            return true;
        }
    };

    /** Application.ActivityLifecycleCallbacks __BEGIN__ **/
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (_activity == activity) {
            play();
        }
    }

    /**
     * Pauses on any activity's pause, not only its own, so opening the click-through browser also
     * pauses playback.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        pause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Stops callbacks once its own activity is destroyed, whether or not a detach has
        // happened.
        if (_activity == activity) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
    /** Application.ActivityLifecycleCallbacks __END__ **/
}
