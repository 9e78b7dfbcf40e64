/*
 * Registers a Flutter platform view factory, built with the engine's messenger, when the plugin
 * attaches; detaching only logs.
 */
package com.vs98.PlaySDK;

import android.util.Log;

import com.vs98.test.CustomViewFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

public class MyFlutterPlugin implements FlutterPlugin {
  /**
   * Dart code must pass this exact string as the view type to get views from the factory.
   */
  String VIEW_TYPE_ID = "com.rex.custom.android/customView";
  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();

    CustomViewFactory customViewFactory = new CustomViewFactory(messenger);

    flutterPluginBinding
            .getPlatformViewRegistry()
            .registerViewFactory(VIEW_TYPE_ID, customViewFactory);
    Log.d("Lyx.", "onAttachedToEngine: ");
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    Log.d("Lyx.", "onDetachedFromEngine: ");
  }
}
