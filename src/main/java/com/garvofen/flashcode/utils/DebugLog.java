package com.garvofen.flashcode.utils;

import android.util.Log;

/** Debug lines, written to the log. */
public final class DebugLog {

    private DebugLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
