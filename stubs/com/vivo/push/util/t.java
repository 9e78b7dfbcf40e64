package com.vivo.push.util;

import android.util.Log;

/**
 * Stand-in for the push SDK's logger.
 */
public final class t {
    public static void c(String tag, String message) {
        Log.i(tag, message);
    }
}
