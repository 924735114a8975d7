package com.brarevio.v3;

import android.os.Handler;
import android.os.Looper;

import com.brarevio.internal.core.SPXContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loaded group of ads, played in turn. Whatever plays them reports through {@link #trigger},
 * which tells every registered observer, in the order they registered, on the main thread.
 */
public class SpotXAdGroup {
    public final List<SpotXAd> ads;

    private final SPXContext _ctx;
    /**
     * Copy-on-write, so an observer may register while an event is being delivered; that observer
     * only gets later events.
     */
    private final List<Observer> _observers = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, whichever thread builds the group.
     */
    private final Handler _main = new Handler(Looper.getMainLooper());

    public SpotXAdGroup(SPXContext ctx, List<SpotXAd> ads) {
        _ctx = ctx;
        // A read-only view over the given list; the app cannot add or remove ads through it.
        this.ads = Collections.unmodifiableList(ads);
    }

    public void registerObserver(Observer observer) {
        _observers.add(observer);
    }

    public SPXContext getContext() {
        return _ctx;
    }

    /** One event for every observer. */
    private abstract class Event implements Runnable {
        abstract void to(Observer observer);

        @Override
        public void run() {
            // Observers are called one after another; one that throws stops the event from
            // reaching those after it.
            for (Observer observer : _observers) {
                to(observer);
            }
        }

        /** Runs now on the main thread, else is posted to it. */
        void dispatch() {
            // On the main thread the observers have all been told before the trigger call returns.
            // From another thread the call returns at once, and the events are delivered later in
            // the order they were posted.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                run();
            } else {
                _main.post(this);
            }
        }
    }

    /** Calls on it reach every observer; calls from other threads are moved to the main thread. */
    public final Observer trigger = new Observer() {
        @Override
        public void onGroupStart() {
            // Each call builds its own Event holding its arguments, so events posted from other
            // threads keep their own values.
            new Event() { void to(Observer o) { o.onGroupStart(); } }.dispatch();
        }

        @Override
        public void onStart(final SpotXAd ad) {
            new Event() { void to(Observer o) { o.onStart(ad); } }.dispatch();
        }

        @Override
        public void onTimeUpdate(final SpotXAd ad, final int time) {
            new Event() { void to(Observer o) { o.onTimeUpdate(ad, time); } }.dispatch();
        }

        @Override
        public void onClick(final SpotXAd ad) {
            new Event() { void to(Observer o) { o.onClick(ad); } }.dispatch();
        }

        @Override
        public void onComplete(final SpotXAd ad) {
            new Event() { void to(Observer o) { o.onComplete(ad); } }.dispatch();
        }

        @Override
        public void onSkip(final SpotXAd ad) {
            new Event() { void to(Observer o) { o.onSkip(ad); } }.dispatch();
        }

        @Override
        public void onError(final SpotXAd ad, final Error error) {
            new Event() { void to(Observer o) { o.onError(ad, error); } }.dispatch();
        }

        @Override
        public void onGroupComplete() {
            new Event() { void to(Observer o) { o.onGroupComplete(); } }.dispatch();
        }
    };

    /**
     * The events of a group's playback. Times are in milliseconds from the ad's start.
     */
    public interface Observer {
        void onGroupStart();

        void onStart(SpotXAd ad);

        void onTimeUpdate(SpotXAd ad, int time);

        void onClick(SpotXAd ad);

        void onComplete(SpotXAd ad);

        void onSkip(SpotXAd ad);

        void onError(SpotXAd ad, Error error);

        void onGroupComplete();
    }
}
