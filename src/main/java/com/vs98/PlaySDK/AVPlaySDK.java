/*
 * Wraps a native playback library in one Java object that keeps Java listeners per playback
 * handle. Loading the class loads libvsplaysdk and runs native_init. The constructor gives
 * native_setup a WeakReference to the instance, and the static bmpCallBack and audioPlayCallBack
 * turn that reference back into the instance and look up the listener for the handle they receive.
 * Callers get a handle from PlayerCreate, register listeners and start playback with PlayerPlayJ,
 * then call PlayerStopJ or PlayerDestroyJ, which drop the listeners before the native stop or
 * destroy.
 */
package com.vs98.PlaySDK;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频播放底层SDK, JNI封装
 *
 * ：步骤：新建[AVPlaySDK]. 然后 新建AVPlaySDK之后，接着初始化获取端口 [PlayerCreate]，
 *        然后 打开文件，或设置实时播放。 再设置播放回调函数。
 */
public class AVPlaySDK
{
    public static final String TAG = "Lyx.";

    static
    {
        // Any Throwable, including a missing library, is only logged, so the class still loads,
        // and native methods fail later when they are called.
        try
               {
                Log.d(TAG, "Start loadLibrary(libvsplaysdk.so)");
                System.loadLibrary("vsplaysdk");
                native_init();
        }
        catch (Throwable e)
        {
            Log.e(TAG, "The load problem: " + e.getMessage() );
        }
    }
    private static AVPlaySDK smPlaySDK = null;
    private AVPlaySDK()
    {
        Log.i(TAG, "AVPlaySDK() Initialization");
        // Passing a WeakReference instead of this keeps the native side from holding the instance
        // reachable. After collection, get() returns null and the callbacks do nothing.
        native_setup(new WeakReference<AVPlaySDK>(this));
    }

    public static AVPlaySDK getInstance()
    {
        // Created lazily, only when the field is still null.
        if (smPlaySDK == null)
        {
            smPlaySDK = new AVPlaySDK();
            Log.d(TAG, "getInstance: AVPlaySDK 新建");
        }
        return smPlaySDK;
    }

    //---------------------------------------------------------
    // callback functions
    // bitmap callback
    private Map<Long, CBOnBitmap> mOnBitmapMap = new HashMap<>();
    public interface CBOnBitmap
    {
        void onData(int w, int h);
    }
    // audio play callback
    private Map<Long, CBOnAudioPlay> mOnAudioPlayMap = new HashMap<>();
    public interface CBOnAudioPlay
    {
        void onData(byte[] data, int len, int sample_rate, int channels, int sample_fmt);
    }

    // 销毁 播放句柄，释放  完全结束播放
    public int PlayerDestroyJ(long videoIndex)
    {
    // Removed before the native destroy, so a later callback for this index finds no listener and
    // is dropped.
    mOnBitmapMap.remove(videoIndex);
    mOnAudioPlayMap.remove(videoIndex);

        return PlayerDestroy(videoIndex);
    }

    // 播放：窗口句柄参数也传入视频句柄
    public int PlayerPlayJ(long videoIndex, CBOnBitmap onBitmap, CBOnAudioPlay onAudioPlay)
    {
        // Both maps are filled before native playback starts, so the first callbacks already find
        // their listeners. videoIndex is passed as both the handle and the window argument.
        mOnBitmapMap.put(videoIndex, onBitmap);
        mOnAudioPlayMap.put(videoIndex, onAudioPlay);
        return PlayerPlay(videoIndex, videoIndex);
    }

    public int PlayerStopJ(long handle)
    {
    mOnBitmapMap.remove(handle);
    mOnAudioPlayMap.remove(handle);

        return PlayerStop(handle);
    }

    // java 回调 通知音频数据
    private static void audioPlayCallBack(Object ref,
                               byte[] data, int len, int sample_rate, int channels, int sample_fmt, long videoIndex)
    {
        // ref must be the WeakReference given to native_setup, or this cast throws
        // ClassCastException. A null get() means the instance was collected, and the audio is
        // ignored.
        AVPlaySDK avPlaySDK = ((WeakReference<AVPlaySDK>)ref).get();
        if (avPlaySDK != null && avPlaySDK.mOnAudioPlayMap != null)
        {
            CBOnAudioPlay onAudioPlay = avPlaySDK.mOnAudioPlayMap.get(videoIndex);
            if (null != onAudioPlay)
            {
                onAudioPlay.onData(data, len, sample_rate, channels, sample_fmt);
            }
        }
    }

    // java 回调 通知bmp
    public static void bmpCallBack( Object ref, int width, int height, long handle)
    {
        // Same lookup as audioPlayCallBack, but it passes only the frame width and height to the
        // handle's CBOnBitmap.
        AVPlaySDK avPlaySDK = ((WeakReference<AVPlaySDK>)ref).get();
        if (avPlaySDK != null && avPlaySDK.mOnBitmapMap != null)
        {
            CBOnBitmap onBitmap = avPlaySDK.mOnBitmapMap.get(handle);
            if (null != onBitmap) onBitmap.onData(width, height);
        }
    }

    private long mJniData = 0; // 供JNI层使用

