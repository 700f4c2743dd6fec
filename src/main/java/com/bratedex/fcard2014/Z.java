/*
 * Thin wrappers over android.util.Log that run String.format on the message first, so placeholders
 * such as %1$s are filled from args before logging.
 */
package com.bratedex.fcard2014;

import android.util.Log;

/**
 * formatted logging: Z.INFO(tag, "%1$s", arg)
 */
public class Z {

    public static void INFO(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void ERROR(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }

    public static void DEBUG(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
