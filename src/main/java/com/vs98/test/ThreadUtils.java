package com.vs98.test;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    /**
     * Runs r on the main thread: at once when called there, else posted to the main looper.
     */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
