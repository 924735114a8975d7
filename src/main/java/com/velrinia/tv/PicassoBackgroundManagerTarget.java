package com.velrinia.tv;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.leanback.app.BackgroundManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Puts the images that Picasso loads behind the screen, through the leanback BackgroundManager.
 */
public class PicassoBackgroundManagerTarget implements Target {
    /**
     * Picasso keeps only a weak reference to its Target, so callers must hold this object for the
     * load to finish.
     */
    private final BackgroundManager mBackgroundManager;

    public PicassoBackgroundManagerTarget(BackgroundManager backgroundManager) {
        mBackgroundManager = backgroundManager;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        mBackgroundManager.setBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        // The request's error drawable, which is null when the request set none.
        mBackgroundManager.setDrawable(drawable);
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        // the manager fades between backgrounds itself
    }
}
