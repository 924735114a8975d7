package com.nortafen.m2m.internal.util;

/** An error of the M2M server that the SDK cannot go on from (e.g. an invalid app uuid). */
public class M2MException extends Exception {
    /**
     * The message is what getMessage() returns.
     */
    public M2MException(String message, int code) {
        super(message);
    }
}
