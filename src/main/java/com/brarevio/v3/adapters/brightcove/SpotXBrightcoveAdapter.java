/*
 * Brightcove player component that plays SpotX ads inline when an AD cue point arrives. The cue
 * point listener starts a background task that loads an ad group, waiting at most
 * adLoadTimeoutSeconds. On success the task adds a full-size FrameLayout to the root view and
 * plays the group there. Ad group callbacks are forwarded as Brightcove events. On an error or
 * when the group completes, the overlay is removed and willResumeContent is emitted with the
 * original event and skipCuePoints set. While a load is running, further cue points are ignored.
 */
package com.brarevio.v3.adapters.brightcove;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Component;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.CuePoint;
import com.brarevio.internal.util.Assert;
import com.brarevio.v3.SpotX;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdBuilder;
import com.brarevio.v3.SpotXAdGroup;
import com.brarevio.v3.view.InlinePresentationController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@Emits(events = {"willInterruptContent", "willResumeContent", "adBreakCompleted", "adBreakStarted", "adCompleted", "adError", "adPaused", "adResumed", "adStarted", "adProgress", "registerPlugin"})
@ListensFor(events = "cuePoint")
public class SpotXBrightcoveAdapter extends AbstractComponent implements Component {

  public static final String TAG = "SpotXBrightcoveAdapter";

  static {
    Assert.classpath(
        "com.brightcove.player.event.AbstractComponent",
        "Unable to locate Brightcove SDK");
  }

  public int adCount = 1;
  // When above zero, this takes precedence over adCount. When both are zero or less, nothing is
  // loaded. Each task reads these values at run time.
  public double adDuration = 0;
  // The wait on the load future, after which the load counts as having found no ads.
  public long adLoadTimeoutSeconds = 10;

  private SpotXAdBuilder _adBuilder;
  // Registered on each loaded group. onError and onGroupComplete both restore content, so an error
  // also ends the break.
  private final SpotXAdGroup.Observer _spotxObserver = new SpotXAdGroup.Observer() {
    @Override
    public void onGroupStart() {
      eventEmitter.emit("adBreakStarted");
    }

    @Override
    public void onStart(SpotXAd ad) {
      eventEmitter.emit("adStarted");
    }

    @Override
    public void onClick(SpotXAd ad) {
      // Not needed.
    }

    @Override
    public void onComplete(SpotXAd ad) {
      eventEmitter.emit("adCompleted");
    }

    @Override
    public void onError(SpotXAd ad, Error error) {
      eventEmitter.emit("adError");

      resumeContent();
    }

    @Override
    public void onSkip(SpotXAd ad) {
      // Not needed.
    }

    @Override
    public void onGroupComplete() {
      eventEmitter.emit("adBreakCompleted");

      resumeContent();
    }

    @Override
    public void onTimeUpdate(SpotXAd ad, int position) {
      eventEmitter.emit("adProgress");
    }
  };
  private FrameLayout _frameLayout;
  private InlinePresentationController _inlineController;
  // Current load. If it is null or FINISHED, the next AD cue point may start a new load.
  private LoadAndPlayAdsTask _task;
  // The cue point event's "original" property, replayed to the player on resume.
  private Event _origEvent;
  private String _channelId;
  private ViewGroup _viewGroup;

  /**
   * Base constructor.
   *
   * @param emitter
   */
  public SpotXBrightcoveAdapter(EventEmitter emitter, ViewGroup rootView, @NonNull String channelId) {
    super(emitter, SpotXBrightcoveAdapter.class);

    // An empty id is rejected here. A null id fails on the isEmpty call.
    if (channelId.isEmpty()) {
      throw new IllegalArgumentException("channelId cannot be empty!");
    }

    _channelId = channelId;
    _viewGroup = rootView;

    _adBuilder = SpotX.newAdBuilder(_channelId);

    Map<String, Object> properties = new HashMap<>();
    properties.put("pluginName", TAG);
    eventEmitter.emit("registerPlugin", properties);

    addListener("cuePoint", new OnCuePointListener());
  }

