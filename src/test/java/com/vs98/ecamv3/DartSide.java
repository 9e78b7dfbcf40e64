package com.vs98.ecamv3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: MainActivity launched as the start launches it, with the Dart side played through
 * the engine stand-in's hooks. Every call into Dart is kept in calls.
 */
public class DartSide {
    /** One call into Dart. */
    public static final class Call {
        public final String channel;
        public final String method;
        public final Object arguments;

        Call(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DartExecutor dart;
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

    public DartSide() {
        this(null);
    }

    /** also, when not null, hears each call into Dart too. */
    public DartSide(DartExecutor.DartListener also) {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.setDartListener((channel, method, arguments) -> {
            calls.add(new Call(channel, method, arguments));
            if (also != null) {
                also.onInvoke(channel, method, arguments);
            }
        });
        controller.start().postCreate(null).resume().visible();
    }

    /** Builds an argument map from key, value pairs. */
    public static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** A call from Dart; the main looper then runs what it posted. */
    public DartExecutor.Reply call(String channel, String method, Object arguments) {
        DartExecutor.Reply reply = dart.call(channel, method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** The arguments of every call into Dart with this method, in order. */
    public List<Object> callsTo(String method) {
        List<Object> list = new ArrayList<>();
        synchronized (calls) {
            for (Call c : calls) {
                if (c.method.equals(method)) {
                    list.add(c.arguments);
                }
            }
        }
        return list;
    }

    /**
     * Lets background threads and the main looper run until done holds or timeoutMs passes;
     * returns done's last answer.
     */
    public static boolean waitUntil(long timeoutMs, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }
}
