package com.brarevio.internal.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes for the ids the SDK sends.
 */
public final class Encrypt {
    private Encrypt() {
    }

    /**
     * The SHA-1 of the text's UTF-8 bytes in lower-case hex; null for a null text.
     */
    public static String sha1(String text) {
        if (text == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x on a byte gives two digits even for negative bytes, e.g. -1 gives "ff", so
                // a digest is always 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
