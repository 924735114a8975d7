package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.Util;

/**
 * This class creates a rhythmWebView for the landing page. It also provides handling of click events in the landing page.
 * 
 */
public final class RhythmLandingPageView extends FrameLayout {

    /**
     * Shown while a page is loading and hidden when it finishes; both toggles happen in
     * AppWebViewClient.
     */
    protected ProgressBar activityIndicator;
    /**
     * Enabled only when the web view can go back, as checked after each page finishes loading.
     */
    protected Button leftArrow;
    protected Button rightArrow;
    public RhythmWebView rhythmWebView = null;
    private Context context = null;
    private RelativeLayout toolbar = null;
    private RhythmVideoAdInternal mRhythmVideoAdInternal = null;

    /*
     * Creates a rhythmWebView and append it to this view.
     * @param context
     * @param rhythmVideoAdInternal
     */
    public RhythmLandingPageView(final Context context, RhythmVideoAdInternal rhythmVideoAdInternal) {
        // The views below are built inside performOnUiThread, so if the context is not an Activity
        // they are never built and rhythmWebView stays null.
        super(context);

        this.context = context;
        this.mRhythmVideoAdInternal = rhythmVideoAdInternal;
        if (rhythmVideoAdInternal != null) {
            rhythmVideoAdInternal.landingPageView = this;
        }

        setBackgroundColor(Color.WHITE);

        /*
         * Build the web view and the bottom toolbar (back, forward, progress indicator, close)
         * on the UI thread. The web view sits above the toolbar.
         */
        performOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Create the landing page webview.
                rhythmWebView = new RhythmWebView(context);
                rhythmWebView.setWebViewClient(new AppWebViewClient());
                rhythmWebView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public void onShowCustomView(View view, CustomViewCallback callback) {
                        // rhythmWebView is read when the callback fires, so it can be null at that
                        // point if destroyLandingPageWebView has already run.
                        rhythmWebView.onShowCustomView(view, callback);
                    }

                    @Override
                    public void onHideCustomView() {
                        // destroyLandingPageWebView sets rhythmWebView to null, and the chrome
                        // client can still call back after that.
                        if (rhythmWebView != null)
                            rhythmWebView.onHideCustomView();
                    }
                });
                rhythmWebView.setHorizontalScrollBarEnabled(false);
                rhythmWebView.setVerticalScrollBarEnabled(true);
                // No need to initially focus on any view.
                rhythmWebView.getSettings().setNeedInitialFocus(false);

                // This sets the user agent back to its own current value, so the string does not
                // change.
                rhythmWebView.getSettings().setUserAgentString(rhythmWebView.getSettings().getUserAgentString());
                rhythmWebView.getSettings().setJavaScriptEnabled(true);
                rhythmWebView.getSettings().setLoadWithOverviewMode(true);
                rhythmWebView.getSettings().setSupportMultipleWindows(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Lets landing page media start playing without a tap, on API 17 and above.
                    rhythmWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                }

                int size = 50;

                if (getResources() != null) {
                    // The toolbar height is 50 dp turned into pixels. On a density of 2.0 that is
                    // 100 px, and it falls back to 50 px when no resources are available.
                    size = (int) (50 * getResources().getDisplayMetrics().density);
                }

                // create and add the horizontal bottom toolbar
                toolbar = new RelativeLayout(context);
                RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rl_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                toolbar.setLayoutParams(rl_params);
                toolbar.setMinimumHeight(size);
                toolbar.setBackgroundColor(0xFF585757);

                // Create left arrow and add it to the bottom toolbar at the left hand side, centered vertically
                leftArrow = new ArrowView(context, true);
                // A fixed id is needed so that rightArrow can use RIGHT_OF to sit next to it.
                leftArrow.setId(100);
                rl_params = new RelativeLayout.LayoutParams(size, size);
                rl_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT); // LEFT MARGIN OF 20PIXELS
                rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
                // The margins are raw pixels and do not scale with density.
                rl_params.leftMargin = 20;
                rl_params.rightMargin = 20;
                leftArrow.setLayoutParams(rl_params);
                toolbar.addView(leftArrow);
                leftArrow.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Any failure during back navigation, such as rhythmWebView being null
                            // after destroy, is swallowed.
                            rhythmWebView.goBack();
                        }
                        catch (Throwable e) {
                        }
                    }
                });

                rightArrow = new ArrowView(context, false);
                rl_params = new RelativeLayout.LayoutParams(size, size);
                rl_params.addRule(RelativeLayout.RIGHT_OF, leftArrow.getId());
                rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
                rl_params.leftMargin = 20;
                rl_params.rightMargin = 20;
                rightArrow.setLayoutParams(rl_params);
                toolbar.addView(rightArrow);
                rightArrow.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            rhythmWebView.goForward();
                        }
                        catch (Throwable e) {
                        }
                    }
                });
                // The arrows start disabled, which also draws them gray. onPageFinished then
                // enables them to match the history.
                leftArrow.setEnabled(false);
                rightArrow.setEnabled(false);

                // Create the Close button and add it to the bottom toolbar on the right hand side
                Button closeButton = new Button(context);
                // A fixed id is needed so that the activity indicator can use LEFT_OF to sit
                // beside it.
                closeButton.setId(101);
                // The close button is 10 px shorter than the toolbar. With size 100 it is 90 px
                // tall.
                rl_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, size - 10);
                rl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
                closeButton.setLayoutParams(rl_params);
                closeButton.setText("Close");
                toolbar.addView(closeButton);
                closeButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mRhythmVideoAdInternal != null) {
                            mRhythmVideoAdInternal.closeLandingPageView();
                        }
                    }
                });

                // Create the activity indicator and add it to the bottom toolbar on the right hand side, left of close button
                activityIndicator = new ProgressBar(context);
                activityIndicator.setIndeterminate(true);
                // The spinner is two thirds of the toolbar height. A size of 100 gives 66 px.
                rl_params = new RelativeLayout.LayoutParams((int) (size / 1.5), (int) (size / 1.5));
                rl_params.addRule(RelativeLayout.LEFT_OF, closeButton.getId());
                rl_params.addRule(RelativeLayout.CENTER_VERTICAL);
                rl_params.leftMargin = 20;
                rl_params.rightMargin = 20;
                activityIndicator.setLayoutParams(rl_params);
                toolbar.addView(activityIndicator);
                activityIndicator.setVisibility(INVISIBLE);

                // The web view layout refers to this id with ABOVE, so it has to be set before
                // that rule is added.
                toolbar.setId(5030);
                // Create a new RelativeLayout to place the toolbar and webview in
                RelativeLayout l_wrapper = new RelativeLayout(context);
                rl_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                l_wrapper.setLayoutParams(rl_params);
                addView(l_wrapper);
                // add the toolbar
                if (toolbar != null) {
                    l_wrapper.addView(toolbar);
                }
                // set the parameters for the Layout
                rl_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT - (toolbar != null ? toolbar.getHeight() : 0));
                rl_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                if (toolbar != null) {
                    rl_params.addRule(RelativeLayout.ABOVE, toolbar.getId());
                }
                rhythmWebView.setLayoutParams(rl_params);
                // The same params object is shared by the web view and its wrapping layout. The
                // wrapping layout is the one added to l_wrapper.
                rhythmWebView.layout.setLayoutParams(rl_params);
                // add the webview
                if (rhythmWebView.layout != null)
                    l_wrapper.addView(rhythmWebView.layout);

                l_wrapper.setBackgroundColor(Color.WHITE);
            }
        });
    }

    /*
     * Removes all rhythmWebView instance from this view.
     * Also stop loading of this rhythmWebView.
     */
    public final void destroyLandingPageWebView() {
        if (rhythmWebView != null) {
            // Views are removed before the web view is cleaned up, so the page is detached from
            // this layout first.
            removeAllViews();
            // stop loading the rhythmWebView.
            Util.cleanWebView(rhythmWebView);
            // Clearing the field makes this method do nothing on a repeat call. Click handlers
            // that run later hit the null inside their try blocks.
            rhythmWebView = null;
        }
    }

    /**
     * Helper method to run a call on the UI thread
     */
    public final void performOnUiThread(Runnable action) {
        // Runs nothing at all when the context is not an Activity, and there is no fallback.
        if (this.getContext() instanceof Activity) {
            ((Activity) this.getContext()).runOnUiThread(action);
        }
    }

    /*
     * Button that shows an arrow in the button space. Size is proportional to button size.
     */
    private static final class ArrowView extends Button {

        private final ShapeDrawable arrow;

        public ArrowView(Context context, boolean isLeftArrow) {
            super(context);

            // define the path
            Path p = new Path();
            // The path is a right-pointing triangle in a 10x10 box.
            p.moveTo(0, 0);
            p.lineTo(10, 5);
            p.lineTo(0, 10);
            p.lineTo(0, 0);

            if (isLeftArrow) {
                // mirror the path for left arrow
                Matrix m = new Matrix();
                m.setScale(-1, 1);
                // Mirroring by -1 puts x in the range -10..0, so shifting by 10 brings it back
                // into 0..10.
                m.postTranslate(10, 0);
                p.transform(m);
            }

            // create a shape drawable
            arrow = new ShapeDrawable(new PathShape(p, 10, 10));
            arrow.getPaint().setColor(Color.WHITE);
            setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The color follows the enabled state on every draw, so a disabled arrow shows gray.
            arrow.getPaint().setColor(isEnabled() ? Color.WHITE : Color.GRAY);
            arrow.draw(canvas);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The arrow fills the middle third of the button in each direction. A 90 px button
            // gives bounds from 30 to 60.
            arrow.setBounds((int) (1.0 * getWidth() / 3), (int) (1.0 * getHeight() / 3), (int) (1.0 * getWidth() * 2 / 3), (int) (1.0 * getHeight() * 2 / 3));
        }
    }

    // inner class to track the landing page load
    private final class AppWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            /*
             * Let the ad decide whether the landing page may load this URL.
             * Return true (block the load) if the ad refuses it.
             */
            if (mRhythmVideoAdInternal != null) {
                if (!mRhythmVideoAdInternal.shouldStartLoadForRequestWithURL(url)) {
                    // Returning true cancels the navigation in this web view.
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Arrow states are refreshed only once a page finishes loading, not when it starts.
            leftArrow.setEnabled(view.canGoBack());
            rightArrow.setEnabled(view.canGoForward());
            activityIndicator.setVisibility(INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            activityIndicator.setVisibility(VISIBLE);
        }
    }

}
