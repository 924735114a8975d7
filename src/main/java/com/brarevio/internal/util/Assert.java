package com.brarevio.internal.util;

/**
 * Checks an argument or a state the SDK relies on.
 */
public final class Assert {
    private Assert() {
    }

    /**
     * Throws an IllegalArgumentException with the message when the condition does not hold.
     */
    public static void test(boolean condition, String message) {
        if (!condition) {
            // Always an IllegalArgumentException, even when the condition checks a state rather
            // than an argument.
            throw new IllegalArgumentException(message);
        }
    }
}
