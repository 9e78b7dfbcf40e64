/*
 * Base for device connections. It frames outgoing messages and parses incoming ones, while
 * subclasses supply the transport through connect, disconnect, readFully and getConnectInfo.
 * sendData and sendData2 build a 12-byte header plus body into a ByteBuffer, add it to mCmdList
 * under mCmdLock, and then notify on mCmdEvent so a waiting sender can take it. client_recv is the
 * receive loop. It reads a header, checks it, reads an optional 16-byte frame-info block, reads
 * the rest of the body, and passes each packet to the CBNetEvent. Both paths do nothing until mRun
 * and mSndRun are both true, and they stop once either flag becomes false.
 */
package com.vs98.manager;

import android.util.Log;

import com.vs98.PlaySDK.CppStruct;
import com.vs98.Structs.StructClass;
import com.vs98.Structs.StructField;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 设备连接接口
 */
public abstract class NetDev {

    private long lastTs;
    /** 连接地址 */
    protected String mAddr;
    /** 连接端口 */
    protected int mPort;
    /** 线程运行标志 */
    protected boolean mRun = false;
    /** 发送线程运行标志 */
    protected boolean mSndRun = false;
    /** 断线重联标志 */
    protected boolean mAutoRecon;
    /** 重联超时时间 */
    protected long mReconnTm;
    /** 事件回调 */
    protected CBNetEvent mNetEvent;

    /** AES加密解密密钥 */
    public static final String AES_KEY = "YOUR_AES_KEY_16B";

    /** 接收发数据缓冲区(强制) */
    public static final int BUF_SIZE = 512 * 1024;

    /** VSS协议 */
    public static final class VSS {



        /**
         * The version that every header must carry in the low byte of v_b; client_recv rejects any
         * other value.
         */
        public static final int VSS_VER = 1;
        /**
         * The check value written into every outgoing header and required in every incoming one.
         */
        public static final int VSS_CHECK = 22099;
        /**
         * Matches the fields of VS_MSG_HEAD_S: two shorts and two ints, 2+2+4+4 = 12 bytes.
         */
        public static final int MSG_HEAD_SIZE = 12;
        /**
         * Size of the frame-info block that follows the header when msg_code is 17 or less; it
         * counts toward the header's body length.
         */
        public static final int FRAME_INFO_SIZE = 16;
    }


    /**
     * 连接监听接口
     */
    public interface CBNetEvent {


        /**
         * 连接成功
         *
         * @param addr 连接地址
         * @param port 连接端口
         */
        void onConnect(String addr, int port);

        /**
         * 连接断开
         *
         * @param addr 连接地址
         * @param port 连接端口
         */
        void onDisconnect(String addr, int port);

        /**
         * 读取到完整数据包
         * （该回调为实时视频回传上层，memcpy开销比较大
         * 上层最好调用streamRead，裸流回传）
         *
         * @param msg_code 消息编号
         * @param sid      回话SID
         * @param body     数据包体
         * @param body_len b包体长度
         */
        void onRead(int msg_code, int sid, byte[] body, int body_len, String mac, int frameType);

        /**
         * 读取到完整裸流数据
         *
         * @param msg_code 消息编号
         * @param sid      回话SID
         * @param frame    帧头
         * @param frame_len 帧头帧长度
         * @param body     包体
         * @param body_len b包体长度
         */
        void onStreamRead(int msg_code, int sid, byte[] frame, int frame_len, byte[] body, int body_len, String mac);
    }

    /**
     * Serialized and parsed by CppStruct in StructField order, so the field order here is the wire
     * order and must not change.
     */
    @StructClass
    public final static class VS_MSG_HEAD_S {
        /** 校验值 */
        @StructField(order = 0)
        public short check;
        /** message标识 */
        @StructField(order = 1)
        public short msg_code;
        /** 1 | (body_len << 8) */
        @StructField(order = 2)
        public int v_b;
        /** 会话SID */
        @StructField(order = 3)
        public int sid;

        /**
         * Keeps only the low 8 bits. For example, v_b = 25601 (1 | 100 << 8) gives version 1.
         */
        public int getVersion() {
            return v_b & 0x000000FF;
        }

