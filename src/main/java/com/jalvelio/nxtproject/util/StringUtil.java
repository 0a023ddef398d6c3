package com.jalvelio.nxtproject.util;

/**
 * Checks on the string arguments that the page passes to the plug-ins.
 */
public class StringUtil {

    /** True when Integer.valueOf accepts the text. */
    public static boolean isInt(String text) {
        try {
            Integer.valueOf(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** True for "true" and "false". */
    public static boolean isBoolean(String text) {
        return "true".equals(text) || "false".equals(text);
    }

    /** True when there are at least n arguments, so that indexes 0 to n-1 can be read. */
    public static boolean checkLength(String[] args, int n) {
        return args != null && args.length >= n;
    }
}