  // This constructor always throws after the super call; only the channelId constructor is usable.
  public SpotXBrightcoveAdapter(EventEmitter emitter, Context context, ViewGroup rootView) {
    super(emitter, SpotXBrightcoveAdapter.class);
    throw new UnsupportedOperationException("This " + TAG
                          + " constructor is not supported. Please consult " +
                          "documentation.");
  }

  public SpotXAdBuilder getAdBuilder() {
    return _adBuilder;
  }

  private void resumeContent() {
    _viewGroup.removeView(_frameLayout);
    _frameLayout = null;
    _inlineController = null;

    Log.d(TAG, "Resuming content.");

    // If no original event was captured, a plain "play" event with skipCuePoints is used so
    // resuming still has something to replay.
    if (_origEvent == null) {
      _origEvent = new Event("play");
      _origEvent.properties.put("skipCuePoints", true);
    }

    Map<String, Object> properties = new HashMap<>();
    properties.put("original", _origEvent);
    properties.put("skipCuePoints", true);

    eventEmitter.emit("willResumeContent", properties);

  }

  private class LoadAndPlayAdsTask extends AsyncTask<Void, Void, SpotXAdGroup> {

    @Override
    protected SpotXAdGroup doInBackground(Void... params) {
      Log.d(TAG, "Loading Ads...");

      Future<SpotXAdGroup> future = null;

      // Example: with adDuration 30 and adCount 1, loadWithDuration(30) is used. With adDuration 0
      // and adCount 3, loadWithCount(3) is used.
      if (adDuration > 0) {
        future = _adBuilder.loadWithDuration(adDuration);
      } else if (adCount > 0) {
        future = _adBuilder.loadWithCount(adCount);
      }

      if (future != null) {
        try {
          // A timeout, interruption or load failure is caught below, and the task returns null.
          return future.get(adLoadTimeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
          Log.d(TAG, "No ads were loaded or timeout limit exceeded.");
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(SpotXAdGroup adGroup) {
      super.onPostExecute(adGroup);

      if (adGroup == null) {
        Log.d(TAG, "No ads were loaded.");
      } else {
        // The observer is attached before play so the first group and start callbacks reach the
        // emitter.
        adGroup.registerObserver(_spotxObserver);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        _frameLayout = new FrameLayout(_viewGroup.getContext());
        _frameLayout.setLayoutParams(params);
        _viewGroup.addView(_frameLayout);

        _inlineController = new InlinePresentationController(adGroup, _frameLayout);

        Log.d(TAG, "Ad Will Interrupt.");
        // The player is told of the interruption before the ad begins playing.
        eventEmitter.emit("willInterruptContent");
        Log.d(TAG, "Presenting Ad.");
        _inlineController.play();

        // Only cleared on success. After a null result, the task stays but reports FINISHED, which
        // still lets the next cue point through.
        _task = null;
      }

    }

  }

  private class OnCuePointListener implements EventListener {

    @Override
    public void processEvent(Event event) {

      Log.d(TAG, "OnCuePointListener: " + event.properties);

      // Prevents overlapping loads while a task is pending or running.
      if (_task != null && _task.getStatus() != AsyncTask.Status.FINISHED) {
        Log.d(TAG, "OnCuePointListener: Ignoring CuePoint");
      } else {

        try {
          // A missing or mistyped property causes an exception that the catch below absorbs, so
          // that cue point is skipped.
          ArrayList<CuePoint> cuePoints = (ArrayList) event.properties.get("cue_points");

          for (CuePoint cuePoint : cuePoints) {
            // Only the first AD cue point in the list starts a load; the break stops one event
            // from starting several tasks.
            if (cuePoint.getType().equalsIgnoreCase("AD")) {
              _origEvent = (Event) event.properties.get("original");
              _task = new LoadAndPlayAdsTask();
              _task.execute();
              break;
            }
          }
        } catch (Exception e) {
          Log.d(TAG, "OnCuePointListener: Error Fetching CuePoint Type");
        }

      }

    }

  }
}
