/*
 * Embeds a native video player in a Flutter screen as a platform view and drives it from Dart
 * through one shared method channel, whose handler dispatches on the method name to start or stop
 * live and replay playback, capture snapshots, record, talk, mute and play local files. Stream
 * packets arrive either as channel calls or as EventBus map events, are filtered by device address
 * and play mode, and are handed to an AVChannel whose AvData feeds the play SDK port held by the
 * inner AVPlayer. The GL gesture view is what Flutter shows, and its renderer receives the port
 * handle and frame size from the player callbacks. The play SDK reference is set only when a
 * player is initialised, so capture, record and replay-control calls depend on an earlier start.
 * dispose unregisters from EventBus, snapshots a live stream, then releases the view, player and
 * timer and clears the shared fields.
 */
package com.vs98.test;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.PlaySDK.AudioEcoPlayer;
import com.vs98.PlaySDK.AvData;
import com.vs98.PlaySDK.Constants;
import com.vs98.PlaySDK.GL2JNIViewGesture;
import com.vs98.PlaySDK.MyGLSurfaceView;
import com.vs98.PlaySDK.NetManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements PlatformView so Flutter embeds the view returned by getView, and MethodCallHandler so
 * the same object answers Dart calls on the channel it registers.
 */
public class CustomViewController implements PlatformView, MethodChannel.MethodCallHandler {
    private static final String TAG = "Lyx.";

    /**
     * The controller whose handler the shared channel holds: the one created last.
     */
    private static CustomViewController channelOwner;

    /**
     * One Timer per controller, used by startTask to report local-file progress once a second and
     * cancelled in destroyAll.
     */
    private final Timer timer = new Timer();
    /**
     * The current progress task; startTask cancels any earlier task before replacing it, so at
     * most one is scheduled at a time.
     */
    private TimerTask timerTask;
    private static final long INTERVAL = 5000;
    private boolean isDispose = false;
    /**
     * Replaced by each initPlayer or initFilePlayer call and null until the first one, which is
     * why onEventReceived and getMessageFromFlutterView check it before forwarding packets.
     */
    private NetManager.AVChannel avChannel;
    /**
     * Assigned from AVPlaySDK.getInstance() only in initPlayer and initFilePlayer and set back to
     * null in destroyAll.
     */
    private AVPlaySDK playSDK;
    /**
     * A single AVPlayer reused for every stream: destroy and create cycle its port rather than
     * making a new object; destroyAll sets it to null, so the event handler and the timer task
     * test for null.
     */
    private AVPlayer avPlayer = new AVPlayer();
    private Context context;
    private final BinaryMessenger messenger;
    private MethodChannel channel;
    private HashMap<String, Object> params;
    private int id;
    private String seekTime;
    /**
     * Completion callback passed to every onAllStream call; task completions are ignored.
     */
    NetManager.TaskListener listener = new NetManager.TaskListener() {
        @Override
        public void onTaskCompleted(int taskId) {
        }
    };
    /**
     * The view handed to Flutter; its renderer receives the frame size, the port handle and the
     * camera init type set by the player methods.
     */
    private GL2JNIViewGesture gl2JNIViewGesture;
    /**
     * Set to true by the first decoded-frame callback in AVPlayer.create.
     */
    private boolean mDisplay = false;
    /**
     * Gates audio setup: the first audio callback of a stream initialises the echo player with
     * that stream's format and sets this flag; AVPlayer.destroy clears it so the next stream
     * initialises again.
     */
    private boolean isHeadFrame = false;
    /**
     * Base folders for recordings, snapshots and the dispose snapshot; a device id is appended
     * with '.' replaced by '_' and ':' by '__', so "a.b:7" becomes the folder "a_b__7".
     */
    String pathVideo = "/storage/emulated/0/Documents/tsappflutter/video/";
    String pathPic = "/storage/emulated/0/Documents/tsappflutter/picture/";
    String disposePathPic = "/storage/emulated/0/Documents/tsappflutter/disposeCapture/";
    /**
     * Value in seconds passed to every onAllStream call; it stays 0 until sendReplaySeek sets it.
     */
    private long lastSeek = 0;
    private long lastProcessedTime = 0;
    private MyGLSurfaceView glView;

    /**
     * Millisecond timestamp shared by the start and stop branches of PlayerStartRecord so the
     * snapshot taken on stop carries the same name as the recording; it is reset to "" after stop.
     */
    String recordTime = "";

