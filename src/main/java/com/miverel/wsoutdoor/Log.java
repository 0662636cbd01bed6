/*
 * Gates every logging call behind the constant DEBUG: while it is false each method returns
 * without output, and when true each forwards tag and text to android.util.Log at the matching
 * level.
 */
package com.miverel.wsoutdoor;

public class Log {
    private static final boolean DEBUG = false;

    public static void v(String tag, String text) {
        if (DEBUG) android.util.Log.v(tag, text);
    }

    public static void d(String tag, String text) {
        if (DEBUG) android.util.Log.d(tag, text);
    }

    public static void i(String tag, String text) {
        if (DEBUG) android.util.Log.i(tag, text);
    }

    public static void e(String tag, String text) {
        if (DEBUG) android.util.Log.e(tag, text);
    }

    public static void w(String tag, String text) {
        if (DEBUG) android.util.Log.w(tag, text);
    }
}
