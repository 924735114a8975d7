/*
 * Plays the stream address from the extra "video_url" in a full-screen VideoView with a
 * MediaController for play, pause and seeking.
 */
package com.velrinia.tv.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the stream that the film details screen found (extra "video_url") full screen.
 */
public class PlayerActivityOther extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("video_url")));
        // Calling start() right after setVideoURI is allowed; VideoView begins playback once
        // preparation finishes.
        videoView.start();
    }
}
