package com.vivo.push;

/**
 * Stand-in for the push SDK's listener of action states (the SDK is not served by any registry).
 */
public interface IPushActionListener {
    void onStateChanged(int state);
}
