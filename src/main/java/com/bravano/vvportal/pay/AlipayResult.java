/*
 * Parses the status, result and memo out of a raw pay result by splitting it on semicolons and
 * taking the text inside each part's braces.
 */
package com.bravano.vvportal.pay;

/**
 * The result string that Alipay's PayTask.pay returns, "resultStatus={9000};memo={...};result={...}",
 * split into its parts. Status "9000" is paid, "8000" is still being confirmed, anything else failed.
 */
public class AlipayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public AlipayResult(String raw) {
        // A null string leaves all three fields null.
        if (raw == null) return;
        for (String part : raw.split(";")) {
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = valueOf(part, "result");
            } else if (part.startsWith("memo")) {
                memo = valueOf(part, "memo");
            }
        }
    }

    /** The text between the braces of "key={value}". */
    private static String valueOf(String part, String key) {
        String prefix = key + "={";
        int end = part.lastIndexOf("}");
        // A part without the prefix, or with no closing brace after it, yields an empty string.
        // For example, "memo={ok}" with key memo gives "ok".
        return part.startsWith(prefix) && end >= prefix.length() ? part.substring(prefix.length(), end) : "";
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
