/*
 * Parses a dotted version name into integer parts and orders two versions by comparing those parts
 * left to right, padding the shorter one with zeros; a null name has no parts and so compares as
 * all zeros.
 */
package com.bravano.vvportal.entity;

/**
 * An app version name such as "2.17.0", compared part by part as numbers.
 */
public class Version {

    private final int[] parts;

    /** A missing or unreadable part counts as 0, so "2.17" equals "2.17.0". */
    public Version(String name) {
        String[] texts = name == null ? new String[0] : name.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            try {
                // Everything from the first non-digit on is cut, so "17-beta" reads as 17, and
                // "rc1" becomes empty, which parseInt rejects, giving 0.
                parts[i] = Integer.parseInt(texts[i].replaceAll("\\D.*$", ""));
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
    }

    public boolean isOlderThan(Version other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            // The first differing part decides: for 2.9 against 2.17, 9 < 17, so 2.9 is older;
            // equal versions fall through to false.
            if (a != b) return a < b;
        }
        return false;
    }
}
