/*
 * Holds the string names used for the Flutter channels, method calls and arguments that link the
 * Flutter side to the Android side, plus the codes returned by parse_net. It also offers stateless
 * static helpers: one formats a Unix time in seconds, one turns bytes into hex, one sleeps a given
 * number of milliseconds, one sorts a device id into a connection type and one creates a folder.
 * The only shared data are compile-time constants, so the helpers can be called in any order and
 * from any thread.
 */
package com.vs98.ecamv3;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyConstants {

    /**
     * Shared log tag; createPath logs under it.
     */
    public static final String TAG = "Lyx.";
    public static final String CHANNEL = "samples.flutter.dev/scan";
    public static final String SCAN_CALLBACK_CHANNEL = "samples.flutter.dev/scan_callback";
    public static final String INIT_CHANNEL = "init_channel";
    public static final String OPEN_STATE = "open_state";
    public static final String ALLOW_STATE = "allow_state";
    public static final String OPEN_STATE_INFO = "open_state_info";
    public static final String ALLOW_STATE_INFO = "allow_state_info";

    public static final String SET_FULLSCREEN = "setFullScreen";

    //入参
    public static final String ARGU_SSID="SetWifiSsId";
    public static final String ARGU_PASS="SetWifiPass";
    public static final String ARGU_WIFIWAITTIME="SetWifiWaitTime";
    public static final String ARGU_WAITTIME="waitTime";

    //flutter跟android通信
    public static final String M_INTI_ALL="initP2P";
    public static final String M_P2P_START_LOGIN="p2pStartLogin";
    public static final String M_P2P_SEND_DATA="p2pSendByteData";
    public static final String M_P2P_STREAM_READ="p2pOnStreamRead";
    public static final String M_CHOICESTREAM="choiceStream";
    public static final String M_DELETE_CONN="p2pDeleteConnect";
    public static final String M_RECONN="p2pReconnect";
    public static final String P2P_CHANNEL="samples.flutter.p2p";
    public static final String M_LOCALPLAYTIME="localPlayTime";
    public static final String M_LOCALPLAYCURRTIME="localPlayCurrTime";
    public static final String M_LOCALPLAYCURRSTATE="localPlayCurrState";
    public static final String M_PLAYERAUDIOINIT="PlayerAudioInit";
    public static final String M_PLAYERSETPLAYMODE="PlayerSetPlayMode";
    public static final String M_PLAYERVIDEOINIT="PlayerVideoInit";
    public static final String M_PLAYLOCALFILE="PLayLocalFile";
    public static final String M_PLAYLOCALFILEACTION="PLayLocalFileAction";
    public static final String M_PLAYLOCALFILESEEK="PLayLocalFileSeekTime";
    public static final String M_VIEWTOUCHEVENT="viewTouchEvent";
    public static final String M_P2PSTATE="p2pState";
    public static final String M_GETCURRTIME="playerGetCurrTime";
    public static final String M_PLAYERCAPTURE="PlayerCaptureImage";
    public static final String M_PLAYERRECORD="PlayerStartRecord";
    public static final String M_PLAYSTREAM="getMessageFromFlutterView";
    public static final String M_STARTORSTOPPLAY="startOrStopPlay";
    public static final String M_STARTORSTOPSOUND="startOrStopSound";
    public static final String M_STARTTALK="startOrStopTalk";
    public static final String M_STARTREPLAY="startReplay";
    public static final String M_REPLAYSTREAM="replayStream";
    public static final String M_REPLAYPAUSE="sendReplayPause";
    public static final String M_REPLAYSEEK="sendReplaySeek";
    public static final String M_REPLAYSPEED="sendReplaySpeed";
    public static final String M_P2PONREAD="p2pOnRead";

    public static final String M_ORIENTATION="orientation";
    public static final String M_TOROTATE="toRotate";

    public static final String M_PLAYEROPENFILE="PlayerOpenFile";
    public static final String M_PLAYEROPENFILEMAC="PlayerOpenFileMac";
    public static final String M_PLAYEROPENFILETIME="PlayerOpenFileTime";

    public static final String M_LANSETWIFIPARAM="lanSetWifiParam";
    public static final String M_LANSEARCHSTART="lanSearchStart";
    public static final String M_LANSEARCHSTOP="lanSearchStop";
    public static final String M_PLAYERCAPTURE_ITEM="PlayerStartCaptureItem";
    public static final String M_PLAYERRECORD_ITEM="PlayerStartRecordItem";
    public static final String M_STARTTUTKCONN="startTutkConnect";
    public static final String M_STARTSYCONN="startSYConnect";
    public static final String M_STARTTCPCONN="startTCPConnect";
    public static final String P2P_EVENT_CHANNEL="samples.flutter.p2pEventChannel";

    /**
     * 连接类型
     */
    public static final class NetType {

        /**未知来源*/
        public static final int DNT_UNKNOW = 0;
        /**本地局域网*/
        public static final int DNT_VSS = 1;
        /**P2P服务器*/
        public static final int DNT_P2P_SY = 2;
        /**TUTK服务器*/
        public static final int DNT_P2P_TUTK = 3;
    }

    /**
     * The input is in seconds, so it is scaled to milliseconds first. For example, 86400 becomes
     * 86400000 ms, one day after the epoch. The result is formatted in the device's default time
     * zone and locale. A new SimpleDateFormat is built on each call because that class is not
     * thread-safe.
     */
    public static String convertUnixToNormal(long unixTimestamp,String format){
        Date date = new Date(unixTimestamp * 1000L); // *1000 to convert to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * 格式化字节数组为十六进制字符串
     *
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    public static String bytesToHexString(byte[] bytes) {
        // Each byte adds exactly two uppercase hex digits, so the output length is twice the input
        // length, and an empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a negative byte, %02X prints its unsigned value, so -1 becomes "FF" and {0x0A,
            // -1} becomes "0AFF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * 毫秒级休眠
     *
     * @param ms 毫秒
     * @return true : 休眠成功
     */
    public static boolean msSleep(int ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            // False means an interrupt cut the sleep short, so the wait may have lasted less than
            // ms.
            return false;
        }
    }

    /**
     * 解析网络号
     *
     * @param baseNo ip地址、mac地址、uid地址
     * @return 网络类型  {@link MyConstants.NetType}
     */

    public static int parse_net(String baseNo) {

        // 长度为20且以111A结尾的视为TUTK UID
        if (baseNo.length() == 20 && baseNo.endsWith("111A")) {
            // A 20-character id ending in "111A" is treated as a TUTK UID before any other rule,
            // so dashes inside such an id never make it DNT_P2P_SY.
            return NetType.DNT_P2P_TUTK;
        }
        int cnt = 0;
        for (int i = 0; i < baseNo.length(); i++) {
            if (baseNo.charAt(i) == '-') {
                cnt++;
                if (cnt == 2) {
                    return NetType.DNT_P2P_SY;
                }
            } else if (baseNo.charAt(i) == ':' || baseNo.charAt(i) == '.') {
                return NetType.DNT_VSS;
            }
        }

        // A string with fewer than two dashes and no ':' or '.' gives DNT_UNKNOW; the empty string
        // is one such case.
        return NetType.DNT_UNKNOW;
    }

    /**
     * Runs in native code through JNI, so a call throws UnsatisfiedLinkError unless a library with
     * a matching symbol has been loaded first.
     */
    @SuppressWarnings({"JniMissingFunction", "ConstantConditions"})
    public static native int lanSetWifiParam(int videoChn, String ssid, String password);


    /**
     * Returns true only when this call created the folder, together with any missing parents. A
     * path that already exists returns false, even when it is a folder, so callers cannot read
     * false as meaning the folder is missing.
     */
    public static boolean createPath(String path)
    {
        boolean fileState = false;
        File myPath = new File(path);

        if (!myPath.exists()) {
            if (myPath.mkdirs())//成功
            {
                Log.d(MyConstants.TAG, "文件夹创建成功: ");
                fileState = true;
            } else//失败
            {
                Log.d(MyConstants.TAG, "文件夹创建失败: ");
            }
        }
        else {
            Log.d(MyConstants.TAG, "文件夹已存在: ");
        }

        return fileState;
    }




}
