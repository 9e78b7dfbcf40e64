package com.vivo.push;

import android.os.SystemClock;

/**
 * Stand-in for the push SDK's call-rate check. A delayed call may go ahead only when the last
 * accepted one is at least MIN_INTERVAL_MS old on SystemClock.elapsedRealtime, or when there was
 * none (0).
 */
public final class m {
    public static final long MIN_INTERVAL_MS = 2000;
    private static final m INSTANCE = new m();

    public static m a() {
        return INSTANCE;
    }

    public boolean a(long lastCallTime) {
        return lastCallTime == 0 || SystemClock.elapsedRealtime() - lastCallTime >= MIN_INTERVAL_MS;
    }
}
