package com.brameno.ad.sdk;

import java.util.HashMap;

/** Told of one RhythmEvent, with the event's parameters (e.g. "errorCode" for AdError). */
public interface RhythmEventListener {
    /**
     * The same data map goes to every listener of the event, so a change made by one is seen by
     * the next.
     */
    void onEvent(RhythmEvent event, HashMap<String, String> data);
}