    /**
     * 释放播放器窗口。
     * <ul>
     * <li>在使用完[PlayerDestroy]后，调用本接口释放播放器窗口的显示缓存。
     * </ul>
     */
    public void release()
    {
        Log.i(TAG, "AVPlaySDK() release");

        native_release();
    }

    public void initSdk()
    {
        Log.i(TAG, "AVPlaySDK() native_init");

        // Repeats the native_init call already made by the static initializer.
        native_init();
    }
    /**
     * 对象回收时释放本地资源.
     */
    @Override
    protected void finalize()
    {
        // Ties native_finalize to garbage collection of this object rather than to an explicit
        // call.
        Log.i(TAG, "AVPlaySDK() finalize");

        native_finalize();
    }

    //----------------------------------------------------------
    // jni functions
    private final native int native_setup(Object AVPlaySDK_this);
    private final native void native_finalize();
    private final native void native_release(); // 释放播放器窗口
    private final static native void native_init();

    /**
     * Zero sentinels for handles and return codes; AvData compares PlayerInputData results with
     * FN_RET_OK.
     */
    public static final long INVALID_PORT = 0;
    public static final int FN_RET_OK = 0;
    //---------------------------------------------------------
    // const

    // 回放模式
    public static final int QFPS_Playing = 1;
    public static final int QFPS_Pause = 2;
    public static final int QFPS_Step = 3;

    public static final int QFPS_PLayNormal = 9;
    public static final int QFPS_Fast1 = 10;
    public static final int QFPS_Fast2 = 11;
    public static final int QFPS_Fast3 = 12;
    public static final int QFPS_Fast4 = 13;
    public static final int QFPS_Fast5 = 14;
    public static final int QFPS_Slow1 = 20;
    public static final int QFPS_Slow2 = 21;
    public static final int QFPS_Slow3 = 22;
    public static final int QFPS_QUICK = 30;
    public static final int QFPS_SLOW = 31;

    public static final int QF_PM_REALTIME_STREAM = 0; //实时视频
    public static final int QF_PM_FILE_STREAM = 1; //录像文件

    public static final int QF_FT_AUDIO = 1; //声音
    public static final int QF_FT_IFRAME = 2; //I帧
    public static final int QF_FT_BFRAME = 3; //b帧

    /**
     * Audio codes share 0x000f in the upper 16 bits and differ only in the low bits, while
     * QF_CODEC_UNKNOW is 0.
     */
    public static final int QF_CODEC_UNKNOW = 0x00000000;
    public static final int QF_CODEC_ADPCM = 0x000f0001;
    public static final int QF_CODEC_PCM = 0x000f0000;
    public static final int QF_CODEC_G726 = 0x000f0003;
    public static final int QF_CODEC_AAC = 0x000f0004;
    public static final int QF_CODEC_G711U = 0x000f0005;
    public static final int QF_CODEC_G711A = 0x000f0002;
    public static final int QF_CODEC_G729 = 0x000f0006;
    public static final int QF_CODEC_OPUS = 0x000f0007;


    public static final int QF_CODEC_H264 = 0x0000001b;
    /**
     * H264_HI is 0x1b + 1 = 28. H265 is (7 << 2) | 1 = 28 | 1 = 29, because the shift binds
     * tighter than the OR, so the three video codes stay distinct.
     */
    public static final int QF_CODEC_H264_HI = QF_CODEC_H264 + 1; //高效编码
    public static final int QF_CODEC_H265 = 0x00000007 << 2 | 0x00000001;

    public native int PlayerSetPlayState(long port, int fps);
    public native int PlayerStartRecord(long port, String flv_file_path);
    public native int PlayerCaptureIamge(long port, String bmp_file_path);
    public native int PlayerSetPlayMode(long port, int playmode);
    public native int PlayerGetCurrentTime(long port);
    public native int PlayerGetTotalTime(long port);
    public native int PlayerSeekTime(long port, int time_ms);
    public native int PlayerIsOver(long port);
    public native int PlayerUpdateImage(long port, int code_size, int size_type);

    public native long PlayerCreate();  // 新建 播放句柄
    /**
     * These private natives are reachable only through the J wrappers, which keep the listener
     * maps in step with the native handles.
     */
    private native int PlayerDestroy(long handle);

    private native int PlayerPlay(long handle, long hwnd);

    private native int PlayerStop(long port);
    public native int PlayerOpenFile(long port, String in_file_path);
    public native int PlayerInputData(long port, byte[] data, int len, long i_frame_id, int data_type);

    // 清空缓存数据
    public native int PlayerClearBuffer(long port);

    /**
     * Static natives, callable without an instance or a port.
     */
    public static native int PlayerFEInit(byte[]fe_dir, int handle_count);
    public static native void PlayerFEResize(int w, int h);
    public static native void PlayerFEUninit();

    public native int PlayerAudioInit(long port, int coec, int sample_rate, int channel, int bits_sample);
    public native int PlayerVideoInit(long port, int coec, int IorBFrame);
    public native int PlayerStopRecord(long port);
    public native int PlayerClipVideo(long port, int picposxy, int width, int height);//剪取视频

}
