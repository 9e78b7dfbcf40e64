package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Flutter engine's Dart executor and its messenger. The Dart app is not here, so
 * two hooks play its side: call() sends a method call to the handler set on a channel, and the
 * DartListener receives every invokeMethod that the Java side makes.
 */
public class DartExecutor implements BinaryMessenger {

    /** Receives the calls that the Java side makes into Dart. */
    public interface DartListener {
        void onInvoke(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartListener listener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        DartListener l = listener;
        if (l != null) {
            l.onInvoke(channel, method, arguments);
        }
    }

    /** Dart-side hook: where the Java side's calls into Dart go. */
    public void setDartListener(DartListener listener) {
        this.listener = listener;
    }

    /**
     * Dart-side hook: a method call from Dart, handled on the calling thread. A channel with no
     * handler answers notImplemented, as a missing plugin does. A RuntimeException from the
     * handler becomes an error reply, as the engine's channel makes it, when nothing answered yet.
     */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            try {
                handler.onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                synchronized (reply) {
                    if (reply.kind == null) {
                        reply.error(Reply.ERROR, e.getMessage(), null);
                    }
                }
            }
        }
        return reply;
    }

    /**
     * The reply to one call. It takes one reply only: a second one throws IllegalStateException,
     * as the engine's reply does.
     */
    public static class Reply implements MethodChannel.Result {
        public static final String SUCCESS = "success";
        public static final String ERROR = "error";
        public static final String NOT_IMPLEMENTED = "notImplemented";

        private String kind;
        private Object value;
        private Runnable onReply;

        @Override
        public void success(Object result) {
            answer(SUCCESS, result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer(ERROR, errorCode + " " + errorMessage + " " + errorDetails);
        }

        @Override
        public void notImplemented() {
            answer(NOT_IMPLEMENTED, null);
        }

        private void answer(String kind, Object value) {
            Runnable r;
            synchronized (this) {
                if (this.kind != null) {
                    throw new IllegalStateException("Reply already submitted");
                }
                this.kind = kind;
                this.value = value;
                r = onReply;
                notifyAll();
            }
            if (r != null) {
                r.run();
            }
        }

        /** success, error or notImplemented; null while no reply came. */
        public synchronized String kind() {
            return kind;
        }

        public synchronized Object value() {
            return value;
        }

        /** Runs r when the reply comes, or at once when it has come. */
        public void whenAnswered(Runnable r) {
            synchronized (this) {
                if (kind == null) {
                    onReply = r;
                    return;
                }
            }
            r.run();
        }
    }
}
