package com.brameno.ad.sdk.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * The native player an MRAID playVideo opens (BrameNoAdActivity type 3): the activity sets up its
 * VideoView from bridgeUrl's "url"; the player plays it from position and closes the activity
 * when it ends or fails.
 */
public final class NativeVideoPlayerView extends FrameLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public final Context context;
    public final String bridgeUrl;
    public final ProgressDialog progressDialog;
    public VideoView videoView;
    public MediaController mediaControls;
    public int position;

    public NativeVideoPlayerView(Context context, String bridgeUrl) {
        super(context);
        this.context = context;
        this.bridgeUrl = bridgeUrl;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        progressDialog.dismiss();
        // Resumes from the saved position; 0 starts from the beginning.
        videoView.seekTo(position);
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        close();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        progressDialog.dismiss();
        close();
        // True marks the error as handled, so VideoView shows no error dialog of its own and does
        // not also call onCompletion.
        return true;
    }

    private void close() {
        // Only a context that implements VideoAdActivityListener is closed; in any other context
        // nothing happens.
        if (context instanceof VideoAdActivityListener) {
            ((VideoAdActivityListener) context).closeActivity();
        }
    }
}
