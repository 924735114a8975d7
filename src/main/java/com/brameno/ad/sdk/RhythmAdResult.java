package com.brameno.ad.sdk;

/** The host app's listener: the event's name and, for an error, its NoAdReason name ("" else). */
public interface RhythmAdResult {
    /**
     * event is a RhythmEvent constant's name, so renaming a constant changes what apps receive.
     */
    void onEvent(String event, String errorCode);
}
