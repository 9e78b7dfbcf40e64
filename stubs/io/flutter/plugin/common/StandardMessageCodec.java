package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's standard codec, the one a platform view factory names.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
