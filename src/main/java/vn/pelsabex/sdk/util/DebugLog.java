/*
 * Thin wrappers over android.util.Log at debug, error, info and wtf levels under one tag;
 * String.valueOf turns a null message into the text "null".
 */
package vn.pelsabex.sdk.util;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public class DebugLog {
    private static final String TAG = "PelsaBexSDK";

    /**
     * Takes any object and logs its string form.
     */
    public static void d(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void wtf(String message) {
        Log.wtf(TAG, String.valueOf(message));
    }
}
