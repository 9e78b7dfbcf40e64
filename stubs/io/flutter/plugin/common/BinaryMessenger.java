package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's messenger (the engine is a host program that no registry
 * serves). Channels hand their calls over as objects instead of encoded bytes.
 */
public interface BinaryMessenger {
    /** Sets, or with null removes, the handler of calls from Dart on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from the Java side into Dart. */
    void invokeMethod(String channel, String method, Object arguments);
}
