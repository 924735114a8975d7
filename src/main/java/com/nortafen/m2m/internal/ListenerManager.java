/*
 * Fans each M2MListenerInterface event out to the host app's listeners by calling each one
 * directly on the caller's thread. State holds one instance, so all SDK code that reports to the
 * app shares this list.
 */
package com.nortafen.m2m.internal;

import com.nortafen.m2m.M2MListenerInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** The host app's registered listeners; each event goes to all of them, in registration order. */
public class ListenerManager implements M2MListenerInterface {
    /**
     * Copy-on-write: each loop walks a snapshot, so a listener may register or unregister others
     * mid-event without a ConcurrentModificationException; the change applies from the next event.
     */
    private final List<M2MListenerInterface> listeners = new CopyOnWriteArrayList<>();

    /** Adds a listener once; null is ignored. */
    public void register(M2MListenerInterface listener) {
        // contains uses equals, so registering the same listener twice still delivers each event
        // to it once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(M2MListenerInterface listener) {
        // Removing one that was never registered leaves the list unchanged.
        listeners.remove(listener);
    }

    @Override
    public void onM2mDecisionWithData(JSONObject data) {
        // A listener that throws ends the loop, so later listeners miss that event.
        for (M2MListenerInterface l : listeners) l.onM2mDecisionWithData(data);
    }

    @Override
    public void engagementReceived() {
        for (M2MListenerInterface l : listeners) l.engagementReceived();
    }

    @Override
    public void engagementShowing() {
        for (M2MListenerInterface l : listeners) l.engagementShowing();
    }

    @Override
    public void engagementDismissed() {
        for (M2MListenerInterface l : listeners) l.engagementDismissed();
    }

    @Override
    public void engagementNotAvailable() {
        for (M2MListenerInterface l : listeners) l.engagementNotAvailable();
    }

    @Override
    public void onStartM2MService() {
        for (M2MListenerInterface l : listeners) l.onStartM2MService();
    }

    @Override
    public void onAvailableOpps(JSONObject data) {
        for (M2MListenerInterface l : listeners) l.onAvailableOpps(data);
    }

    @Override
    public void onDetection(JSONObject data) {
        for (M2MListenerInterface l : listeners) l.onDetection(data);
    }

    @Override
    public void onError(JSONObject data) {
        for (M2MListenerInterface l : listeners) l.onError(data);
    }
}
