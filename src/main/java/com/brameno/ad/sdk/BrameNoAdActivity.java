/*
 * Hosts one of three full-screen ad screens, chosen by the integer "activityType" intent extra: 1
 * shows a BrameNoAd video ad, 2 shows a landing page view and 3 shows a native video player. The
 * objects it needs come through ActivityIPCHelper under the "ipckey" extra, and the first
 * parameter is the ad or listener object. onCreate puts the chosen view in a black RelativeLayout,
 * may play an entry animation and then starts the content. Back presses, pause and resume are
 * routed to the ad, the landing page or the player, and closeActivity picks either an immediate
 * finish or an animated exit. Errors are passed to rhythmVideoAd's reportException only when that
 * ad is known.
 */
package com.brameno.ad.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.brameno.ad.sdk.util.ActivityIPCHelper;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.view.ClickHandler;
import com.brameno.ad.sdk.view.NativeVideoPlayerView;
import com.brameno.ad.sdk.view.RhythmLandingPageView;
import com.brameno.ad.sdk.view.RhythmLandingPageLoader;
import com.brameno.ad.sdk.view.RhythmLandingPageViewListener;
import com.brameno.ad.sdk.view.RhythmTransition;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;
import com.brameno.ad.sdk.view.VideoAdActivityListener;

import java.util.HashMap;

/**
 * For type 1, onCreate stores this activity on the video ad as both its fullscreenActvity and its
 * videoAdActivityListener.
 */
public class BrameNoAdActivity extends Activity implements VideoAdActivityListener {
    /**
     * Set only for type 1. When it is non-null, onBackPressed and onPause treat the screen as a
     * video ad, whatever the other fields hold.
     */
    private BrameNoAd videoView = null;
    /**
     * Target for exception reports. For type 1 it is the same object as videoView. For types 2 and
     * 3 it is the ad held by the RhythmVideoAdInternal that was passed in.
     */
    private BrameNoAd rhythmVideoAd = null;
    private View activityView = null;
    private RhythmLandingPageView rhythmLandingPageView = null;
    private RhythmLandingPageViewListener rhythmLandingPageViewListener = null;
    private NativeVideoPlayerView nativeMediaPlayerView = null;
    /**
     * Either 1, 2 or 3, or -1 when the extra is missing.
     */
    private int activityType;
    RelativeLayout relativeLayout;
    protected int entryTransition;
    protected int exitTransition;
    protected int transitionDuration;
    /**
     * Stays false until the first onResume ends. Resume handling is therefore skipped on the
     * resume that follows onCreate and runs only when the user returns to the screen.
     */
    private boolean activityStarted;
    /**
     * "appear" (case-insensitive) skips the entry animation for types 1 and 3. For type 1 it also
     * makes closeActivity finish without the exit animation.
     */
    private String animationDisplay;

    /**
     * Defaults: slide up on entry, slide down on exit, each lasting 500 ms.
     */
    public BrameNoAdActivity() {
        this.entryTransition = RhythmTransition.Transition.slideUp;
        this.exitTransition = RhythmTransition.Transition.slideDown;
        this.transitionDuration = 500;
        this.activityStarted = false;
        this.animationDisplay = "appear";
    }

