/*
 * Rejects a null argument with a NullPointerException and otherwise returns the argument
 * unchanged, so calls can be chained.
 */
package com.bravano.vvportal.util.check;

public class NonNull {
    public static <T> T requireNonNull(T obj) {
        if (obj == null)
            throw new NullPointerException();

        return obj;
    }
}
