package com.velrinia.tv.videoplayer;

import android.view.View;
import android.widget.TextView;

/**
 * Switches the subtitles shown in the player's subtitle view; the film's single subtitle track is
 * either on or off.
 */
public class SubtitleController {
    private final TextView mSubtitleView;

    public SubtitleController(TextView subtitleView) {
        mSubtitleView = subtitleView;
    }

    /**
     * Goes to the next choice: subtitles off, or back on.
     */
    public void selectLanguage() {
        // Anything not VISIBLE, whether INVISIBLE or GONE, turns VISIBLE. Two calls starting from
        // VISIBLE come back to showing.
        mSubtitleView.setVisibility(mSubtitleView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