        /**
         * The shift is arithmetic, so 25601 >> 8 gives 100. A value of 2^23 or more would have set
         * the sign bit of v_b and would read back as negative.
         */
        public int getBodyLen() {
            return v_b >> 8;
        }

        /**
         * body_len must stay below 2^23 bytes, because larger values overflow the int when shifted
         * left by 8.
         */
        public void setBodyLen(int body_len) {
            // The version is always VSS_VER, which client_recv requires.
            v_b = VSS.VSS_VER | (body_len << 8);
        }
    }

    /**
     * 发送数据
     *
     * @param msg_code 消息编号
     * @param sid      回话SID
     * @param body     包体
     * @return true : 发送成功
     */
    public boolean sendData(int msg_code, int sid, byte[] body) {
        // Sends a header and body with no second part.
        return sendData2(msg_code, sid, body, null);
    }

    /**
     * 发送数据
     *
     * @param msg_code 消息编号
     * @param sid      回话SID
     * @param body     包体
     * @param body2    第二部分包体
     * @return true : 发送成功
     */
    public boolean sendData2(int msg_code, int sid, byte[] body, byte[] body2) {

        // Nothing is queued unless both flags are set; false then means the message was dropped,
        // not delayed.
        if (!mSndRun || !mRun) {
            return false;
        }

        NetDev.VS_MSG_HEAD_S msgHeadS = new NetDev.VS_MSG_HEAD_S();
        msgHeadS.check = VSS.VSS_CHECK;
        msgHeadS.msg_code = (short) msg_code;
        msgHeadS.sid = sid;

        // Null parts count as zero bytes. For example, a 10-byte body and a 6-byte body2 give
        // body_len 16 and a 28-byte buffer.
        int body_len = 0;
        if (body != null) {
            body_len += body.length;
        }
        if (body2 != null) {
            body_len += body2.length;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(NetDev.VSS.MSG_HEAD_SIZE + body_len);
        // Must run before toBuffer so that the serialized v_b holds the length.
        msgHeadS.setBodyLen(body_len);
        byteBuffer.put(CppStruct.toBuffer(msgHeadS));
        if (body != null) {
            byteBuffer.put(body);
        }
        if (body2 != null) {
            byteBuffer.put(body2);
        }
        // The lock guards mCmdList, which clearSendData also changes.
        mCmdLock.lock();
        mCmdList.add(byteBuffer);
        mCmdLock.unlock();
        // notify must be called while holding the monitor of mCmdEvent, or it throws
        // IllegalMonitorStateException; it wakes at most one waiting thread.
        synchronized (mCmdEvent) {
            mCmdEvent.notify();
        }

        return true;
    }

    protected Object mCmdEvent = new Object();
    /**
     * Filled with complete frames in the order sendData2 is called.
     */
    protected List<ByteBuffer> mCmdList = new ArrayList<>();
    protected ReentrantLock mCmdLock = new ReentrantLock();

    public abstract boolean connect(String addr, int port, boolean autoReconn, CBNetEvent cb);

    public abstract void disconnect();

    /**
     * client_recv expects this to fill exactly buf_len bytes from the start of buf, or to throw
     * IOException.
     */
    public abstract void readFully(byte[] buf, int buf_len) throws IOException;

    public abstract String getConnectInfo();

    /**
     * Discards queued frames that have not yet been taken; it does not affect a frame already
     * removed from the list.
     */
    public void clearSendData() {
        mCmdLock.lock();
        mCmdList.clear();
        mCmdLock.unlock();
    }

    /**
     * 读取数据线程
     *
     * @param tag      日志TAG
     * @param mac      数据来源标识
     * @param role     数据来源角色
     * @return >=   0: 接收线程正常退出
     * <   0: 接收异常退出
     */
    public int client_recv(String tag, String mac, int role) {

        NetDev.VS_MSG_HEAD_S msgHeadS = null;
        byte[] head = new byte[NetDev.VSS.MSG_HEAD_SIZE];
        byte[] frame_info = new byte[NetDev.VSS.FRAME_INFO_SIZE];
        // Starts at BUF_SIZE (512 KiB), grows when a larger packet arrives, and is reused for
        // every packet.
        byte[] body = new byte[NetDev.BUF_SIZE];
        int frame_len;

        // The flags are checked only between packets, so a readFully that is blocked keeps waiting
        // even after they are cleared.
        while (mRun && mSndRun) {

            // 读取帧头
            try {
                readFully(head, NetDev.VSS.MSG_HEAD_SIZE);
            } catch (IOException e) {
                eLog(tag, 0, e.getMessage());
                Log.d(tag, "NetDev.221: ");
                return -1;
            }
            msgHeadS = CppStruct.fromBuffer(head, NetDev.VS_MSG_HEAD_S.class);
            if (msgHeadS.check != NetDev.VSS.VSS_CHECK || msgHeadS.getVersion() != NetDev.VSS.VSS_VER) {
                eLog(tag, 0, " check or version error.");
                Log.d(tag, "NetDev.230: ");
                return -1;
            }

            // 读取分帧信息
            frame_len = 0;
            // msg_code is a signed short, so negative codes also take this path and read frame
            // info.
            if (msgHeadS.msg_code <= 17) {
                try {
                    readFully(frame_info, NetDev.VSS.FRAME_INFO_SIZE);
                    frame_len = NetDev.VSS.FRAME_INFO_SIZE;
                } catch (IOException e) {
                    eLog(tag, 0, e.getMessage());
                    Log.d(tag, "NetDev.242: ");
                    return -1;
                }
            }

            // 读取剩余包体
            if (msgHeadS.getBodyLen() > 4194304) {
                eLog(tag, 0, " body_len(>4M)=%d", msgHeadS.getBodyLen());
                Log.d(tag, "NetDev.253: ");
                return -1;
            }
            // The body length includes the frame info. A length of 10 with frame_len 16 would
            // leave a negative remainder, so it is rejected.
            if (msgHeadS.getBodyLen() < frame_len) {
                eLog(tag, 0, " body_len(<frame_len)=%d", msgHeadS.getBodyLen());
                return -1;
            }
            if (msgHeadS.getBodyLen() > body.length) {
                Log.d(tag,": 如果报文体过大,重新分配");
                // Allows 100 KiB of headroom. For example, a body length of 600000 exceeds 524288,
                // so the new array holds 702400 bytes.
                byte[] new_body = new byte[msgHeadS.getBodyLen() + 100 * 1024];
                if (body != null) {
                    System.arraycopy(body, 0, new_body, 0, body.length);
                }
                body = new_body;
            }
            try {
                // Fills body from index 0 with only the part after the frame info. For example, a
                // body length of 1016 with frame_len 16 reads 1000 bytes.
                readFully(body, msgHeadS.getBodyLen() - frame_len);
            } catch (IOException e) {

                Log.d(tag, "body.length 2: "+body.length);
                Log.d(tag, "msgHeadS.getBodyLen() 2: "+msgHeadS.getBodyLen());
                Log.d(tag, "frame_len 1: "+frame_len);

                eLog(tag, 0, e.getMessage());
                Log.d(tag, "NetDev.273: "+Log.getStackTraceString(e));
                return -1;
            }

            // frame_info and body are overwritten by the next packet, so callbacks must copy any
            // bytes they keep after returning.
            if (mNetEvent != null) {
                if (frame_len > 0) {
                    mNetEvent.onStreamRead(msgHeadS.msg_code, msgHeadS.sid, frame_info, frame_len, body, msgHeadS.getBodyLen() - frame_len, mac);
                } else {
                    // The role argument is passed in the frameType slot of onRead.
                    mNetEvent.onRead(msgHeadS.msg_code, msgHeadS.sid, body, msgHeadS.getBodyLen(), mac, role);
                }
            }
        }

        // Reached only when mRun or mSndRun was cleared between packets.
        return 0;
    }

    /**
     * Any formatting failure is swallowed, such as a null message from getMessage or arguments
     * that do not match the format, so that log line is simply lost.
     */
    public static void eLog(String tag, int errcode, String data, Object... args) {
        try {
            Log.w(tag,"eLog: errCode[" + errcode + "], " + String.format(data, args));
        }catch (Exception e){

        }
    }

    public static void iLog(String tag, String data, Object... args) {
        try {
            Log.i(tag,"iLog: " + String.format(data, args));
        }catch (Exception e){

        }
    }

    /**
     * Truncates to whole seconds since the epoch.
     */
    public static long now_sec() {
        return System.currentTimeMillis() / 1000;
    }
}
