/*
 * Logs errors to Android's log under one tag, printing null as "null".
 */
package com.pribevan.mars.core.common.utils;

import android.util.Log;

public class UjLog {
    private static final String TAG = "Mars";

    public static void LogErr(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