    public CustomViewController(Context context, BinaryMessenger messenger, int id) {
        // The application context outlives the activity, so permission checks and resource lookups
        // keep working for the life of the controller.
        this.context = context.getApplicationContext(); // 确保使用应用上下文
        this.messenger = messenger;
        this.id = id;
        // Every controller uses the same channel name, and setMethodCallHandler replaces any
        // earlier handler, so the controller built last receives all Dart calls; channelOwner
        // records that so destroyAll only detaches its own handler.
        channel = new MethodChannel(messenger, "com.rex.custom.android/customView");
        channel.setMethodCallHandler(this);
        channelOwner = this;

        // 注册 EventBus
        EventBus.getDefault().register(this);
        // The EventBus registration just above must be paired with the unregister in dispose, or
        // the bus keeps this controller and keeps delivering events to it.
        Log.d(TAG, "CustomViewController: id = " + id);
        Log.d(TAG, "CustomViewController: Environment.DIRECTORY_DOCUMENTS = " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));

        if (gl2JNIViewGesture == null) {
            Log.d(TAG, "调用了initGLView 且新建gl2JNIViewGesture ");
            // The view is built with the channel so gesture code can talk to Dart over the same
            // connection.
            gl2JNIViewGesture = new GL2JNIViewGesture(context.getApplicationContext(), channel);
        }

