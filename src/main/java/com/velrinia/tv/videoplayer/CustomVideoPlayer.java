package com.velrinia.tv.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @description Base layout used for rendering videos. This custom VideoView
 * creates and {@link ExtendedMediaController} for
 * playback control
 */
public class CustomVideoPlayer extends VideoView implements VideoPlayer {
    /**
     * Our custom {@link MediaController}
     */
    private  ExtendedMediaController mMediaController;
    /**
     * Used to trigger player callbacks to all registered listeners
     */
    private final List<PlayerCallback> mVideoPlayerCallbacks = new ArrayList<>(1);
    /**
     * Current state of the player
     */
    private PlaybackState mPlaybackState;
    /**
     * Keeps track of the last play position used to seek video
     * We will use it for pause and resume
     */
    private int lastPosition = 0;

    /**
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @description Base constructor
     */
    public CustomVideoPlayer(final Context context) {
        // All three constructors end in init(), so the controller and the listeners exist however
        // the view is built, in code or inflated from XML.
        super(context);
        init();
    }

    /**
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     * @description Inflate constructor
     */
    public CustomVideoPlayer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a
     *                 reference to a style resource that supplies default values for
     *                 the view. Can be 0 to not look for defaults.
     * @description Used to inflate View together with a new R.style
     */
    public CustomVideoPlayer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Resets the media controller padding when the configuration changes.{@inheritDoc}
     */
    @Override
    protected void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Both branches set zero padding. Orientation makes no difference to the controller here.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMediaController.setPadding(0, 0, 0, 0);
        } else {
            mMediaController.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * @description private initialize method called after constructor instantiation.
     * Adds a custom OnCompletionListener and OnErrorListener
     */
    private void init() {
        // The state starts at STOPPED, so the first start() fires onPlay and not onResume, and
        // getDuration() returns 0 until playback begins.
        mPlaybackState = PlaybackState.STOPPED;
        mMediaController = new ExtendedMediaController(getContext(), false);
        // The padding is also reset on every configuration change, so a change made here alone
        // does not last past a rotation.
        mMediaController.setPadding(0, 0, 0, 0);

        // Bind to VideoView
        mMediaController.setAnchorView(this);

        // Re connect
        enablePlaybackControls();

        // Override OnCompletionListener
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // The controller is detached while the player is reset. It is attached again once
                // the surface is rebound.
                disablePlaybackControls();

                // We need to reset the videoView so the video output is cleared of the last frame
                player.reset();

                // reset() drops the display surface, so it is set back to this view's holder.
                // Without this the next playback would have no surface to draw on.
                player.setDisplay(getHolder());

                enablePlaybackControls();

                // The state goes back to STOPPED before the callbacks run, so a callback that
                // calls start() gets onPlay and not onResume.
                mPlaybackState = PlaybackState.STOPPED;

                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onCompleted();
                }
            }

        });

        // Override onErrorListener
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                // Returning true marks the error as handled. The framework then does not call the
                // completion listener or show its own error dialog. Listeners get onError only.
                mPlaybackState = PlaybackState.STOPPED;

                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onError();
                }

                return true;
            }

        });

    }

    /**
     * @return duration of the video in milliseconds or 0 if the CustomVideoPlayer is stopped
     * @description Get the video duration
     */
    @Override
    public int getDuration() {
        // While stopped this returns 0 and does not query the underlying player, which may not be
        // prepared.
        return mPlaybackState == PlaybackState.STOPPED ? 0 : super.getDuration();
    }

    /**
     * The completion and error listeners belong to this class. Replacing them would skip the state
     * tracking and the callbacks, so outside setters always throw.
     */
    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        throw new UnsupportedOperationException();
    }


    /**
     * This resumes from lastPosition. pause() records that value and setLastPosition() can preset
     * it. A fresh player starts from 0.
     */
    @Override
    public void play() {
        seekTo(lastPosition);
        start();
    }

    /**
     * Pass the position to seek to when playback starts again
     *
     * @param lastPosition
     */
    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }

    /**
     * Start playback if video is loaded. If it is paused, it will resume playback
     */
    @Override
    public void start() {
        // Callbacks fire from the state before this call. STOPPED gives onPlay, PAUSED gives
        // onResume, and a repeat start while PLAYING fires nothing.
        super.start();

        // Looping through the video player callbacks
        switch (mPlaybackState) {
            case STOPPED: {
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onPlay();
                }
                break;
            }
            case PAUSED: {
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onResume();
                }
                break;
            }
        }

        mPlaybackState = PlaybackState.PLAYING;
    }

    /**
     * Pause playback before it completes
     */
    @Override
    public void pause() {
        // The position is read after pausing, so a later play() seeks back to where playback
        // actually stopped.
        super.pause();
        lastPosition = this.getCurrentPosition();
        mPlaybackState = PlaybackState.PAUSED;

        for (PlayerCallback callback : mVideoPlayerCallbacks) {
            callback.onPause();
        }
    }

    /**
     * Stop playback after the media is loaded
     */
    @Override
    public void stopPlayback() {
        // Stopping leaves lastPosition unchanged and notifies no callbacks. A later play() seeks
        // to the old position.
        super.stopPlayback();
        mPlaybackState = PlaybackState.STOPPED;
    }

    /**
     * Used to disable the playback control
     */
    @Override
    public void disablePlaybackControls() {
        // A null controller detaches the playback controls from this view.
        setMediaController(null);
    }

    /**
     * Used to enables the playback controls
     */
    @Override
    public void enablePlaybackControls() {
        setMediaController(mMediaController);
    }

    /**
     * Used to add a callback listener for {@link PlayerCallback}
     * Some media activities may want to preform a number of actions while the
     * state of the media player changes
     *
     * @param callback {@link PlayerCallback}
     */
    @Override
    public void addPlayerCallback(PlayerCallback callback) {
        // The list accepts duplicates, so a callback added twice is notified twice. remove() drops
        // only one copy.
        mVideoPlayerCallbacks.add(callback);
    }

    /**
     * Used to remove a {@link PlayerCallback}
     *
     * @param callback {@link PlayerCallback}
     */
    @Override
    public void removePlayerCallback(PlayerCallback callback) {
        mVideoPlayerCallbacks.remove(callback);
    }

    /**
     * Set {@link ExtendedMediaController.OnCustomUIScreenListener} to listen for custom controller events
     *
     * @param listener {@link ExtendedMediaController.OnCustomUIScreenListener}
     */
    @Override
    public void setOnCustomUIScreenListener(ExtendedMediaController.OnCustomUIScreenListener listener) {
        mMediaController.setOnFullscreenListener(listener);
    }

    /**
     * Sets whether to show closed captioning button
     *
     * @param showSubtitles True, to show button, False to hide button
     */
    @Override
    public void setShowSubtitles(boolean showSubtitles) {
        mMediaController.setShowSubtitles(showSubtitles);
    }

    /**
     * Used to indicate the current state of the media player
     */
    private enum PlaybackState {
        /**
         * This is a small state model kept alongside the framework's own. It decides which
         * callback start() fires and what getDuration() returns.
         */
        STOPPED,
        PAUSED,
        PLAYING
    }
}
