package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's platform view registry. createView is the Dart side's hook:
 * it creates a registered view by type, as the Flutter UI does when it embeds one.
 */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /** Returns false when the type is already registered. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    /** Dart-side hook; throws IllegalArgumentException for a type nothing registered. */
    public PlatformView createView(Context context, String viewTypeId, int id, Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalArgumentException("no platform view factory for " + viewTypeId);
        }
        return factory.create(context, id, args);
    }
}
