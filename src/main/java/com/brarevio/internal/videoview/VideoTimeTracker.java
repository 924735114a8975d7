/*
 * Polls the VideoView's playback position every 500 ms and reports each change to the ad group's
 * trigger as a time update for one ad. A daemon Timer thread only posts an empty message to a
 * main-looper Handler, so handleMessage reads the position and fires the callback on the main
 * thread.
 */
package com.brarevio.internal.videoview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.VideoView;

import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;

import java.util.Timer;
import java.util.TimerTask;

class VideoTimeTracker implements Handler.Callback {
  private static final String TAG = "VideoTimeTracker";

  private final VideoView _videoView;
  private final SpotXAdGroup _adGroup;
  private final SpotXAd _ad;
  private final Timer _timer;
  private TimerTask _task;
  private final Handler _handler = new Handler(Looper.getMainLooper(), this);
  /**
   * Last reported position in milliseconds; starting at -1 makes the first tick report even a
   * position of 0.
   */
  private double _lastDuration;

  public VideoTimeTracker(VideoView videoView, SpotXAdGroup adGroup, SpotXAd ad) {
    _videoView = videoView;
    _adGroup = adGroup;
    _ad = ad;
    _lastDuration = -1;
    _timer = new Timer(TAG, true);
    _task = null;
  }

  public void start() {
    // A repeated start while running schedules no second task.
    if (_task == null) {
      _task = new TimerTask() {
        @Override
        public void run() {
          _handler.sendEmptyMessage(0);
        }
      };

      // Runs immediately, then every 500 ms.
      _timer.scheduleAtFixedRate(_task, 0, 500);
    }
  }

  public void stop() {
    if (_task != null) {
      _task.cancel();
      // Clearing the task lets a later start schedule a new one on the same timer.
      _task = null;
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    int currentPosition = _videoView.getCurrentPosition();

    if (currentPosition != _lastDuration) {
      _adGroup.trigger.onTimeUpdate(_ad, currentPosition);
      _lastDuration = currentPosition;
    }

    return true;
  }
}
