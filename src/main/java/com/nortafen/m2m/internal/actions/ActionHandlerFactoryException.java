package com.nortafen.m2m.internal.actions;

/** An action handler could not be built from its JSON. */
public class ActionHandlerFactoryException extends Exception {
    /**
     * Keeps the failure that stopped the build as the cause.
     */
    public ActionHandlerFactoryException(Throwable cause) {
        super(cause);
    }

    /**
     * For a rejection that has no underlying exception.
     */
    public ActionHandlerFactoryException(String message) {
        super(message);
    }
}