        // The angle limits are set only when the new view already has a renderer.
        if (gl2JNIViewGesture.renderer != null) {
            gl2JNIViewGesture.renderer.maxAngleX = 586f;
            gl2JNIViewGesture.renderer.maxAngleY = 330f;
        }

    }

    @Override
    public View getView() {
        Log.d(TAG, "调用了 getView: ");
        // After dispose, asking for the view detaches the channel handler and returns null; before
        // that the same view instance is returned on every call.
        if (isDispose) {
            channel.setMethodCallHandler(null);
            System.gc();
            return null;
        }
        return gl2JNIViewGesture;
    }

    /**
     * Receives Configuration objects posted on EventBus on the posting thread: landscape switches
     * to full display, portrait to the inline 16:9 size, and any other orientation leaves the
     * layout unchanged.
     */
    @Subscribe
    public void onConfigReceived(Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "controller onConfigurationChanged: 横屏模式 ");
            setGLViewSize(true);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "controller onConfigurationChanged: 竖屏模式 ");
            setGLViewSize(false);
        }
    }

    /**
     * BACKGROUND mode runs this off the main thread when the post comes from it. The map must hold
     * Integer values for "data_size" and "msg_code", because both are unboxed.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventReceived(Map<String, Object> event) {
        // 处理接收到的数据
        byte[] replayFrame = (byte[]) event.get("frame");
        byte[] replayData = (byte[]) event.get("data");
        int replayDataSize = (int) event.get("data_size");
        int msgCode = (int) event.get("msg_code");
        String currAddr = (String) event.get("currAddr");
        String currPort = (String) event.get("currPort");
        // avPlayer is null once destroyAll has run, so events arriving after dispose are dropped
        // here.
        if (avPlayer == null) return;
        // msg_code 16 marks a live packet and every other code is treated as replay data.
        switch (msgCode) {
            //直播流
            case 16:
                // A device id containing ':' is matched against "addr:port", otherwise against the
                // address alone; for example id "a.b:7" accepts currAddr "a.b" with currPort "7".
                if (avPlayer.mDevID.contains(":")) {
                    if (avPlayer.mDevID.equals(currAddr + ":" + currPort) && avChannel != null) {
                        // Live packets for the right device are still dropped unless the player is
                        // in real-time mode, so packets that arrive after a switch to replay are
                        // not decoded.
                        if (avPlayer.playMode != AVPlaySDK.QF_PM_REALTIME_STREAM) {
                            break;
                        }
                        avChannel.onAllStream(replayFrame, replayData, replayDataSize, msgCode, lastSeek, listener);
                    }
                } else {
                    if (avPlayer.mDevID.equals(currAddr) && avChannel != null) {
                        if (avPlayer.playMode != AVPlaySDK.QF_PM_REALTIME_STREAM) {
                            break;
                        }
                        avChannel.onAllStream(replayFrame, replayData, replayDataSize, msgCode, lastSeek, listener);
                    }
                }
                break;
            //回放流
            default:
                // Replay packets are forwarded only while the player is in file-stream mode,
                // regardless of which device sent them.
                if (avPlayer.playMode != AVPlaySDK.QF_PM_FILE_STREAM) {
                    break;
                }
                avChannel.onAllStream(replayFrame, replayData, replayDataSize, msgCode, lastSeek, listener);
                break;
        }
    }


    // 在这里处理关闭和清理工作
    @Override
    public void dispose() {

        // Unregistering first stops new EventBus packets from reaching the player while it is
        // being torn down.
        EventBus.getDefault().unregister(this);
        // 释放其他资源
        isDispose = true;

        // Only a live stream with a known device id gets a closing snapshot, written to
        // disposePathPic/<sanitised id>/<millis>.jpg.
        if (avPlayer.getPlayMode() == AVPlaySDK.QF_PM_REALTIME_STREAM) {
            if (avPlayer.mDevID != null) {
                Log.d(TAG, "dispose: playSdk " + playSDK.PlayerIsOver(avPlayer.getVideoPort()));
                File fc = new File(disposePathPic + avPlayer.getDevID().replace(".", "_").replace(":", "__"), System.currentTimeMillis() + ".jpg");
                int captureImage = playSDK.PlayerCaptureIamge(avPlayer.getVideoPort(), fc.getAbsolutePath());
                Log.i("Lyx", "flutterView on Disposev captureImage = " + captureImage);
                Log.i("Lyx", "file " + fc.getAbsolutePath());

                // Pruning through FileUtils.deleteOldestFiles with a count of 1 happens only when
                // the capture returned 0.
                if (captureImage == 0) {
                    FileUtils.deleteOldestFiles(new File(disposePathPic + avPlayer.getDevID().replace(".", "_").replace(":", "__")), 1);
                }
            }
        }
        // Runs last because it destroys the port and clears playSDK, which the snapshot above
        // still needs.
        destroyAll();
    }


    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Dart receives a reply only from branches that call result; unknown method names get
        // notImplemented.
        switch (call.method) {
            case "startOrStopPlay":
                if (Objects.equals(call.argument("startOrStopPlay"), "start")) {
                    String szDevID = call.argument("devId");
                    String streamNo = call.argument("streamNo");
                    String isFullScreen = call.argument("isFullScreen");
                    Log.d(TAG, "onMethodCall: streamNo = " + streamNo);
                    Log.d(TAG, "onMethodCall: isFullScreen = " + isFullScreen);


                    // An empty isFullScreen starts a new live player; any other value only resizes
                    // the view, with Boolean.parseBoolean mapping "true" to full display and
                    // everything else to inline. The argument must be non-null.
                    if (isFullScreen.equals("")) {
                        avPlayer.destroy();
                        initPlayer(Integer.parseInt(streamNo), AVPlaySDK.QF_PM_REALTIME_STREAM, false);
                        // The device id is set after initPlayer because create does not touch it;
                        // onEventReceived filters packets by it and dispose names the snapshot
                        // folder with it.
                        avPlayer.mDevID = szDevID;
                        Log.d(TAG, "onMethodCall: 直播 avPlayer.getVideoPort = " + avPlayer.getVideoPort());
                    } else {
                        setGLViewSize(Boolean.parseBoolean(isFullScreen));
                    }
                    result.success("start success");
                } else if (Objects.equals(call.argument("startOrStopPlay"), "stop")) {
                    // Stop always replies "stop success", even when destroy throws.
                    try {
                        avPlayer.destroy();
                    } catch (Exception e) {
                        Log.d(TAG, "onMethodCall: M_STARTORSTOPPLAY stop Exception = " + e.getMessage());
                    }
                    Log.d(TAG, "onMethodCall: M_STARTORSTOPPLAY stop");

                    result.success("stop success");
                } else {
                    result.success("else success");
                }
                break;
            case "startOrStopTalk":
                // Talk needs RECORD_AUDIO; without it the call is ignored and no reply is sent.
                if (checkPer(Manifest.permission.RECORD_AUDIO)) {
                    String start = call.argument("start");
                    Log.d(TAG, "onMethodCall: StartTalk = " + start);
                    if (Boolean.parseBoolean(start)) {
                        AudioEcoPlayer.getInstance().AudioRecordStartRecord(new AudioEcoPlayer.CBOnAudioRecord() {
                            @Override
                            public void onData(byte[] data, int datasize) {
                                // Each recorded buffer is sent to Dart as "getTalkData" on the UI
                                // thread, since Flutter channel calls are made from the platform
                                // main thread.
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "run: 执行到getRunOnUiThread");
                                        channel.invokeMethod("getTalkData", data);
                                    }
                                });

                            }
                        });
                    } else {
                        AudioEcoPlayer.getInstance().AudioRecordStopRecord();
                    }
                }
                break;

            case "startOrStopSound":
                // Mute control also needs RECORD_AUDIO; "start" mutes playback, "stop" unmutes,
                // and other values do nothing.
                if (checkPer(Manifest.permission.RECORD_AUDIO)) {
                    if (Objects.equals(call.argument("startOrStopSound"), "start")) {
                        Log.d(TAG, "onMethodCall: 设置静音");

                        AudioEcoPlayer.getInstance().setMuted(true);
                    } else if (Objects.equals(call.argument("startOrStopSound"), "stop")) {
                        AudioEcoPlayer.getInstance().setMuted(false);
                        Log.d(TAG, "onMethodCall: 设置开启声音");
                    }
                }
                break;

            case "PlayerCaptureImage":

                // The snapshot goes to pathPic/<sanitised item>/<millis>.jpg; a result of 0 or
                // more is returned as its string and a negative one as "captureImage failed".
                String argument = call.argument("PlayerStartCaptureItem");
                File fc = new File(pathPic + argument.replace(".", "_").replace(":", "__"), System.currentTimeMillis() + ".jpg");
                Log.d(TAG, "onMethodCall:toAndroidCapture =  " + call.argument("toAndroidCapture"));
                Log.d(TAG, "onMethodCall:M_PLAYERCAPTURE argument =  " + argument);
                int captureImage = playSDK.PlayerCaptureIamge(avPlayer.getVideoPort(), fc.getAbsolutePath());
                Log.d(TAG, "onMethodCall: captureImage res = " + captureImage);
                if (captureImage >= 0) {
                    result.success(String.valueOf(captureImage));
                } else {
                    result.success("captureImage failed");
                }
                break;

            case "PlayerStartRecord":
                Log.d(TAG, "onMethodCall: call.argument(M_PLAYERRECORD_ITEM) = " + call.argument("PlayerStartRecordItem"));
                String recordItem = call.argument("PlayerStartRecordItem");
                if (Objects.equals(call.argument("PlayerStartRecord"), "start")) {
                    // Start records under pathVideo/<sanitised item>/<recordTime>, with recordTime
                    // taken from the clock now.
                    recordTime = String.valueOf(System.currentTimeMillis());
                    String recordPath = pathVideo + recordItem.replace(".", "_").replace(":", "__") + File.separator + recordTime;
                    int startRecord = playSDK.PlayerStartRecord(avPlayer.getVideoPort(), recordPath);
                    result.success(String.valueOf(startRecord));
                } else {
                    // Stop first captures a still named <recordTime>.jpg beside the recording,
                    // then stops recording; if the stop code is non-zero the still is deleted, and
                    // the stop code is returned as a string.
                    File file = new File(pathVideo + recordItem.replace(".", "_").replace(":", "__"), recordTime + ".jpg");
                    int captureRes = playSDK.PlayerCaptureIamge(avPlayer.getVideoPort(), file.getAbsolutePath());
                    Log.d(TAG, "onMethodCall: replayCaptureImage path = " + pathVideo + recordItem.replace(".", "_").replace(":", "__"));
                    Log.d(TAG, "onMethodCall: replayCaptureImage recordTime = " + recordTime);
                    Log.d(TAG, "onMethodCall: replayCaptureImage " + captureRes);
                    recordTime = "";

                    int res = playSDK.PlayerStopRecord(avPlayer.getVideoPort());
                    if (res != 0) {
                        file.delete();
                    }
                    result.success(String.valueOf(res));
                }
                break;


            case "sendReplaySeek":
                String  seekResult = call.argument("result");
                String classSeekTime = call.argument("seekTimeStamp");

                // seekTimeStamp is in milliseconds and is converted to seconds before the offset
                // is added; for example 1000000 gives 1000 + 28800 = 29800.
                long timestamp = Long.parseLong(classSeekTime);
                lastSeek = (timestamp/1000) + 28800;
                Log.d(TAG, "onMethodCall: lastSeek = "+lastSeek);
                // When the seek succeeded, buffered data from before the seek is cleared so it is
                // not played.
                if (Boolean.parseBoolean(seekResult)){
                    playSDK.PlayerClearBuffer(avPlayer.getVideoPort());
                }
                break;

            case "sendReplayPause":
                // Only Boolean true pauses. null or any other value resumes, matching the
                // local-file branch.
                boolean pauseState = Boolean.TRUE.equals(call.argument("pauseState"));
                Log.d(TAG, "onMethodCall: pauseState = "+pauseState);
                if (pauseState ) {
                    playSDK.PlayerSetPlayState(avPlayer.getVideoPort(), AVPlaySDK.QFPS_Pause);
                } else {
                    playSDK.PlayerSetPlayState(avPlayer.getVideoPort(), AVPlaySDK.QFPS_Playing);
                }
                break;

            case "sendReplaySpeed":
                Integer replaySpeed = call.argument("replaySpeed");
                Log.d(TAG, "onMethodCall: replaySpeed = "+replaySpeed);
                // The speed value is passed straight to PlayerSetPlayState as a play state and
                // must be non-null for unboxing.
                playSDK.PlayerSetPlayState(avPlayer.getVideoPort(), replaySpeed);
                break;

            case "orientation":
                String mOrientation = call.argument("orientation");
                Log.d(TAG, "onMethodCall: M_ORIENTATION = "+mOrientation);
                break;

            case "startReplay":
                // Starting replay destroys the current port and builds a file-stream player; no
                // reply is sent.
                avPlayer.destroy();
                Integer replayStreamNo = Objects.requireNonNull(call.argument("replayStreamNo"));
                Log.d(TAG, "onMethodCall: 开始回放 streamNo = "+replayStreamNo);
                initPlayer(replayStreamNo, AVPlaySDK.QF_PM_FILE_STREAM, false);
                break;

            case "replayStream":
                byte[] replayFrame = call.argument("replayFrame");
                byte[] replayData = call.argument("replayData");
                Integer replayDataSize = Objects.requireNonNull(call.argument("replayDataSize"));
                // Replay data from Dart is forwarded with message code 17, using the AVChannel
                // made by startReplay.
                avChannel.onAllStream(replayFrame,replayData,replayDataSize,17,lastSeek,listener);
                break;

            case "getMessageFromFlutterView":
                // Live packets from Dart are forwarded with code 16, and the call is answered only
                // when they were forwarded.
                if (avChannel == null || call.argument("frame") == null) {
                    Log.d(TAG, "return : avChannel == null || call.argument(frame) == null");
                } else {
                    byte[] frame = call.argument("frame");
                    byte[] data = call.argument("data");
                    Integer data_size = Objects.requireNonNull(call.argument("data_size"));
                    avChannel.onAllStream(frame, data, data_size, 16, lastSeek, listener);
                    result.success(true);
                }
                return;

            case "playerGetCurrTime":
                // Replies with the SDK's current time only when both the SDK and the player exist;
                // otherwise no reply is sent.
                if (playSDK != null && avPlayer != null) {
                    result.success(playSDK.PlayerGetCurrentTime(avPlayer.getVideoPort()));
                }
                break;


            case "PlayerOpenFile":
                // The action argument is required; its string value picks start, pause, resume or
                // seek, and any other value does nothing.
                String operate = Objects.requireNonNull(call.argument("PLayLocalFileAction")).toString();
                switch (operate) {
                    case "start":
                        startPlayFile(call);
                        break;
                    case "pause":
                        // Pause and resume act only on a valid port whose playback has not ended
                        // (PlayerIsOver returns 0); they clear the buffer, set the state and
                        // report "1" for paused or "0" for playing, the same codes startTask uses.
                        if (avPlayer.isValidPort()) {
                            if (playSDK.PlayerIsOver(avPlayer.mVideoPort) == 0) {
                                playSDK.PlayerClearBuffer(avPlayer.mVideoPort);
                                playSDK.PlayerSetPlayState(avPlayer.mVideoPort, AVPlaySDK.QFPS_Pause);
                                channel.invokeMethod("localPlayCurrState", "1");
                            } else {
                                Log.d(TAG, "pause avPlayer.isValidPort() =   " + avPlayer.mVideoPort);
                            }
                        }
                        break;
                    case "resume":
                        if (avPlayer.isValidPort()) {
                            if (playSDK.PlayerIsOver(avPlayer.mVideoPort) == 0) {
                                playSDK.PlayerClearBuffer(avPlayer.mVideoPort);
                                playSDK.PlayerSetPlayState(avPlayer.mVideoPort, AVPlaySDK.QFPS_Playing);
                                channel.invokeMethod("localPlayCurrState", "0");
                            } else {
                                Log.d(TAG, "resume avPlayer.isValidPort() =   " + avPlayer.mVideoPort);
                            }
                        }
                        break;
                    case "seek":
                        String seekTime = call.argument("PLayLocalFileSeekTime");
                        // The buffer is cleared before the port check, and the seek itself runs
                        // only on a valid port that has not ended; the seek time is rounded by
                        // getSeekTime.
                        playSDK.PlayerClearBuffer(avPlayer.mVideoPort);
                        if (avPlayer.isValidPort()) {
                            if (playSDK.PlayerIsOver(avPlayer.mVideoPort) == 0) {
                                playSDK.PlayerSeekTime(avPlayer.mVideoPort, getSeekTime(seekTime));
                            }
                        }
                        Log.d(TAG, "onMethodCall: seekTime = " + getSeekTime(seekTime));
                        break;

                }
                break;


            default:
                result.notImplemented();
        }
    }


    /**
     * Parses a decimal string and rounds it half-up to an int, so "12.5" gives 13 and "12.49"
     * gives 12; a non-numeric string makes BigDecimal throw NumberFormatException.
     */
    private int getSeekTime(String time) {
        BigDecimal bigDecimal = new BigDecimal(time);
        Log.d(TAG, "getSeekTime: decimal = " + bigDecimal.toString());
        BigDecimal res = bigDecimal.setScale(0, RoundingMode.HALF_UP);
        return res.intValue();
    }

    /**
     * An inner (non-static) class, so it reads and writes the controller's playSDK, view and
     * isHeadFrame; it holds the SDK port and the decode flags of the stream being played.
     */
    public final class AVPlayer {
        /**
         * Port 0 means no player: isValidPort compares against it and destroy resets to it.
         */
        private static final long INVALID_PORT = 0;  // 可用端口号不会是0
        private boolean mPrepareOK;  // 表示buf是否已缓冲足够，随时可开始解码播放
        private boolean mJumpFrame;  // 是否跳帧
        private String mDevID;
        private long mVideoPort = INVALID_PORT;
        /**
         * Set by create and compared by onEventReceived against the real-time and file-stream
         * modes to route packets.
         */
        int playMode = 0;

        public AVPlayer() {
        }

        public int getPlayMode() {
            return playMode;
        }

        public void setPlayMode(int playMode) {
            this.playMode = playMode;
        }

        public long getVideoPort() {
            return mVideoPort;
        }

        public String getDevID() {
            return mDevID;
        }

        public boolean isValidPort() {
            return mVideoPort != INVALID_PORT;
        }

        /**
         * Decoding needs both a live port and the prepared flag that create sets at its end.
         */
        public boolean canDecode() {
            return isValidPort() && mPrepareOK;
        }

        /**
         * Destroys any earlier port first so only one port is ever held, then creates a port and
         * sets its mode. playSDK must already be assigned, which initPlayer does before calling
         * this.
         */
        public void create(byte[] mydata, int mode) {
            destroy();

            mJumpFrame = false;
            mPrepareOK = false;
            // 创建播放通道,取端口号
            mVideoPort = playSDK.PlayerCreate();
            Log.d(TAG, "create: mVideoPort = " + mVideoPort);
            Log.d(TAG, "create: mode = " + mode);
            //设置播放模式
            playSDK.PlayerSetPlayMode(getVideoPort(), mode);
            // The mode is stored here too so onEventReceived can check it without asking the SDK.
            avPlayer.setPlayMode(mode);
            //设置callback回调用处理音频数据并播放
            int playJRes = playSDK.PlayerPlayJ(getVideoPort(), new AVPlaySDK.CBOnBitmap() {
                @Override
                public void onData(int w, int h) {
                    // Each decoded frame passes its width and height to the renderer, which sizes
                    // its RGB buffer from them.
                    if (!mDisplay) {
                        mDisplay = true;
                    }
                    gl2JNIViewGesture.renderer.setRGBBuff(w, h);
                    Log.d(TAG, "onData: width = " + w);
                    Log.d(TAG, "onData: height = " + h);
                }
            }, new AVPlaySDK.CBOnAudioPlay() {
                @Override
                public void onData(byte[] data, int datasize, int samplePerSecond, int channel, int bitPerSample) {

                    // Audio plays only with RECORD_AUDIO granted; the first callback sets up the
                    // echo player with the stream's sample rate, channel count and bit depth and
                    // returns without playing that buffer.
                    if (checkPer(Manifest.permission.RECORD_AUDIO)) {
                        if (!isHeadFrame) {
                            AudioEcoPlayer.getInstance().InitAudioEcoPlayer(avPlayer.getVideoPort(), samplePerSecond, channel, bitPerSample);
                            isHeadFrame = true;
                            return;
                        }
                        AudioEcoPlayer.getInstance().AudioPlayerPlay(avPlayer.getVideoPort(), data, datasize);

                    }


                }
            });
            Log.d(TAG, "create: playJRes = " + playJRes);
            // A copy of the given data goes to the renderer; initPlayer passes null, which clears
            // it.
            if (mydata != null) {
                gl2JNIViewGesture.renderer.mydata = Arrays.copyOfRange(mydata, 0, mydata.length);
            } else {
                gl2JNIViewGesture.renderer.mydata = null;
            }
            // The renderer draws from this port handle.
            gl2JNIViewGesture.renderer.avHandle = mVideoPort;
            // 标记缓冲完成，随时可以开始预览
            setPrepareOK(true);

        }

        public void setPrepareOK(boolean PrepareOK) {
            mPrepareOK = PrepareOK;
        }

        /**
         * Resets the flags, including isHeadFrame, and clears the renderer; the SDK port is
         * stopped, destroyed and cleared and reset to 0 only when playSDK exists, so before any
         * start only the renderer state changes.
         */
        public void destroy() {
            mPrepareOK = false;
            mJumpFrame = false;
            isHeadFrame = false;
            gl2JNIViewGesture.renderer.clear();
            gl2JNIViewGesture.renderer.avHandle = INVALID_PORT;

            if (playSDK != null) {
                playSDK.PlayerStopJ(mVideoPort);
                playSDK.PlayerDestroyJ(mVideoPort);
                playSDK.PlayerClearBuffer(mVideoPort);
                Log.d(TAG, "destroy: mVideoPort = " + mVideoPort);
                mVideoPort = INVALID_PORT;
            }

        }

        public boolean isJumpFrame() {
            return mJumpFrame;
        }

        public void setJumpFrame(boolean JumpFrame) {
            mJumpFrame = JumpFrame;
        }

    }

    /**
     * Prepares a port for local-file playback: resets the current player, sets the inline size,
     * builds an AVChannel whose second argument is the mode, and creates a port without
     * registering callbacks, which startPlayFile does next. The new port is stored in avPlayer and
     * returned.
     */
    private long initFilePlayer(int streamNo, int mode) {
        long videoPort;
        avPlayer.destroy();
        avPlayer.setPrepareOK(false);
        avPlayer.setJumpFrame(false);
        if (playSDK != null) {
            playSDK.PlayerClearBuffer(avPlayer.getVideoPort());
        }
        setGLViewSize(false);
        avChannel = new NetManager.AVChannel(0, mode);
        playSDK = AVPlaySDK.getInstance();
        //调用创建接口，申请播放端口
        videoPort = playSDK.PlayerCreate();
        // The flags are set to true right after the port is created, so canDecode holds as soon as
        // the port is stored.
        avPlayer.setPrepareOK(true);
        avPlayer.setJumpFrame(true);
        avChannel.setmJumpToIFrame(true);
        avPlayer.mVideoPort = videoPort;
        avChannel.onAVData = new AvData(playSDK, avPlayer);
        gl2JNIViewGesture.renderer.setInitType(Constants.NORMAL_CAMERA_TYPE);
        return videoPort;
    }

