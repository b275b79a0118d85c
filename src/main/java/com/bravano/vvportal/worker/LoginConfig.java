package com.bravano.vvportal.worker;

/**
 * Switches for the outside sign-in and payment services. A service is on only when the app has a
 * real id for it; while the ids are the placeholders the screens pass to the SDKs
 * ("YOUR_QQ_APP_ID", "-1"), QQ sign-in and WeChat pay stay off.
 */
public final class LoginConfig {
    static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    static final String WX_APP_ID = "-1";

    private LoginConfig() {
    }

    public static boolean isQqLoginEnabled() {
        return !QQ_APP_ID.startsWith("YOUR_");
    }

    public static boolean isWxEnabled() {
        return !"-1".equals(WX_APP_ID);
    }
}
