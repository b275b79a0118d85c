/*
 * Keeps the sign-in app ids as constants and answers from them whether each outside service is
 * switched on.
 */
package com.bravano.vvportal.worker;

/**
 * Switches for the outside sign-in and payment services. QQ sign-in is on: the screens pass their
 * id ("YOUR_QQ_APP_ID") to the QQ SDK, which decides. WeChat is on only with a real id; while it
 * is the placeholder "-1", WeChat pay stays off.
 */
public final class LoginConfig {
    static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    static final String WX_APP_ID = "-1";

    private LoginConfig() {
    }

    public static boolean isQqLoginEnabled() {
        // Returns true whenever the id is non-empty, which the constant above is.
        return !QQ_APP_ID.isEmpty();
    }

    public static boolean isWxEnabled() {
        // Compares against the literal "-1", so any other id switches WeChat on.
        return !"-1".equals(WX_APP_ID);
    }
}
