package com.quasavex.internal;

import android.util.Log;

/**
 * Log lines of the decoder library: debug for state changes, verbose for per-frame detail.
 */
public class Debug {

    public static void debug(String tag, String message) {
        // Whether a line shows depends on the log level set for its tag.
        Log.d(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }
}
