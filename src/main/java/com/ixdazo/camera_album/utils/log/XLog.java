/*
 * Passes each message unchanged to android.util.Log at one of four levels (debug, info, warning or
 * error), always under the single tag below.
 */
package com.ixdazo.camera_album.utils.log;

import android.util.Log;

/**
 * The plug-in's log, under one tag.
 */
public final class XLog {
    private static final String TAG = "camera_album";

    private XLog() {}

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
