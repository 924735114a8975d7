/*
 * A video surface that turns the final lift of each touch (ACTION_UP) into a tap, passed to every
 * registered TapListener in the order they were added.
 */
package com.velrinia.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The old player's video surface; a tap on it (a touch that ends on it) tells the listeners.
 */
public class TappableSurfaceView extends SurfaceView {
    private final List<TapListener> listeners = new ArrayList<>();

    public TappableSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addTapListener(TapListener listener) {
        listeners.add(listener);
    }

    public void removeTapListener(TapListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Iterating over a copy lets a listener add or remove listeners inside onTap without a
            // ConcurrentModificationException.
            for (TapListener listener : new ArrayList<>(listeners)) {
                listener.onTap(event);
            }
        }
        // Returning true for every event claims the whole gesture; otherwise the later ACTION_UP
        // would not reach this view.
        return true;
    }

    public interface TapListener {
        void onTap(MotionEvent event);
    }
}