    protected void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            this.relativeLayout = new RelativeLayout(this);
            this.activityType = getIntent().getIntExtra("activityType", -1);
            // Overwritten only when the extra is present, so the "appear" default holds otherwise.
            if (getIntent().hasExtra("animationDisplay")) {
                this.animationDisplay = getIntent().getStringExtra("animationDisplay");
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            this.relativeLayout.setLayoutParams(layoutParams);
            setBacgroundColor(Color.BLACK);
            ViewGroup viewGroup = null;
            Object[] params;
            switch (this.activityType) {
                case 1: // video ad
                    Intent intent = getIntent();
                    if (intent == null) {
                        RLog.e("getIntent returned null", new Object[0]);
                    } else {
                        // The first element is expected to be the BrameNoAd instance created by
                        // the caller.
                        params = ActivityIPCHelper.getParams(intent.getStringExtra("ipckey"));
                        // If nothing was stored under the key, activityView stays null and the
                        // missing content is reported further down.
                        if (params == null || params.length <= 0) {
                            RLog.e("getVideoView expected 1 parameter", new Object[0]);
                        } else {
                            this.videoView = (BrameNoAd) params[0];
                            this.rhythmVideoAd = this.videoView;
                            viewGroup = this.videoView;
                        }
                    }
                    this.activityView = viewGroup;
                    if (this.activityView != null) {
                        // A View can have only one parent, so the ad view is detached from its
                        // current parent first. Without this, addView further down would throw
                        // IllegalStateException.
                        ViewGroup viewGroup2 = (ViewGroup) this.activityView.getParent();
                        if (viewGroup2 != null) {
                            viewGroup2.removeView(this.activityView);
                            break;
                        }
                    }
                    break;
                case 2: // landing page
                    params = ActivityIPCHelper.getParams(getIntent().getStringExtra("ipckey"));
                    if (params == null || params.length <= 0) {
                        // Without a listener no content view is set at all
                        RLog.e("getContentView expected 1 parameter");
                        // Returning here skips setContentView, so the activity keeps no content
                        // view.
                        return;
                    } else {
                        // The same first parameter is cast to both RhythmLandingPageViewListener
                        // and RhythmVideoAdInternal, so the caller must pass one object that is of
                        // both types. Otherwise the cast throws and the outer catch takes over.
                        this.rhythmLandingPageViewListener = (RhythmLandingPageViewListener) params[0];
                        RhythmVideoAdInternal rhythmVideoAdInternal = (RhythmVideoAdInternal) params[0];
                        if (rhythmVideoAdInternal != null) {
                            this.rhythmVideoAd = rhythmVideoAdInternal.rhythmVideoAd;
                        }
                        // The page view is only built here. Loading starts after setContentView,
                        // through RhythmLandingPageLoader.
                        this.rhythmLandingPageView = new RhythmLandingPageView(this, rhythmVideoAdInternal);
                        this.activityView = this.rhythmLandingPageView;
                        break;
                    }
                case 3: // native video player
                    // The "url" extra is handed to the player view. Playback later reads the "url"
                    // query parameter of the view's bridgeUrl.
                    String stringExtra = getIntent().getStringExtra("url");
                    this.nativeMediaPlayerView = new NativeVideoPlayerView(this, stringExtra);
                    this.activityView = this.nativeMediaPlayerView;
                    intent = getIntent();
                    if (intent == null) {
                        RLog.e("getIntent returned null");
                    }
                    params = ActivityIPCHelper.getParams(intent.getStringExtra("ipckey"));
                    if (params == null || params.length <= 0) {
                        RLog.e("setPageListener expected 1 parameter");
                    } else {
                        // Type 3 also needs the listener, because closeActivity notifies it with
                        // true before finishing.
                        this.rhythmLandingPageViewListener = (RhythmLandingPageViewListener) params[0];
                        RhythmVideoAdInternal rhythmVideoAdInternal2 = (RhythmVideoAdInternal) params[0];
                        if (rhythmVideoAdInternal2 != null) {
                            this.rhythmVideoAd = rhythmVideoAdInternal2.rhythmVideoAd;
                            break;
                        }
                    }
                    break;
            }
            // With no content view, the failure is reported with the type number and the empty
            // black layout is still shown.
            if (this.activityView != null) {
                this.relativeLayout.addView(this.activityView);
            } else if (this.rhythmVideoAd != null) {
                this.rhythmVideoAd.reportException(Thread.currentThread(), new Throwable("null contentView: " + this.activityType));
            }
            // The entry animation always runs for the landing page and for other types only when
            // animationDisplay is not "appear". For example, type 1 with "APPEAR" shows no
            // animation, while type 1 with "slide" does.
            if (!this.animationDisplay.equalsIgnoreCase("appear") || this.activityType == 2) {
                RelativeLayout relativeLayout = this.relativeLayout;
                Animation entryAnimation = RhythmTransition.Transition.getEntryAnimation(this.entryTransition);
                entryAnimation.setDuration(this.transitionDuration);
                relativeLayout.startAnimation(entryAnimation);
            }
            viewGroup = this.relativeLayout;
            if (viewGroup != null) {
                setContentView(viewGroup);
                if (this.activityType == 1) {
                    BrameNoAd brameNoAd = this.videoView;
                    brameNoAd.fullscreenActvity = (Activity) this;
                    brameNoAd.videoAdActivityListener = this;
                    // The ad is linked to this activity before injectStartAd, so callbacks made
                    // during the start can reach it.
                    this.videoView.injectStartAd();
                } else if (this.activityType == 2) {
                    RhythmLandingPageView landingPageView = this.rhythmLandingPageView;
                    Intent intent2 = getIntent();
                    landingPageView.performOnUiThread(new RhythmLandingPageLoader(landingPageView, intent2));
                } else {
                    // Every type other than 1 or 2 ends up here. The branch builds a VideoView
                    // that fills the player view and is centred, attaches a MediaController to it,
                    // and registers the player view for prepared, completion and error callbacks.
                    NativeVideoPlayerView playerView = this.nativeMediaPlayerView;
                    try {
                        playerView.progressDialog.show();
                        String videoUrl = ClickHandler.getQueryParameters(playerView.bridgeUrl, "url");
                        playerView.videoView = new VideoView(playerView.context);
                        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        layoutParams2.gravity = Gravity.CENTER;
                        playerView.videoView.setLayoutParams(layoutParams2);
                        playerView.addView(playerView.videoView);
                        playerView.mediaControls = new MediaController(playerView.context);
                        playerView.videoView.setMediaController(playerView.mediaControls);
                        // Uri.parse turns the query value into the address the VideoView streams
                        // from.
                        playerView.videoView.setVideoURI(Uri.parse(videoUrl));
                        playerView.videoView.setOnPreparedListener(playerView);
                        playerView.videoView.setOnCompletionListener(playerView);
                        playerView.videoView.setOnErrorListener(playerView);
                    } catch (Exception e) {
                        new StringBuilder("=====videoView Exception===== ").append(e);
                    }
                }
            }
        } catch (Exception e2) {
            // Errors raised before rhythmVideoAd is assigned are not reported.
            if (this.rhythmVideoAd != null) {
                this.rhythmVideoAd.reportException(Thread.currentThread(), e2);
            }
        }
    }

    public void onBackPressed() {
        try {
            if (this.videoView != null) {
                BrameNoAd brameNoAd = this.videoView;
                try {
                    if (brameNoAd.rhythmVideoAdInternal != null) {
                        brameNoAd.rhythmVideoAdInternal.handleClick("sdk://onDeviceBackButtonPressed");
                        return;
                    }
                    return;
                } catch (Exception e) {
                    brameNoAd.reportException(Thread.currentThread(), e);
                    brameNoAd.dispatchError(NoAdReason.AD_ERROR.toString());
                    return;
                }
            } else if (this.rhythmLandingPageViewListener != null && this.activityType == 2) {
                boolean z;
                RhythmLandingPageView rhythmLandingPageView = this.rhythmLandingPageView;
                if (rhythmLandingPageView.rhythmWebView != null) {
                    z = rhythmLandingPageView.rhythmWebView.canGoBack();
                } else {
                    z = false;
                }
                if (z) {
                    RhythmLandingPageView rhythmLandingPageView2 = this.rhythmLandingPageView;
                    if (rhythmLandingPageView2.rhythmWebView != null) {
                        rhythmLandingPageView2.rhythmWebView.goBack();
                        return;
                    }
                    return;
                }
                // Passing true marks a user dismissal, so the activity closes with its exit
                // transition.
                bringDownLandingPage(true);
            } else {
                closeActivity();
            }
        } catch (Exception e2) {
            if (this.rhythmVideoAd != null) {
                this.rhythmVideoAd.reportException(Thread.currentThread(), e2);
            }
        }
    }

    protected void onPause() {
        try {
            // Passing false tells the listener the page went away without a user dismissal and
            // destroys the web view. The activity itself stays until onResume finishes it.
            if (this.rhythmLandingPageViewListener != null && this.activityType == 2) {
                bringDownLandingPage(false);
            }
            if (this.videoView != null) {
                this.videoView.pauseAd();
            }
            if (!(this.nativeMediaPlayerView == null || this.nativeMediaPlayerView.videoView == null)) {
                NativeVideoPlayerView playerView = this.nativeMediaPlayerView;
                // The playback position is saved here so onResume can seek back to it. For
                // example, pausing at 12000 ms resumes at 12000 ms.
                playerView.position = playerView.videoView.getCurrentPosition();
                playerView.videoView.pause();
            }
        } catch (Exception e) {
            if (this.rhythmVideoAd != null) {
                this.rhythmVideoAd.reportException(Thread.currentThread(), e);
            }
        } finally {
            // The finally block makes sure super.onPause runs even after an error, because
            // Activity requires that call.
            super.onPause();
        }
    }

    protected void onResume() {
        try {
            if (this.videoView != null && this.activityStarted) {
                this.videoView.resumeAd();
            }
            // A landing page that was left is not shown again on return. The listener receives
            // true and the activity finishes.
            if (this.rhythmLandingPageViewListener != null && this.activityStarted && this.activityType == 2) {
                this.rhythmLandingPageViewListener.didDismissLandingPageView(true);
                finish();
            }
            if (!(this.nativeMediaPlayerView == null || this.nativeMediaPlayerView.videoView == null || !this.activityStarted)) {
                NativeVideoPlayerView playerView = this.nativeMediaPlayerView;
                playerView.videoView.seekTo(playerView.position);
            }
            // This is set last, so every check above sees false on the first resume after
            // onCreate.
            this.activityStarted = true;
        } catch (Exception e) {
            if (this.rhythmVideoAd != null) {
                this.rhythmVideoAd.reportException(Thread.currentThread(), e);
            }
        } finally {
            super.onResume();
        }
    }

    /**
     * The views are removed before the exit animation runs, so only the background slides out.
     * finish is called in onAnimationEnd, which keeps the activity alive for transitionDuration
     * (500 ms by default).
     */
    private void finishActivity() {
        this.relativeLayout.clearAnimation();
        this.relativeLayout.removeAllViews();
        RelativeLayout relativeLayout = this.relativeLayout;
        Animation exitAnimation = RhythmTransition.Transition.getExitAnimation(this.exitTransition);
        exitAnimation.setDuration(this.transitionDuration);
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            public final void onAnimationEnd(Animation animation) {
                BrameNoAdActivity.this.finish();
            }

            public final void onAnimationRepeat(Animation animation) {
            }

            public final void onAnimationStart(Animation animation) {
            }
        });
        relativeLayout.startAnimation(exitAnimation);
    }

    protected void onDestroy() {
        try {
            super.onDestroy();
            // For type 1, the ad's stored event is dispatched. An empty info map is created first
            // if none exists, so listeners never get null.
            if (this.activityType == 1 && this.videoView != null) {
                BrameNoAd brameNoAd = this.videoView;
                if (brameNoAd.rhythmEventInfo == null) {
                    brameNoAd.rhythmEventInfo = new HashMap<>();
                }
                brameNoAd.dispatchEvent(brameNoAd.event, brameNoAd.rhythmEventInfo);
            }
        } catch (Exception e) {
            if (this.rhythmVideoAd != null) {
                this.rhythmVideoAd.reportException(Thread.currentThread(), e);
            }
        }
    }

    /**
     * true notifies the listener and closes the activity. false notifies it and only destroys the
     * web view.
     */
    private void bringDownLandingPage(boolean z) {
        this.rhythmLandingPageViewListener.didDismissLandingPageView(z);
        if (z) {
            closeActivity();
        } else {
            destroyLandingPage();
        }
    }

    private void destroyLandingPage() {
        if (this.rhythmLandingPageView != null) {
            this.rhythmLandingPageView.destroyLandingPageWebView();
        }
    }

    /**
     * Type 3 notifies its listener and finishes at once. Type 2 destroys the page and then runs
     * the animated exit. Any other type finishes at once with "appear" and runs the animated exit
     * otherwise.
     */
    public void closeActivity() {
        try {
            if (this.activityType == 3) {
                this.rhythmLandingPageViewListener.didDismissLandingPageView(true);
                finish();
            } else if (this.activityType == 2) {
                destroyLandingPage();
                finishActivity();
            } else if (this.animationDisplay.equalsIgnoreCase("appear")) {
                this.relativeLayout.removeAllViews();
                finish();
            } else {
                finishActivity();
            }
        } catch (Exception e) {
            if (this.rhythmVideoAd != null) {
                this.rhythmVideoAd.reportException(Thread.currentThread(), e);
            }
        }
    }

    /**
     * Uses relativeLayout, so it works only after onCreate has created that layout.
     */
    protected final void setBacgroundColor(int i) {
        this.relativeLayout.setBackgroundColor(i);
    }
}
