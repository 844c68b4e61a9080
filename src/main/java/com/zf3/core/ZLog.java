/*
 * Static wrappers that pass a tag and message to Android's debug and warning logs.
 */
package com.zf3.core;

import android.util.Log;

/**
 * The engine's log.
 */
public class ZLog {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
