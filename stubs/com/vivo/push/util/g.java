package com.vivo.push.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for the push SDK's worker: background threads that run the SDK's checks, each task
 * on its own.
 */
public final class g {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "push-worker");
        t.setDaemon(true);
        return t;
    });

    public static Executor a() {
        return EXECUTOR;
    }
}
