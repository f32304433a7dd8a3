package com.dralatec.traceback;

import android.util.Log;

import org.json.JSONObject;

/**
 * The SDK's log calls over {@link android.util.Log}. The internal ones (LogDebug, LogError) are written only
 * when {@link #logDebug} is on; the external ones (ExtLog*), meant for the app's developer, always are.
 */
public final class LogUtils {
    public static boolean logDebug = false;

    private LogUtils() {
    }

    public static void LogDebug(String tag, String message) {
        if (logDebug) {
            Log.d(tag, message);
        }
    }

    public static void LogDebug(String tag, String message, JSONObject json) {
        if (logDebug) {
            Log.d(tag, message + " " + json);
        }
    }

    public static void LogError(String tag, String message) {
        if (logDebug) {
            Log.e(tag, message);
        }
    }

    public static void LogError(String tag, String message, Throwable error) {
        if (logDebug) {
            Log.e(tag, message, error);
        }
    }

    public static void ExtLogError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void ExtLogInfo(String tag, String message) {
        Log.i(tag, message);
    }
}
