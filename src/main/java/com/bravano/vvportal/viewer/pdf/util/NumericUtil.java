/*
 * Tells whether a string parses as an int.
 */
package com.bravano.vvportal.viewer.pdf.util;

/**
 * Number checks for the values read from a page's search XML.
 */
public class NumericUtil {

    /** True only for strings that Integer.parseInt accepts. */
    public static boolean isNumeric(String s) {
        if (s == null) return false;
        try {
            // "+5" and "-3" pass; "1.5", an empty string and values outside the int range fail.
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
