package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's message codec type. Nothing is encoded here: the stand-in
 * messenger hands values over as they are.
 */
public interface MessageCodec<T> {
}
