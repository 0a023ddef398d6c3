package com.almevex.btcheckdevice.util;

/**
 * Number parsing for the page's arguments.
 */
public class NumTool {

    /** The integer in the text, or def when the text is null or not an integer. */
    public static int parseInt(String text, int def) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
