/*
 * Plays one midroll ad group inside an existing VideoView. A daemon timer ticks every 500 ms and
 * posts to a main-looper Handler. When playback reaches the offset, handleMessage pauses the main
 * video and calls play(). IntegratedView swaps the ad view into the video view's slot in its
 * parent, hiding and disabling the video, and removeAd restores it. On group completion the timer
 * stops and the video seeks back to the last sampled position and restarts. Detaching the
 * VideoView from its window stops the ticks, and reattaching restarts them.
 */
package com.brarevio.v3.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.brarevio.internal.util.Assert;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Integrated Presentation Controller
 * <P/>
 * This class extends the base {@link PresentationController} class to manage ad presentation
 * as an entire integrated solution with a main video, manage the main video and ad playback.
 * <P/>
 * Current limitation:
 * This implementation presents one midroll only.
 */
public class IntegratedPresentationController extends PresentationController implements Handler.Callback {

    private static final String TAG = IntegratedPresentationController.class.getSimpleName();

    private VideoView _videoView;
    /**
     * Offset of the midroll in whole seconds; zero or less means the ad plays as soon as the timer
     * is started.
     */
    private int _offsetSeconds;
    private Handler _handler;
    /**
     * Last sampled playback position in milliseconds, used both to detect progress and as the
     * resume point after the ads.
     */
    private int _lastDuration = 0;
    private Timer _timer;
    private TimerTask _timerTask;
    /**
     * Set only when a running timer was stopped by a detach, so a later attach restarts it.
     */
    private boolean _resumeTimerOnAttach = false;

    public IntegratedPresentationController(@NonNull final SpotXAdGroup adGroup, @NonNull final VideoView videoView, int secondsOffset) {
        super(adGroup, new IntegratedView(videoView));

        _videoView = videoView;
        _offsetSeconds = secondsOffset;
        // The main looper lets ticks from the timer thread touch the VideoView on the UI thread.
        _handler = new Handler(Looper.getMainLooper(), this);

        // Caps the offset at the duration in seconds; skipped while the duration is unknown.
        if (_videoView.getDuration() > 0 && _offsetSeconds * 1000L > _videoView.getDuration()) {
            // Example: offset 90 with duration 60500 ms gives 90000 > 60500, so the offset becomes
            // 60.
            _offsetSeconds = _videoView.getDuration() / 1000;
        }

        // With a non-positive offset this call pauses the video and starts the ads from inside the
        // constructor.
        startTimer();

        _videoView.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(android.view.View view) {
                if (_resumeTimerOnAttach) {
                    _resumeTimerOnAttach = false;
                    startTimer();
                }
            }

            @Override
            public void onViewDetachedFromWindow(android.view.View view) {
                if (_timer != null) {
                    stopTimer();
                    _handler.removeMessages(0);
                    _resumeTimerOnAttach = true;
                }
            }
        });
    }

    private void startTimer() {
        if (_offsetSeconds <= 0) {
            stopTimer();
            _videoView.pause();
            play();
        }
        else {
            // Guards against a second timer if startTimer runs again while one is active.
            if (_timer == null) {
                // A daemon thread named by TAG, so it does not keep the process's JVM alive on its
                // own.
                _timer = new Timer(TAG, true);
                _timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread only posts a message; all VideoView access happens in
                        // handleMessage on the main thread.
                        _handler.sendEmptyMessage(0);
                    }
                };

                // First tick fires immediately, then every 500 ms.
                _timer.scheduleAtFixedRate(_timerTask, 0, 500);
            }
        }
    }

    private void stopTimer() {
        if (_timerTask != null) {
            _timerTask.cancel();
            _timerTask = null;
        }

        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    @Override
    public boolean handleMessage(final Message message) {
        // Handle the timer ticks in here
        //
        int currentPosition = _videoView.getCurrentPosition();
        // An unchanged position, as when paused or buffering, skips the offset check and leaves
        // _lastDuration as it was.
        if (currentPosition != _lastDuration) {
            if (_videoView.isPlaying()) {
                // Rounds to the nearest second: with offset 10, position 9500 ms gives 9.5, which
                // rounds to 10 and triggers; 9499 ms rounds to 9 and does not.
                if (Math.round(currentPosition / 1000.0) >= _offsetSeconds) {
                    _videoView.pause();

                    // Stopping the timer before play() keeps later ticks from triggering the ad a
                    // second time.
                    stopTimer();

                    play();
                }
            }
            _lastDuration = currentPosition;
        }

        return true;
    }

    @Override
    public void onGroupStart() {
        super.onGroupStart();
    }

    @Override
    public void onGroupComplete() {
        // Stop timer
        // Seek to position
        // Resume playback
        super.onGroupComplete();
        stopTimer();
        // A zero value means no position was ever sampled, so no seek is made.
        if (_lastDuration > 0) {
            _videoView.seekTo(_lastDuration);
        }
        _videoView.start();
    }

    @Override
    public void onTimeUpdate(final SpotXAd spotXAd, final int milliseconds) {
        super.onTimeUpdate(spotXAd, milliseconds);
    }

    private static class IntegratedView implements PresentationController.View {
        private final VideoView _videoView;
        private SpotXAdView _adView;

        public IntegratedView(@NonNull VideoView videoView) {
            Assert.test(videoView != null, "VideoView must not be null");
            _videoView = videoView;
        }

        @NonNull
        @Override
        public Context getContext() {
            return _videoView.getContext();
        }

        @Override
        public void showAd(@NonNull SpotXAdView spotXAdView) {
            _adView = spotXAdView;

            _videoView.setVisibility(android.view.View.GONE);
            _videoView.setEnabled(false);

            ViewGroup parent = (ViewGroup)_videoView.getParent();
            // The index is read before the add, so the ad takes the video view's slot and the
            // hidden video view moves one position later.
            int videoViewIndex = parent.indexOfChild(_videoView);

            // The ad takes over the video view's layout
            _adView.setLayoutParams(_videoView.getLayoutParams());

            //Add the actual ad player view into your configured view.
            parent.addView(_adView, videoViewIndex);
        }

        @Override
        public void removeAd() {
            if (_adView != null) {
                // The parent is cast to ViewGroup here as in showAd; the ad view was added to that
                // same parent.
                ViewGroup group = (ViewGroup)_videoView.getParent();
                group.removeView(_adView);
                _adView = null;
            }

            // The video view is restored even when no ad view was shown.
            _videoView.setVisibility(android.view.View.VISIBLE);
            _videoView.setEnabled(true);
        }
    }

    @Override
    protected void willPresentAd(SpotXAd ad, SpotXAdView adView) {

    }

}
