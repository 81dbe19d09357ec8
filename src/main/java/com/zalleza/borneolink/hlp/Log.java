package com.zalleza.borneolink.hlp;

/**
 * Logging wrapper, so that every screen logs through one place.
 */
public class Log {
    /**
     * String.valueOf turns a null message into "null", because android.util.Log does not accept
     * null.
     */
    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }
}
