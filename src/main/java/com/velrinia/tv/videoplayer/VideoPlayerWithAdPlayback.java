package com.velrinia.tv.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

/**
 * The player view of the player screen: the content video (a {@link CustomVideoPlayer}) with a
 * container for ad UI above it. Content is paused for ad breaks and resumed after them from the
 * position it was saved at.
 */
public class VideoPlayerWithAdPlayback extends FrameLayout {

    /**
     * Told when the content video plays to its end.
     */
    public interface OnContentCompleteListener {
        void onContentComplete();
    }

    private CustomVideoPlayer mVideoPlayer;
    private FrameLayout mAdUiContainer;
    private ProgressBar mProgressBar;
    private OnContentCompleteListener mOnContentCompleteListener;
    /** Content position in ms kept while the player is away (ads, another screen); 0: none. */
    private int mSavedContentPosition = 0;

    private final VideoAdPlayer mVideoAdPlayer = new VideoAdPlayer() {
    };
    private final ContentProgressProvider mContentProgressProvider = new ContentProgressProvider() {
        @Override
        public VideoProgressUpdate getContentProgress() {
            // Before the duration is known (0 or less), the SDK is told the time is not ready
            // rather than given a 0 duration.
            if (mVideoPlayer == null || mVideoPlayer.getDuration() <= 0) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
            // Both values are in ms. For example, 30000 of 120000 is a quarter of the way through.
            return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoPlayer.getDuration());
        }
    };

    public VideoPlayerWithAdPlayback(Context context) {
        super(context);
        init();
    }

    public VideoPlayerWithAdPlayback(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mVideoPlayer = new CustomVideoPlayer(getContext());
        // Added first, so it is drawn under the ad UI container added next.
        addView(mVideoPlayer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAdUiContainer = new FrameLayout(getContext());
        // Starts visible; only pauseContentForAdPlayback and resumeContentAfterAdPlayback change
        // it.
        addView(mAdUiContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The bar is optional. Prepare and error both hide it, so it never stays up after
                // either outcome.
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
        mVideoPlayer.addPlayerCallback(new VideoPlayer.PlayerCallback() {
            @Override
            public void onPlay() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }

            @Override
            public void onCompleted() {
                if (mOnContentCompleteListener != null) {
                    mOnContentCompleteListener.onContentComplete();
                }
            }

            @Override
            public void onError() {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /** The indicator shown while the content is preparing. */
    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    public void setOnContentCompleteListener(OnContentCompleteListener listener) {
        mOnContentCompleteListener = listener;
    }

    public void setOnCustomUIScreenListener(ExtendedMediaController.OnCustomUIScreenListener listener) {
        mVideoPlayer.setOnCustomUIScreenListener(listener);
    }

    public void setShowSubtitles(boolean showSubtitles) {
        mVideoPlayer.setShowSubtitles(showSubtitles);
    }

    /**
     * Shown before loading; it is hidden again on prepare or on error.
     */
    public void setContentVideoPath(String contentVideoUrl) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        mVideoPlayer.setVideoPath(contentVideoUrl);
    }

    /** Starts or continues the content. */
    public void play() {
        mVideoPlayer.start();
    }

    public void togglePlayback() {
        if (mVideoPlayer.isPlaying()) {
            mVideoPlayer.pause();
        } else {
            mVideoPlayer.start();
        }
    }

    /** Moves the content to the position, in ms. */
    public void seek(int position) {
        mVideoPlayer.seekTo(position);
    }

    /** Content position in ms. */
    public int getCurrentContentTime() {
        return mVideoPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mVideoPlayer.getDuration();
    }

    /** Keeps the content's position and pauses it. */
    public void savePosition() {
        // Read before pausing, so the saved value is where playback stopped.
        mSavedContentPosition = mVideoPlayer.getCurrentPosition();
        mVideoPlayer.pause();
    }

    /** Moves the content back to the position kept by savePosition, if any. */
    public void restorePosition() {
        // 0 counts as none, so a save at the very start restores nothing. The value is not
        // cleared, so each later restore seeks to the same point until the next save.
        if (mSavedContentPosition > 0) {
            mVideoPlayer.seekTo(mSavedContentPosition);
        }
    }

    /** Pauses the content for an ad break. */
    public void pauseContentForAdPlayback() {
        savePosition();
        // The ad UI shows over the content only after the content is paused.
        mAdUiContainer.setVisibility(View.VISIBLE);
    }

    /** Goes back to the content after an ad break (or when there is none). */
    public void resumeContentAfterAdPlayback() {
        mAdUiContainer.setVisibility(View.GONE);
        // The seek comes before play, so playback starts from the saved point.
        restorePosition();
        // Runs even when nothing was saved, continuing from the current position.
        play();
    }

    public ViewGroup getAdUiContainer() {
        return mAdUiContainer;
    }

    public VideoAdPlayer getVideoAdPlayer() {
        return mVideoAdPlayer;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }
}
