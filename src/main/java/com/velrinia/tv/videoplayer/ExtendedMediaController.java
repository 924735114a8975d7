package com.velrinia.tv.videoplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.velrinia.tv.R;

/**
 * @description Extends the MediaController so we can add extra functionality
 */
public class ExtendedMediaController extends MediaController {
    /**
     * Timeout used when showing the view
     */
    private static final int sDefaultTimeout = 3000;
    /**
     * Reference to the on screen fullscreen button
     */
    private ImageButton mFullscreenButton;
    /**
     * Reference to the on screen caption button
     */
    private ImageButton mCaptionButton;
    /**
     * Control if the captions button should be visible
     */
    private boolean mShowSubtitles = false;
    /**
     * Interface used to trigger on{...} callbacks
     */
    private OnCustomUIScreenListener mCustomUIScreenListener;
    /**
     * Cached reference to the context
     */
    private Context mContext;
    /**
     * Fullscreen click listener
     * Use updateFullScreen() method when clicking on the fullscreen button
     */
    private View.OnClickListener mFullScreenClickListener = new View.OnClickListener() {
        // The controller's auto-hide timer restarts after each button click, so the controls stay
        // visible 3 seconds after the tap.
        @Override
        public void onClick(View v) {
            updateFullScreen();

            show(sDefaultTimeout);
        }
    };
    /**
     * CC click listener
     */
    private View.OnClickListener mCaptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is optional. Captions are signalled only when one is set.
            if (mCustomUIScreenListener != null) {
                mCustomUIScreenListener.onCaption();
            }

            show(sDefaultTimeout);
        }
    };
    private MediaPlayerControl mPlayer;

    /**
     * @description Base constructor
     * @param context         We need context to find {@link R.drawable} resources
     * @param showSubtitles Using this boolean, we want to leave space for the CC button
     */
    public ExtendedMediaController(Context context, boolean showSubtitles) {
        // The controller starts with no anchor. The buttons are created in setAnchorView(), so
        // setShowSubtitles() must not run before it.
        super(context);
        mShowSubtitles = showSubtitles;
        mContext = context;
    }

    /**
     * @description Override to add the fullscreen and CC button and add corresponding click listeners
     * @param view {@inheritDoc}
     */
    @Override
    public void setAnchorView(View view) {
        // Each call builds and adds a new pair of buttons. Calling this more than once stacks
        // duplicate buttons on the controller.
        super.setAnchorView(view);

        // Add the fullscreen button to the media controls
        mFullscreenButton = new ImageButton(mContext);
        mFullscreenButton.setImageResource(R.drawable.ic_media_fullscreen_stretch);

        // Add the click listener to the button
        if (mFullscreenButton != null) {
            mFullscreenButton.setOnClickListener(mFullScreenClickListener);
        }

        // add button under media controller layout
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The fullscreen button goes top-right and the caption button top-left of the controller
        // frame.
        frameParams.gravity = Gravity.RIGHT;
        mFullscreenButton.setBackgroundColor(Color.TRANSPARENT);
        addView(mFullscreenButton, frameParams);


        // add captions button
        mCaptionButton = new ImageButton(mContext);
        mCaptionButton.setImageResource(R.drawable.ic_subtitles_white);
        // Add the click listener to the button
        if (mCaptionButton != null) {
            mCaptionButton.setOnClickListener(mCaptionClickListener);
        }

        // add button under media controller layout
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        mCaptionButton.setBackgroundColor(Color.TRANSPARENT);
        // This applies the subtitle flag given to the constructor, now that the caption button
        // exists.
        setShowSubtitles(mShowSubtitles);
        addView(mCaptionButton, params);
    }

    /**
     * Used to show/hide the CC button
     *
     * @param showSubtitles True to show, false to hide
     */
    public void setShowSubtitles(boolean showSubtitles) {
        // This needs mCaptionButton, which is only created in setAnchorView().
        mShowSubtitles = showSubtitles;
        if (showSubtitles) {
            mCaptionButton.setVisibility(View.VISIBLE);
        } else {
            mCaptionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps a reference to the player and passes it on to the controller
     */
    @Override
    public void setMediaPlayer(MediaPlayerControl player) {

        // The player reference is kept here as well as being passed on, so it stays available to
        // this class.
        mPlayer = player;

        super.setMediaPlayer(mPlayer);
    }

    /**
     * Notifies the listener that the fullscreen button was clicked
     */
    public void updateFullScreen() {
        if (mCustomUIScreenListener != null) {
            mCustomUIScreenListener.onFullscreen();
        }
    }

    /**
     * @param timeout {@inheritDoc}
     */
    @Override
    public void show(int timeout) {
        // The listener is told before the framework shows the controls. hide() works the other way
        // round and notifies after.
        if (mCustomUIScreenListener != null) {
            mCustomUIScreenListener.show();
        }
        super.show(timeout);
    }

    /**
     * Sets the listener notified of the custom media controller events
     *
     * @param listener
     */
    public void setOnFullscreenListener(OnCustomUIScreenListener listener) {
        // This one listener receives both the fullscreen and the caption events.
        mCustomUIScreenListener = listener;
    }

    /**
     * Hide the bottom media controller
     */
    @Override
    public void hide() {
        super.hide();
        if (mCustomUIScreenListener != null) {
            mCustomUIScreenListener.hide();
        }
    }

    /**
     * onExitFullscreen is never invoked from this controller.
     */
    public interface OnCustomUIScreenListener {
        public void onFullscreen();

        public void onExitFullscreen();

        public void onCaption();

        public void show();

        public void hide();
    }
}
