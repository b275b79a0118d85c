/*
 * Turns any text into the 32-character lower-case hex MD5 digest of its UTF-8 bytes, so the same
 * text always maps to the same key.
 */
package com.bravano.vvportal.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stable keys for the image caches, hashed file names and password digests: the lower-case MD5
 * hex of the text.
 */
public final class CacheUtil {

    private CacheUtil() {
    }

    public static String toCacheKey(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The charset is fixed to UTF-8, so the key doesn't depend on the device's default
            // charset.
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first; masking with 0xF drops the
                // sign, so byte -1 gives "ff" and the 16 digest bytes give 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime has MD5.
            throw new IllegalStateException(e);
        }
    }
}
