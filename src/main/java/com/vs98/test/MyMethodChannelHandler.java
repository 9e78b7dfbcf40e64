/*
 * Bridges a Flutter method channel to peer-to-peer device connections made through three transport
 * classes (TCP, Sy and Tutk), keyed by device ID in a shared map. Flutter calls arrive in
 * handleMethodCall, which initialises the SDKs, opens or replaces a connection, closes
 * connections, or sends bytes to a stored device. Connection callbacks report state and command
 * replies back over the same channel through safeInvoke, and stream frames go out on the default
 * EventBus instead. The map is read and written through getDev, putDev and removeDev under a
 * read/write lock. destroyMethodChannel disconnects everything and detaches the handler.
 */
package com.vs98.test;

import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Log;

import com.vs98.manager.NetDev;
import com.vs98.manager.NetDevSy;
import com.vs98.manager.NetDevTcp;
import com.vs98.manager.NetDevTutk;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMethodChannelHandler {
    private static final String CHANNEL_NAME = "samples.flutter.p2p";
    /**
     * Key——设备ID,Value——P2P连接对象
     */
    private final Map<String, NetDev> map = new ArrayMap<>();
    private final String TAG = "Lyx.MyMethodChannelHandler";
    /**
     * Lookups from getDev take the shared read lock, so they can run together, while putDev,
     * removeDev and destroyMethodChannel take the exclusive write lock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    private final MethodChannel methodChannel;

    /**
     * Registers handleMethodCall on the channel immediately, so calls from Flutter can arrive as
     * soon as the constructor returns.
     */
    public MyMethodChannelHandler(BinaryMessenger messenger) {
        methodChannel = new MethodChannel(messenger, CHANNEL_NAME);
        methodChannel.setMethodCallHandler(this::handleMethodCall);
    }

    /**
     * Stops pending sends before disconnecting, then removes the entry even when no device was
     * found, so a missing or unknown ID is a harmless no-op.
     */
    public void clearOne(String deviceId) {
        NetDev netDev = getDev(deviceId);
        if (netDev != null) {
            Log.d(TAG, "调用了 clearOne: " + deviceId);
            netDev.clearSendData();
            netDev.disconnect();
        }
        removeDev(deviceId);
    }

    private NetDev getDev(String deviceId) {
        readLock.lock();
        try {
            return map.get(deviceId);
        } finally {
            readLock.unlock();
        }
    }

    private void putDev(String deviceId, NetDev netDev) {
        writeLock.lock();
        try {
            map.put(deviceId, netDev);
        } finally {
            writeLock.unlock();
        }
    }

    private void removeDev(String deviceId) {
        writeLock.lock();
        try {
            map.remove(deviceId);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Holds the write lock for the whole teardown, so no getDev, putDev or removeDev call can
     * interleave between disconnecting the devices, emptying the map and unregistering the
     * handler.
     */
    public void destroyMethodChannel() {
        writeLock.lock();
        try {
            for (NetDev net : map.values()) {
                net.disconnect();
            }
            map.clear();
            // After this, further calls from Flutter on this channel are no longer delivered to
            // handleMethodCall.
            methodChannel.setMethodCallHandler(null);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Dispatches on the method name; each branch answers through result, either directly or by
     * posting to the main looper, and an unrecognised name gets notImplemented.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            /* 初始化 p2P*/
            case "initP2P":
                boolean b_initTutkSdk = NetDevTutk.initSdk();//初始化 Tutk sdk
                boolean b_initSySdk = NetDevSy.initSdk("YOUR_SY_SDK_INIT_STRING");//初始化 Sy sdk
                Log.d(TAG, "INIT: initTutkSdk = " + b_initTutkSdk);
                Log.d(TAG, "INIT: initSySdk = " + b_initSySdk);
                // The reply code is decided on the main looper: both SDKs ready gives 0, a Tutk
                // failure gives -1 whatever Sy returned, and only a Sy failure gives -2; for
                // example Tutk true and Sy false yields -2, and both false yields -1.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (b_initTutkSdk && b_initSySdk) {
                        //TUTK SDK 和 SY SDK 都初始化成功
                        result.success(0);
                    } else if (!b_initTutkSdk) {
                        //TUTK SDK 初始化失败
                        result.success(-1);
                    } else {
                        //SY SDK 初始化失败
                        result.success(-2);
                    }
                });
                break;
            case "startTCPConnect":
                // A missing p2pId or p2pPort makes requireNonNull throw before any connection is
                // touched; p2pPort is unboxed into an int.
                String TCP_p2pId = Objects.requireNonNull(call.argument("p2pId"));
                Integer TCP_mode = Objects.requireNonNull(call.argument("p2pType"));
                int TCP_p2cPort = Objects.requireNonNull(call.argument("p2pPort"));

                // A connection already made for this p2pId is closed before it is replaced.
                clearOne(TCP_p2pId);
                NetDevTcp netDevTcp = new NetDevTcp();
                // The result is not answered in this branch; it is answered later by onConnect
                // with 0 or onDisconnect with -1.
                netDevTcp.connect(TCP_p2pId, TCP_p2cPort, true, new NetDev.CBNetEvent() {
                    @Override   //已经连接成功
                    public void onConnect(String addr, int port) {

                        /*将信息发送给Flutter*/
                        JSONObject jsonObject = getJsonObject(addr, port, true);
                        // The state string has the shape built by getJsonObject, for example
                        // {"addr":"a","port":8000,"state":true}.
                        safeInvoke("p2pState", jsonObject.toString());

                        Log.d("Lyx.", "p2p onConnect addr = : " + addr);
                        Log.d("Lyx.", "p2p onConnect port = : " + port);

                        // A Flutter result can be answered only once; after the first connect or
                        // disconnect reply, later events make success throw IllegalStateException,
                        // which is swallowed so repeated events still reach Flutter through
                        // safeInvoke.
                        try {
                            result.success(0);
                        } catch (IllegalStateException ignored) {
                        }
                    }

                    @Override   //连接断开
                    public void onDisconnect(String addr, int port) {
                        /*将信息发送给Flutter*/
                        JSONObject jsonObject = getJsonObject(addr, port, false);
                        safeInvoke("p2pState", jsonObject.toString());

                        Log.d("Lyx.", "p2p onDisconnect:  addr = " + addr);

                        try {
                            result.success(-1);
                        } catch (IllegalStateException ignored) {
                        }
                    }

                    @Override   // 以命令模式接收反馈
                    public void onRead(int msg_code, int sid, byte[] data, int data_size, String addr, int port) {

                        Log.d("Lyx.", "START onRead: msg_code = " + msg_code);
                        Log.d("Lyx.", "START onRead: data_size = " + data_size);

                        /*将信息发送给Flutter*/
                        byte[] byteData = Arrays.copyOfRange(data, 0, data_size);

                        Map<String, Object> msg = new ArrayMap<>();
                        msg.put("msg_code", msg_code);
                        msg.put("sid", sid);
                        msg.put("data", byteData);
                        msg.put("data_size", data_size);
                        msg.put("currAddr", addr);
                        msg.put("currPort", port);

                        safeInvoke("p2pOnRead", msg);
                    }

                    @Override   // 串流模式会先收到音视频信息，然后收到音视频数据，都由此方法接收.
                    public void onStreamRead(int msg_code, int sid, byte[] head, int head_size, byte[] data, int data_size, String addr) {
                        // Stream frames bypass the method channel: the header and payload arrays
                        // are posted as they are, without trimming to head_size or data_size, to
                        // whatever EventBus subscribers exist.
                        Map<String, Object> msg = new ArrayMap<>();
                        msg.put("msg_code", msg_code);
                        msg.put("sid", sid);
                        msg.put("frame", head);
                        msg.put("frame_size", head_size);
                        msg.put("data", data);
                        msg.put("data_size", data_size);
                        msg.put("currAddr", addr);

                        EventBus.getDefault().post(msg);
                    }
                });
                // The new connection is stored only after connect has been called.
                putDev(TCP_p2pId, netDevTcp);

                Log.d(TAG, "M_STARTTCPCONN handleMethodCall: map.size = " + map.size());
                break;

            case "startSYConnect":
                String SY_p2pId = Objects.requireNonNull(call.argument("p2pId"));
                Integer SY_mode = Objects.requireNonNull(call.argument("p2pType"));
                int SY_p2cPort = Objects.requireNonNull(call.argument("p2pPort"));

                // Same flow as the TCP branch: close any old connection for this ID, connect, and
                // store the new object afterwards.
                clearOne(SY_p2pId);
                NetDevSy netDevSy = new NetDevSy();
                // As in the TCP branch, the reply to Flutter comes only from onConnect (0) or
                // onDisconnect (-1), with later repeats swallowed.
                netDevSy.connect(SY_p2pId, SY_p2cPort, true, new NetDev.CBNetEvent() {
                    @Override            //已经连接成功
                    public void onConnect(String addr, int port) {

                        /*将信息发送给Flutter*/
                        JSONObject jsonObject = getJsonObject(addr, port, true);
                        safeInvoke("p2pState", jsonObject.toString());

                        Log.d("Lyx.", "p2p onConnect addr = : " + addr);
                        Log.d("Lyx.", "p2p onConnect port = : " + port);

                        try {
                            result.success(0);
                        } catch (IllegalStateException ignored) {
                        }
                    }

                    @Override            //连接断开
                    public void onDisconnect(String addr, int port) {
                        /*将信息发送给Flutter*/
                        JSONObject jsonObject = getJsonObject(addr, port, false);
                        safeInvoke("p2pState", jsonObject.toString());

                        Log.d("Lyx.", "p2p onDisconnect:  addr = " + addr);
                        try {
                            result.success(-1);
                        } catch (IllegalStateException ignored) {
                        }
                    }

                    @Override            //以命令模式接收反馈
                    public void onRead(int msg_code, int sid, byte[] data, int data_size, String addr, int port) {

                        Log.d("Lyx.", "START onRead: msg_code = " + msg_code);
                        Log.d("Lyx.", "START onRead: data_size = " + data_size);

                        /*将信息发送给Flutter*/
                        byte[] byteData = Arrays.copyOfRange(data, 0, data_size);

                        Map<String, Object> msg = new ArrayMap<>();
                        msg.put("msg_code", msg_code);
                        msg.put("sid", sid);
                        msg.put("data", byteData);
                        msg.put("data_size", data_size);
                        msg.put("currAddr", addr);
                        msg.put("currPort", port);

                        safeInvoke("p2pOnRead", msg);
                    }

                    @Override  // 串流模式会先收到音视频信息，然后收到音视频数据，都由此方法接收.
                    public void onStreamRead(int msg_code, int sid, byte[] head, int head_size, byte[] data, int data_size, String addr) {

                        // Header and payload are forwarded untrimmed on the EventBus, keyed like
                        // the TCP stream message without a port.
                        Map<String, Object> msg = new ArrayMap<>();
                        msg.put("msg_code", msg_code);
                        msg.put("sid", sid);
                        msg.put("frame", head);
                        msg.put("frame_size", head_size);
                        msg.put("data", data);
                        msg.put("data_size", data_size);
                        msg.put("currAddr", addr);

                        EventBus.getDefault().post(msg);
                    }
                });
                putDev(SY_p2pId, netDevSy);

                Log.d(TAG, "M_STARTSYCONN handleMethodCall: map.size = " + map.size());
                break;

            case "startTutkConnect":
                String TUTK_p2pId = Objects.requireNonNull(call.argument("p2pId"));
                Integer TUTK_mode = Objects.requireNonNull(call.argument("p2pType"));
                int TUTK_p2cPort = Objects.requireNonNull(call.argument("p2pPort"));

                // Unlike the TCP and Sy branches, the Tutk object is stored in the map before
                // connect is called, and connect receives port 0 instead of the p2pPort argument.
                clearOne(TUTK_p2pId);
                NetDevTutk tutkNetDev = new NetDevTutk();
                Log.d(TAG, "handleMethodCall: M_STARTTUTKCONN_netDev = " + tutkNetDev.toString()
                        + " ; M_STARTTUTKCONN_p2pId = " + TUTK_p2pId);
                putDev(TUTK_p2pId, tutkNetDev);
                // The callbacks capture tutkNetDev, so their log lines identify which connection
                // object raised the event.
                tutkNetDev.connect(TUTK_p2pId, 0, true, new NetDev.CBNetEvent() {
                    @Override                        //已经连接成功
                    public void onConnect(String addr, int port) {
                        /*将信息发送给Flutter*/
                        JSONObject jsonObject = getJsonObject(addr, port, true);
                        safeInvoke("p2pState", jsonObject.toString());

                        Log.d("Lyx.", "p2p onConnect addr = : " + addr + "this = " + tutkNetDev.toString());
                        Log.d("Lyx.", "p2p onConnect port = : " + port);

                        try {
                            // Only the first of these replies reaches Flutter; later ones throw
                            // IllegalStateException and are ignored.
                            result.success(0);
                        } catch (IllegalStateException ignored) {
                        }
                    }

                    @Override                        //连接断开
                    public void onDisconnect(String addr, int port) {
                        /*将信息发送给Flutter*/
                        JSONObject jsonObject = getJsonObject(addr, port, false);
                        safeInvoke("p2pState", jsonObject.toString());

                        Log.d("Lyx.", "p2p onDisconnect addr = : " + addr + "this = " + tutkNetDev.toString());
                        try {
                            result.success(-1);
                        } catch (IllegalStateException ignored) {
                        }
                    }

                    @Override                        //以命令模式接收反馈
                    public void onRead(int msg_code, int sid, byte[] data, int data_size, String addr, int port) {

                        Log.d("Lyx.", "START onRead: msg_code = " + msg_code);
                        Log.d("Lyx.", "START onRead: data_size = " + data_size);

                        /*将信息发送给Flutter*/
                        byte[] byteData = Arrays.copyOfRange(data, 0, data_size);
                        Map<String, Object> msg = new ArrayMap<>();
                        msg.put("msg_code", msg_code);
                        msg.put("sid", sid);
                        msg.put("data", byteData);
                        msg.put("data_size", data_size);
                        msg.put("currAddr", addr);
                        msg.put("currPort", port);

                        safeInvoke("p2pOnRead", msg);
                    }

                    @Override                          // 串流模式会先收到音视频信息，然后收到音视频数据，都由此方法接收.
                    public void onStreamRead(int msg_code, int sid, byte[] head, int head_size, byte[] data, int data_size, String addr) {
                        Log.d(TAG, "onStreamRead: + " + data_size);
                        Map<String, Object> msg = new ArrayMap<>();
                        msg.put("msg_code", msg_code);
                        msg.put("sid", sid);
                        msg.put("frame", head);
                        msg.put("frame_size", head_size);
                        msg.put("data", data);
                        msg.put("data_size", data_size);
                        msg.put("currAddr", addr);

                        // Stream data for Tutk also goes only to the EventBus, logged by payload
                        // size first.
                        EventBus.getDefault().post(msg);
                    }
                });
                Log.d(TAG, "M_STARTTUTKCONN handleMethodCall: map.size = " + map.size());
                break;

            // Answers nothing, so a Flutter caller of this method receives no reply.
            case "p2pReconnect":
                break;

            case "p2pDeleteConnect":
                // The ID "-1" selects every stored connection; any other value closes just that
                // one.
                String deviceId = Objects.requireNonNull(call.argument("deleteId"));
                if (deviceId.equals("-1")) {
                    /* 关闭连接 */
                    for (Map.Entry<String, NetDev> tmp : map.entrySet()) {
                        NetDev dev = tmp.getValue();
                        dev.disconnect();
                    }
                    map.clear();
                } else {
                    clearOne(deviceId);
                }
                // The reply is always 0, whether or not any device was found to close.
                new Handler(Looper.getMainLooper()).post(() -> result.success(0));
                break;

            case "p2pSendByteData":
                byte[] byte_sendData = Objects.requireNonNull(call.argument("p2pSendData"));
                // devId is not null-checked; a missing ID is looked up as is and, when nothing is
                // stored under it, the send is skipped and -1 is returned.
                String byte_deviceId = call.argument("devId");
                int byte_cmdIndex = Objects.requireNonNull(call.argument("msgCode"));

                NetDev netDev;
                int len = byte_sendData.length;
                boolean bResult = false;
                Log.d(TAG, "SendCommonData mDevId = " + byte_deviceId);
                Log.d(TAG, "p2pSend len = " + len);

                netDev = getDev(byte_deviceId);
                if (netDev != null) {
                    // The message code from Flutter is passed through unchanged with 0 as the
                    // second argument; bResult stays false when no device is found.
                    bResult = netDev.sendData(byte_cmdIndex, 0, byte_sendData);
                    Log.d(TAG, "netDev.info = " + netDev.getConnectInfo());
                    Log.d(TAG, "mGetNetDev.sendData = " + bResult);
                } else {
                    Log.d(TAG, "mNetDev 为空");
                }
                // Copied into an effectively final local so the lambda posted to the main looper
                // can capture it; true becomes 0 and false becomes -1.
                boolean finalBResult = bResult;
                new Handler(Looper.getMainLooper()).post(() -> result.success(finalBResult ? 0 : -1));
                break;

            case "p2pStartLogin":
                byte[] byte_p2p_startLoginData = Objects.requireNonNull(call.argument("loginData"));
                String devId = call.argument("devId");
                NetDev mGetNetDev = getDev(devId);
                Log.d(TAG, "configureFlutterEngine: 运行到 M_P2P_START_LOGIN devId = " + devId);
                // An unknown devId or a failed send is answered -1, as in p2pSendByteData.
                if (mGetNetDev != null) {
                    // Login data goes out with the fixed message code 496; unlike p2pSendByteData
                    // this reply is given directly on the calling thread rather than posted.
                    if (mGetNetDev.sendData(496, 0, byte_p2p_startLoginData)) {
                        //登录
                        result.success(0);
                    } else {
                        result.success(-1);
                    }
                } else {
                    Log.d(TAG, "configureFlutterEngine: mNetDev 为空");
                    result.success(-1);
                }
                break;

            default:
                Log.d(TAG, "handleMethodCall: 走了notImplemented");
                result.notImplemented();
                break;
        }
    }

    /**
     * Every use creates a fresh Handler on the main looper, so posted work runs on the main thread
     * in posting order.
     */
    private void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * invokeMethod always runs on the main looper, whichever thread the connection callback that
     * calls this method runs on.
     */
    private void safeInvoke(String method, Object msg) {
        postToMain(() -> methodChannel.invokeMethod(method, msg));
    }

    /**
     * Builds the state message with keys addr, port and state; if a put throws JSONException the
     * error is only logged and the partly filled object is still returned, for example an empty
     * object if the first put fails.
     */
    private JSONObject getJsonObject(String addr, int port, boolean isConnect) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("addr", addr);
            jsonObject.put("port", port);
            jsonObject.put("state", isConnect);
        } catch (JSONException e) {
            Log.d(TAG, "onConnect: JSONException");
        }
        return jsonObject;
    }
}
