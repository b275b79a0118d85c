package com.android.awsomedemo;

import android.content.Context;

import com.bravano.vvportal.stubserver.StubData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A plain stand-in for the app's native helper com.android.awsomedemo.DemoTool, which hides keys
 * and strings. It holds none of the hidden values and decodes nothing: each member returns the
 * value that stubs/server-data/settings.properties gives under the member's name (made-up local
 * values), the same file the replacement server (com.bravano.vvportal.stubserver) reads, so both
 * sides agree. The payload "encryption" hands the text back as it is, and the signature is a
 * SHA-256 of the file's salt and the joined parts.
 */
public final class DemoTool {

    private DemoTool() {
    }

    /** The app version sent with every request. */
    public static String socialETeemo() {
        return StubData.setting("socialETeemo");
    }

    public static String socialESivir() {
        return StubData.setting("socialESivir");
    }

    public static String socialELux() {
        return StubData.setting("socialELux");
    }

    public static String socialEMissFortune() {
        return StubData.setting("socialEMissFortune");
    }

    public static String socialEAshe() {
        return StubData.setting("socialEAshe");
    }

    public static String socialEQuinn() {
        return StubData.setting("socialEQuinn");
    }

    public static String socialEVayne() {
        return StubData.setting("socialEVayne");
    }

    public static String socialECassiopeia(Context context) {
        return StubData.setting("socialECassiopeia");
    }

    /** The string the settings give for this code list (key socialEIrelia.<codes joined by '-'>). */
    public static String socialEIrelia(int[] codes) {
        return StubData.setting("socialEIrelia." + Arrays.toString(codes).replaceAll("[\\[\\] ]", "").replace(',', '-'));
    }

    /** {user identity, device identity, mode}; mode "0" uses the identities as they are. */
    public static String[] socialELeBlanc(Context context, boolean refresh) {
        return new String[]{StubData.setting("socialELeBlanc.user"), StubData.setting("socialELeBlanc.device"),
                StubData.setting("socialELeBlanc.mode")};
    }

    /** {app id, the market record "prefix_channel"}. */
    public static String[] getMarketData(int appId, Context context) {
        return new String[]{String.valueOf(appId), StubData.setting("getMarketData")};
    }

    /** Hands the payload back as it is. */
    public static String socialECaitlyn(String key, String plainText) {
        return plainText;
    }

    /** Nothing to register in the stand-in. */
    public static void socialEDee(Context context, String appKey, String token, boolean refresh) {
    }

    /** Hex SHA-256 of the settings' salt and the parts. */
    public static String socialESona(String[] parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(StubData.setting("socialESona").getBytes(StandardCharsets.UTF_8));
            for (String part : parts) {
                md.update(String.valueOf(part).getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
