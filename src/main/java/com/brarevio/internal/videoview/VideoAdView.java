/*
 * Picks the creative's video/mp4 media file and plays it in a VideoView set as this view's
 * content. play, pause, skip and the media player callbacks drive the VideoTimeTracker, an
 * AdController and the group's trigger. The _ended flag, set by end, lets only the first of
 * completion, error or skip report to the group, and after it play and pause return at once. A
 * BeaconDumper registered on the group in the constructor sends this ad's tracking as those events
 * arrive.
 */
package com.brarevio.internal.videoview;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.brarevio.internal.beacons.BeaconDumper;
import com.brarevio.internal.controllers.AdController;
import com.brarevio.internal.vast.Creative;
import com.brarevio.internal.vast.MediaFile;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;
import com.brarevio.v3.view.SpotXAdView;

/**
 * Plays an MP4 ad in a VideoView and reports its start, time, completion, error and skip to the
 * group; its tracking goes out through a BeaconDumper.
 */
public class VideoAdView extends SpotXAdView implements AdController.View, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final String MP4 = "video/mp4";

    private final String _url;
    private VideoView _videoView;
    private VideoTimeTracker _tracker;
    private final AdController _controller;
    private boolean _loaded = false;
    private boolean _started = false;
    private boolean _ended = false;

    public VideoAdView(Activity activity, SpotXAd ad, SpotXAdGroup group) {
        super(activity, ad, group);
        Creative creative = SpotXAd.friend(this).getVastAd(ad).getCreative();
        MediaFile file = creative == null ? null : creative.mediaFiles.get(MP4);
        // With no linear creative or no mp4 file, the address is "" and load still passes it to
        // the VideoView.
        _url = file == null ? "" : file.url;

        _videoView = new VideoView(activity);
        _videoView.setOnCompletionListener(this);
        _videoView.setOnErrorListener(this);
        setContentView(_videoView);
        _tracker = new VideoTimeTracker(_videoView, group, ad);

        // the close button after the skippable time, and the time limit of the ad
        _controller = new AdController(ad, group, this) {
        };
        // The dumper gets the same address that fills its [ASSETURI] macro.
        group.registerObserver(new BeaconDumper(group.getContext(), ad, _url));
    }

    @Override
    public void load() {
        // _loaded limits setVideoURI to one call, and play calls load, so playing without a
        // separate load works.
        if (!_loaded && _videoView != null) {
            _loaded = true;
            _videoView.setVideoURI(Uri.parse(_url));
        }
    }

    @Override
    public void play() {
        if (_videoView == null || _ended) {
            return;
        }
        load();
        _videoView.start();
        _tracker.start();
        _controller.play();
        // onStart is reported only on the first play. Resuming after a pause does not report it
        // again, so the dumper sends impressions once.
        if (!_started) {
            _started = true;
            adGroup.trigger.onStart(ad);
        }
    }

    @Override
    public void pause() {
        if (_videoView != null && !_ended) {
            _videoView.pause();
            _tracker.stop();
            _controller.pause();
        }
    }

    @Override
    public void skip() {
        if (end()) {
            adGroup.trigger.onSkip(ad);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (end()) {
            adGroup.trigger.onComplete(ad);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (end()) {
            adGroup.trigger.onError(ad, new Error("Unable to play the ad video " + _url + " (" + what + ", " + extra + ")"));
        }
        // Returning true marks the error as handled, so the media player does not go on to call
        // onCompletion as well.
        return true;
    }

    /** Stops the video once; false if it had already ended. */
    private boolean end() {
        if (_ended) {
            return false;
        }
        _ended = true;
        _tracker.stop();
        if (_videoView != null) {
            _videoView.stopPlayback();
        }
        return true;
    }

    /**
     * Stops playback and drops the VideoView without setting _ended or telling the group.
     * Afterwards load, play and pause return at once because _videoView is null.
     */
    @Override
    public void dispose() {
        _tracker.stop();
        if (_videoView != null) {
            _videoView.stopPlayback();
            _videoView = null;
        }
        removeAllViews();
    }

    @Override
    public void setCloseButtonVisible(boolean visible) {
        showCloseButton(visible);
    }
}
