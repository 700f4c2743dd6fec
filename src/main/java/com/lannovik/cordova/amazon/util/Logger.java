/*
 * Static wrappers over android.util.Log that send every message under one fixed tag at the info,
 * debug, error, verbose and warning levels, with or without a Throwable.
 */
package com.lannovik.cordova.amazon.util;

import android.util.Log;

public class Logger {

    /**
     * A single tag is used by every method, so all of this class's output can be filtered
     * together.
     */
    private static final String TAG = "AmazonInAppPurchasing";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String msg, Throwable t) {
        Log.i(TAG, msg, t);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String msg, Throwable t) {
        Log.d(TAG, msg, t);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void v(String msg, Throwable t) {
        Log.v(TAG, msg, t);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

}
