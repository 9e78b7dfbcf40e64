/*
 * Every view it creates shares the one BinaryMessenger given at construction.
 */
package com.vs98.test;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Makes the player view for each com.rex.custom.android/customView that Flutter embeds.
 */
public class CustomViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public CustomViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // The decoded creation arguments are not passed on; only the view id tells the controllers
        // apart.
        return new CustomViewController(context, messenger, viewId);
    }
}
