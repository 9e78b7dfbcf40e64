/*
 * Loads a native library and exposes its LAN device search and configuration calls. The static
 * block loads the library and runs native_init once when the class loads; a failure is only
 * logged. Each instance passes a weak reference to itself to native_setup, and release or finalize
 * hand the native side its cleanup calls.
 */
package com.vs98.vscore;

import android.util.Log;

import java.lang.ref.WeakReference;

public class NetUtils {

    private static final String TAG = NetUtils.class.getSimpleName();

    public static abstract interface CBScanEvent {
        public void onEvent(String deviceName, String ip, int port, String mac, String remain, String sohftwareVersion, String serial, int flag, int errorCode, int cmd);
    }

    static {
        // Catching Throwable stops a load failure from failing class initialization, so later
        // native calls throw instead.
        try {
            Log.i(TAG, "Start loadLibrary(libvs98core.so)");
            System.loadLibrary("vs98core");
            native_init();
        }
        catch (Throwable e) {
            Log.e(TAG, "The load problem: " + e.getMessage());
        }
    }


    private static native void native_init();
    private native int native_setup(Object recorder_weak_reference);
    private native void native_release();

    public static native void lanSetPortIndex(int lanInport);
    public static native int lanSearchStart(int lanOutport,CBScanEvent cb);
    public static native void lanSearchStop();

    public static native int lanSetWifiParam(int type, String SSID, String PWD);
    public static native int lanJsonRequestParam(String type, String param);
    public static native int lanAnswer(String param, String szAnswer);

    private native void native_finalize();

    private long mJniData = 0;

    public NetUtils() {
        Log.i(TAG, "Initialization()");
        // A weak reference lets native code reach this object without keeping it from being
        // collected.
        native_setup(new WeakReference<NetUtils>(this));
    }

    public void release() {
        Log.i(TAG, "release()");
        native_release();
    }

    @Override
    protected void finalize() {
        Log.i(TAG, "finalize()");
        native_finalize();
    }
}
