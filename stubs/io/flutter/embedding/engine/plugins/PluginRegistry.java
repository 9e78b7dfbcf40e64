package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flutter engine's plugin registry: adding a plugin attaches it at once.
 */
public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }
}