//开始播放本地文件
    private void startPlayFile(MethodCall call) {
        // Opens the file on a fresh port; a failed open is only logged and playback is still
        // attempted. If PlayerPlayJ returns a negative value no progress timer is started,
        // otherwise the total time starts startTask.
        String localFile = call.argument("PLayLocalFile");
        long port = initFilePlayer(0, 0);
        if (playSDK.PlayerOpenFile(port, localFile) != 0) {
            Log.d(TAG, "onMethodCall: 打开文件失败！");
        }
        gl2JNIViewGesture.renderer.avHandle = port;
        Log.i(TAG, "开始播放");

        int retVal = playSDK.PlayerPlayJ(port, new AVPlaySDK.CBOnBitmap() {

            @Override
            public void onData(final int w, final int h) {
                gl2JNIViewGesture.renderer.setRGBBuff(w, h);
            }

        }, new AVPlaySDK.CBOnAudioPlay() {

            @Override
            public void onData(final byte[] data, final int datasize, int samplePerSecond, int channel, int bitPerSample) {
                // Unlike the live player, the first audio buffer is both used to set up the echo
                // player and played.
                if (checkPer(Manifest.permission.RECORD_AUDIO)) {
                    if (!isHeadFrame) {
                        AudioEcoPlayer.getInstance().InitAudioEcoPlayer(port, samplePerSecond, channel, bitPerSample);
                        isHeadFrame = true;
                    }
                    AudioEcoPlayer.getInstance().AudioPlayerPlay(port, data, datasize);
                }
            }

        });

        if (retVal < 0) {
            Log.d(TAG, "onMethodCall: 播放失败");
            return;
        }

        int totalTime = playSDK.PlayerGetTotalTime(port);
        Log.e(TAG, "总时间 ---> " + totalTime);
        startTask(totalTime);

    }

    private void initPlayer(int streamNo, int mode, boolean isFullScreen) {
        // playSDK must be fetched before avPlayer.create, because create calls into it; the
        // AVChannel here takes the stream number as its second argument.
        avChannel = new NetManager.AVChannel(0, streamNo);
        playSDK = AVPlaySDK.getInstance();
        avPlayer.create(null, mode);

        avChannel.setmJumpToIFrame(true);
        // AvData links the channel's incoming packets to the SDK and this player.
        avChannel.onAVData = new AvData(playSDK, avPlayer);
        gl2JNIViewGesture.renderer.setInitType(Constants.NORMAL_CAMERA_TYPE);
        setGLViewSize(isFullScreen);
    }

    //动态权限检查
    private boolean checkPer(String permission) {
        // True only when the permission is granted at the time of the call.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            //0 等于 PackageManager.PERMISSION_GRANTED  权限给予
            return true;
        } else {
            return false;
        }
    }

    /**
     * Full display fills the parent and centres the view. Otherwise the view spans the screen
     * width with height width × 9/16, truncated to int, and a 30 px top margin: a 1080 px wide
     * screen gives 607. The status bar values are only logged; TypedValue.applyDimension with
     * COMPLEX_UNIT_PX returns the pixel value unchanged.
     */
    private void setGLViewSize(boolean isFullDisplay) {
        Resources resources = context.getResources();

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

        int statusBarHeightPX = 0;
        if (resourceId > 0) {
            statusBarHeightPX = resources.getDimensionPixelSize(resourceId);
        }
        float statusBarHeightDP = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                statusBarHeightPX,
                resources.getDisplayMetrics()
        );

        Log.d(TAG, "setGLViewSize: screenWidth = " + screenWidth);
        Log.d(TAG, "setGLViewSize: screenHeight = " + screenHeight);
        Log.d(TAG, "setGLViewSize: screenWidth*(6/19) = " + (screenWidth * (9.0 / 16.0)));
        Log.d(TAG, "setGLViewSize: statusBarHeightDP = " + statusBarHeightDP);


        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        Log.d(TAG, "setGLViewSize: isFullDisplay = " + isFullDisplay);
        if (isFullDisplay) {
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.CENTER;
        } else {
            layoutParams.height = (int) (screenWidth * (9.0 / 16.0));
            layoutParams.width = screenWidth;
            layoutParams.topMargin = 30;
        }
        gl2JNIViewGesture.setLayoutParams(layoutParams);

    }

    //destroy
    private void destroyAll() {
        // The handler is detached first so no Dart call reaches half-released objects, unless a
        // newer view holds the shared channel. A cancelled Timer discards its tasks and cannot
        // schedule again.
        if (channelOwner == this) {
            channel.setMethodCallHandler(null);
            channelOwner = null;
        }
        // Cancelling the Timer here stops the progress task's periodic runs after release.
        timer.cancel();
        if (timerTask != null) {
            timerTask.cancel();
        }
        // Stops any talk recording before the view and player are released.
        AudioEcoPlayer.getInstance().AudioRecordStopRecord();
        gl2JNIViewGesture.onPause();
        gl2JNIViewGesture.releaseLib();
        gl2JNIViewGesture.setScaleChanged(null);
        gl2JNIViewGesture.destroyDrawingCache();
        // avPlayer.destroy calls renderer.clear(), so it must run before the renderer reference is
        // set to null.
        avPlayer.destroy();
        gl2JNIViewGesture.renderer = null;
        gl2JNIViewGesture = null;
        avPlayer = null;
        playSDK = null;
        System.gc();
    }

    /**
     * Sends the total time and state "0" to Dart, then runs a task on the Timer thread right away
     * and every 1000 ms. Each run posts the current time to Dart on the UI thread; when the
     * current time equals totalTime exactly, for example both 120, it reports state "1", cancels
     * the task and destroys the player.
     */
    private void startTask(int totalTime) {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        channel.invokeMethod("localPlayTime", String.valueOf(totalTime));
        channel.invokeMethod("localPlayCurrState", "0");
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Skips the work once destroyAll has cleared the player or destroy has reset the
                // port to 0.
                if (avPlayer != null && avPlayer.isValidPort()) {
                    Log.d(TAG, "run: sdk curTime = " + playSDK.PlayerGetCurrentTime(avPlayer.getVideoPort()));
                    //回到主线程操作UI
                    try {
                        ThreadUtils.runOnUiThread(() -> {
                            channel.invokeMethod("localPlayCurrTime", String.valueOf(playSDK.PlayerGetCurrentTime(avPlayer.getVideoPort())));
                        });
                    } catch (Exception e) {
                        Log.d(TAG, "run: e = " + e.getLocalizedMessage());
                    }

                    if (playSDK.PlayerGetCurrentTime(avPlayer.getVideoPort()) == totalTime) {
                        ThreadUtils.runOnUiThread(() -> {
                            channel.invokeMethod("localPlayCurrState", "1");
                            timerTask.cancel();
                            avPlayer.destroy();
                        });

                    }

                }
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }


}
