/*
 * Connects to a device by its identifier through the PPCS peer-to-peer library and runs each
 * session on two threads. connect() starts a receive thread that moves through three states:
 * connect, start the sender, then receive. The sender thread drains the inherited command list
 * onto data channel 0, and the receive thread hands reading to the inherited client_recv. When
 * client_recv returns, client_close tears the session down and either schedules a retry 10 s later
 * or ends the thread. Both threads and disconnect() share s_fd, mRun and mSndRun, and a static
 * counter of live receive threads lets deinitSdk wait before the library is deinitialized.
 */
package com.vs98.manager;

import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_NetInfo;
import com.p2p.pppp_api.st_PPCS_Session;
import com.vs98.ecamv3.MyConstants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class NetDevSy extends NetDev {
    private final static String TAG = "NetDevSy";
    /**
     * Seconds added to now_sec() to get the next connect time, both after a failed attempt and
     * after a dropped session.
     */
    private static final int RECONNECT_INTERVEL = 10;
    /**
     * Length of mRecvBuf, the scratch buffer readFully uses for every read after the first one of
     * a request.
     */
    private static final int RECV_DATA_SIZE = 65536;
    /**
     * Channel used by every read, write and buffer check on an open session.
     */
    private static final byte SY_DEF_DATA_CH = 0;


    /**
     * Marks "no session open". client_connect also returns it on failure, so every negative
     * library result becomes this one value.
     */
    private final static int INVALID_VALUE = -1;
    //会话句柄
    private int s_fd = INVALID_VALUE;
    //接受缓冲区
    private byte mRecvBuf[] = null;

    /**
     * Number of receive threads currently inside run(). It is raised on entry and lowered as the
     * last step, and deinitSdk polls it until it reaches zero.
     */
    private static final AtomicInteger s_con_num = new AtomicInteger();

    private static class SyReciveRunnable implements Runnable {
        private static final int SYC_ST_CONNECT = 0;
        private static final int SYC_ST_RECV = 3;
        private static final int SYC_ST_SEND_THREAD = 2;
        private NetDevSy owner;

        public SyReciveRunnable(NetDevSy owner) {
            this.owner = owner;
        }
        //连接实现
        private int client_connect(String uid) {
            // The init string is chosen from the part of the uid before the first '-': a prefix
            // containing PPDH or PPDS gets one string, PPDA another, and any other prefix or a uid
            // without '-' gets the default. For example, "PPDS-123" gives snCode "PPDS" and the
            // first string.
            int ret = 0;
            String init_str;

            if (uid.contains("-")) {
                final String snCode = uid.substring(0,uid.indexOf("-"));
                Log.d(TAG, "client_connect: part1 = "+snCode);
                if (snCode.contains("PPDH") || snCode.contains("PPDS")){
                    init_str = "{\"InitString\":\"EBGDEIBIKDJPGDJLELHBFMEDHGNMHPMJHOFCABDCADILKHKMDOBGDNPLGFKLICLBBJNPKPDHPLNEBICCIK\",\"0x7X_Timeout\":30,\"AllowRP2P\":1}";
                } else if (snCode.contains("PPDA")){
                    init_str= "{\"InitString\":\"EBHPFMBGLAIJGOIOFIHOFCFAGFNCHGMAHMFEBMDDAKJPLFKBDBAHCJPBGKLIJCLOAPMKKGDOOOMIBCCBJFNKJA\",\"0x7X_Timeout\":30,\"AllowRP2P\":1}";
                }else {
                    init_str= String.format("{\"InitString\":\"%s\",\"0x7X_Timeout\":30,\"AllowRP2P\":1}",
                            "EBGAEIBIKHJJGFJKEOGCFAEPHPMAHONDGJFPBKCPAJJMLFKBDBAGCJPBGOLKIKLKAJMJKFDOOFMOBECEJIMM");
                }
            }else {
                init_str= String.format("{\"InitString\":\"%s\",\"0x7X_Timeout\":30,\"AllowRP2P\":1}",
                        "EBGAEIBIKHJJGFJKEOGCFAEPHPMAHONDGJFPBKCPAJJMLFKBDBAGCJPBGOLKIKLKAJMJKFDOOFMOBECEJIMM");
            }
            // A negative return is a library error code, which is logged and replaced by
            // INVALID_VALUE. A non-negative return is the session handle.
            if ((ret = PPCS_APIs.PPCS_ConnectByServer(uid    //目标设备标识
                                                        , (byte) 122  //数据通道
                                                        , 0
                                                        , init_str         //设备连接串
            )) < 0) {
                eLog(TAG, 0, "uid=%s, PPCS_Connect=%d", uid, ret);
                return INVALID_VALUE;
            }
            iLog(TAG, "client_connect uid=%s, s_fd=%d",uid, ret);
            return ret;
        }

        /**
         * Clears mSndRun so the sender and readFully loops stop, then drops queued commands under
         * mCmdLock so none of them go out on the next session. Only after that is the handle
         * closed.
         */
        private void client_close() {
            // This runs only from the receive state, after onConnect, so onDisconnect is raised
            // once per established session, even when a failed send has already cleared mSndRun.
            boolean online = true;

            owner.mSndRun = false;
            owner.mCmdLock.lock();
            owner.mCmdList.clear();
            owner.mCmdLock.unlock();

            // Locked on owner because disconnect() may close the same handle from the caller's
            // thread. Checking and clearing inside the lock keeps PPCS_Close from running twice on
            // one handle.
            synchronized (owner) {
                if (owner.s_fd != INVALID_VALUE) {
                    PPCS_APIs.PPCS_Close(owner.s_fd);
                    owner.s_fd = INVALID_VALUE;
                }
            }
            // With auto-reconnect on, the next attempt is pushed 10 s past the drop.
            // Without auto-reconnect the thread ends with its session.
            if (owner.mAutoRecon) {
                owner.mReconnTm = now_sec() + RECONNECT_INTERVEL;
            } else {
                owner.mRun = false;
            }
            if (online && (null != owner.mNetEvent)) {
                owner.mNetEvent.onDisconnect(owner.mAddr, owner.mPort);
            }
        }

        /**
         * mRun is set by connect(). The loop runs until disconnect() clears it.
         */
        @Override
        public void run() {
            // Counted before the loop, so deinitSdk also waits while this thread is only retrying
            // connects.
            s_con_num.incrementAndGet();

            int state = SYC_ST_CONNECT;

            // mRun is read once per state step, so clearing it takes effect only after the current
            // step, including a blocking client_recv, returns.
            while (owner.mRun) {
                switch (state) {
                    case SYC_ST_CONNECT: {
                        long cur_sec = now_sec();
                        // An attempt is made only while no session is open and the retry time has
                        // passed. Otherwise this state polls every 200 ms.
                        if ((owner.s_fd == INVALID_VALUE) && cur_sec > owner.mReconnTm) {
                            int s_fd = client_connect(owner.mAddr);
                            if (s_fd != INVALID_VALUE) {
                                owner.s_fd = s_fd;
                                // continue skips the 200 ms sleep, so the sender starts right
                                // after the connect succeeds.
                                state = SYC_ST_SEND_THREAD;
                                continue;
                            } else {
                                // Example: a failed attempt at second 100 sets mReconnTm to 110,
                                // so the next attempt runs once now_sec() exceeds 110.
                                owner.mReconnTm = cur_sec + RECONNECT_INTERVEL;
                            }
                        }
                        MyConstants.msSleep(200);
                    }
                    break;

                    case SYC_ST_SEND_THREAD: {
                        //启动发送线程
                        owner.mSndRun = true;
                        new Thread(new SySendRunnable(owner)
                                , String.format("SySendRunnable(id=%s, ch=%d)"
                                , owner.mAddr, owner.mPort)).start();
                        // onConnect is raised only after the sender thread has been started.
                        if (null != owner.mNetEvent) {
                            owner.mNetEvent.onConnect(owner.mAddr, owner.mPort);
                        }
                        state = SYC_ST_RECV;
                    }
                    break;

                    case SYC_ST_RECV: {
                        // The buffer is kept across reconnects and released only when this thread
                        // exits. readFully relies on it being allocated here before any session
                        // read.
                        if (null == owner.mRecvBuf) {
                            owner.mRecvBuf = new byte[RECV_DATA_SIZE];
                        }
                        //接受循环
                        owner.client_recv("NetDevSy",owner.mAddr,owner.mPort);
                        //关闭连接
                        client_close();
                        state = SYC_ST_CONNECT;
                    }
                    break;
                }
            }
            owner.mRun = false;
            // Runs after the loop: a session opened after disconnect() is closed, queued data is
            // dropped and the buffer freed.
            synchronized (owner) {
                if (owner.s_fd != INVALID_VALUE) {
                    PPCS_APIs.PPCS_Close(owner.s_fd);
                    owner.s_fd = INVALID_VALUE;
                }
            }
            // Drops anything still queued through the inherited clearSendData.
            owner.clearSendData();

            owner.mRecvBuf = null;

            // Lowered last, so deinitSdk cannot deinitialize the library while this thread may
            // still close a handle.
            s_con_num.decrementAndGet();
        }
    }

    /**
     * Sends queued buffers one at a time while both mRun and mSndRun hold. Any failed send ends
     * the thread and clears mSndRun, which also stops readFully.
     */
    private static class SySendRunnable implements Runnable {
        private NetDevSy owner;

        public SySendRunnable(NetDevSy owner) {
            this.owner = owner;
        }

        /**
         * Returns true once the buffer is written to channel 0. While more than BUF_SIZE bytes are
         * still pending on the channel it waits in 5 ms steps, and on a full remote buffer (-15)
         * it retries after 50 ms. It returns false on any other error, or once mRun or mSndRun is
         * cleared.
         */
        private boolean send_data(ByteBuffer data) {
            // One-element array used as an out-parameter for the pending byte count.
            int sendQueue[] = new int[1];
            int ret = 0;
            int c = 0;

            while (owner.mRun && owner.mSndRun) {
                sendQueue[0] = 0;
                ret = PPCS_APIs.PPCS_Check_Buffer(owner.s_fd, SY_DEF_DATA_CH, sendQueue, null);
                if (ret != 0) {
                    eLog(TAG, ret, "s_fd[%d], PPCS_Check_Buffer error", owner.s_fd);
                    return false;
                }
                // c counts consecutive backlog waits and a warning is logged on every 100th, so at
                // least once per 500 ms (100 × 5 ms) of continuous backlog.
                if (sendQueue[0] > BUF_SIZE) {
                    c++;
                    if (c % 100 == 0) {
                        eLog(TAG, c, "s_fd[%d], Sending cache too many, SendQueue=%d", owner.s_fd, sendQueue[0]);
                    }
                    MyConstants.msSleep(5);
                    continue;
                }
                ret = PPCS_APIs.PPCS_Write(owner.s_fd, SY_DEF_DATA_CH, data.array(), data.capacity());
                if (ret >= 0) {
                    return true;
                } else if (ret == -15) { // ERROR_PPCS_REMOTE_SITE_BUFFER_FULL
                    eLog(TAG, ret, "s_fd[%d], RDT_Write RDT_ER_SEND_BUFFER_FULL", owner.s_fd);
                    MyConstants.msSleep(50);
                    // Resets the backlog counter after a full-remote-buffer wait, so warnings
                    // count from zero again.
                    c = 0;
                } else {
                    eLog(TAG, ret, "s_fd[%d], RDT_Write error", owner.s_fd);
                    return false;
                }
            }
            return false;
        }

        @Override
        public void run() {
            while (owner.mRun && owner.mSndRun) {
                try {
                    synchronized (owner.mCmdEvent) {
                        // While nothing is queued, wakes on a notify of mCmdEvent or after 500 ms,
                        // so a cleared mSndRun is noticed within about half a second.
                        if (owner.mCmdList.isEmpty()) {
                            owner.mCmdEvent.wait(500);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the sender thread.
                    break;
                }
                if (owner.mCmdList.isEmpty()) {
                    continue;
                }
                // client_close may have cleared the list since the check above.
                owner.mCmdLock.lock();
                ByteBuffer b = owner.mCmdList.isEmpty() ? null : owner.mCmdList.remove(0);
                owner.mCmdLock.unlock();
                if (b == null) {
                    continue;
                }

                // A failed send ends the thread, and the clear below then stops readFully as well.
                if (!send_data(b)) {
                    break;
                }
            }
            // Cleared on every exit path, so readFully and client_close see that this session's
            // sender is gone.
            owner.mSndRun = false;
        }
    }

    /**
     * Returns false and changes nothing while a receive thread is still running. Otherwise it
     * stores the target and callback and starts a new receive thread.
     */
    @Override
    public boolean connect(String addr, int port, boolean autoRecon, CBNetEvent cb) {
        if (mRun) {
            return false;
        }
        this.mAddr = addr;
        this.mPort = port;
        this.mAutoRecon = autoRecon;
        this.mNetEvent = cb;
        // Set before the thread starts, so a disconnect() or connect() right after this sees it.
        this.mRun = true;

        new Thread(new SyReciveRunnable(this)
                , String.format("SyReciveRunnable(id=%s, ch=%d)", addr, port)).start();
        return true;
    }

    /**
     * Returns without waiting for the threads. The receive thread finishes its current step and
     * finds s_fd already cleared on its way out.
     */
    @Override
    public void disconnect() {

        // Stops the receive loop and closes the session handle from the caller's thread, locked
        // so that this and the receive thread close it once.
        this.mRun = false;
        synchronized (this) {
            if (this.s_fd != INVALID_VALUE) {
                PPCS_APIs.PPCS_Close(this.s_fd);
                this.s_fd = INVALID_VALUE;
            }
        }
    }

    /**
     * Fills buff with exactly size bytes from channel 0, retrying on each 20 s timeout (-3) and
     * throwing on any other negative code. The first read goes straight into buff; later reads go
     * into mRecvBuf and are copied after the bytes already received. Example: size 100 with 40
     * bytes first gives size 60 and off 40, then up to 60 bytes are read and copied to buff[40].
     */
    @Override
    public void readFully(byte[] buff, int size) throws IOException {
        int rcve[] = new int[1];
        int off = 0;
        int ret;

        while (mRun && mSndRun) {
            if (off == 0) {
                // rcve goes in as the number of bytes requested and comes back as the number
                // received.
                rcve[0] = size;
                ret = PPCS_APIs.PPCS_Read(s_fd, SY_DEF_DATA_CH, buff, rcve, 20000);
            } else {
                rcve[0] = size < mRecvBuf.length ? size : mRecvBuf.length;
                ret = PPCS_APIs.PPCS_Read(s_fd, SY_DEF_DATA_CH, mRecvBuf, rcve, 20000);
            }
            //超时(-3)不视为错误，继续读取
            if (ret < 0 && ret != -3) {
                throw new IOException(String.format("s_fd[%d], PPCS_Read error, code[%d]", s_fd, ret));
            }
            // Nothing arrived, usually after a timeout, so it tries again without moving the
            // offset. With size 0 this check is skipped and the equality test below returns at
            // once.
            if (rcve[0] == 0 && size > 0) {
                continue;
            }
            if (off != 0) {
                System.arraycopy(mRecvBuf, 0, buff, off, rcve[0]);
            }
            if (rcve[0] == size) {
                return;
            }
            size -= rcve[0];
            off += rcve[0];
        }
        // Reached once mRun or mSndRun is cleared, so a read waiting on a closing session ends in
        // an IOException.
        throw new IOException("Stub!");
    }

    /**
     * 获取当前连接方式
     *
     * @return 空字符串为未连接，否则为连接信息
     */
    @Override
    public String getConnectInfo() {
        if (!mRun) {
            return "";
        }
        if (NetDevSy.INVALID_VALUE != s_fd) {
            st_PPCS_Session st = new st_PPCS_Session();
            int ret;

            if ((ret = PPCS_APIs.PPCS_Check(s_fd, st)) == 0) {
                String ConnMode[] = {"P2P", "R_U", "R_T", "RP2P"};
                if (st.getMode() == 0) {
                    return String.format("%s://%s", ConnMode[st.getMode()], st.getRemoteIP());
                } else {
                    return String.format("%s://%s", ConnMode[st.getMode()], st.getRemoteIP());
                }
            } else {
                eLog(TAG, ret, "PPCS_Check(sid=%d)", s_fd);
            }
        }
        return "";
    }

    /**
     * Logs each network flag as YES when it equals 1 and NO otherwise, along with the NAT type and
     * the local WAN and LAN addresses.
     */
    private static void showNetwork(st_PPCS_NetInfo net) {
        iLog(TAG, "Internet=%s, P2P_Server_IP=%s, Ack=%s, Local_NAT=%d, Wan=%s, Lan=%s",
                (net.getbFlagInternet() == 1) ? "YES" : "NO",
                (net.getbFlagHostResolved() == 1) ? "YES" : "NO",
                (net.getbFlagServerHello() == 1) ? "YES" : "NO",
                net.getNAT_Type(),
                net.getMyWanIP(),
                net.getMyLanIP());
    }

    /**
     * The init string is passed as bytes in the platform default charset. The caller's thread
     * blocks for as long as the retries go on.
     */
    public static boolean initSdk(String init_str) {
        int ret = 0;
        iLog(TAG, "initSdk");
        while (true) {
            // Retries every second until the library is initialized or reports it already is (-2).
            // Both cases run network detection and return true. A failed detection is only logged.
            // An invalid parameter (-5) returns false at once.
            ret = PPCS_APIs.PPCS_Initialize(init_str.getBytes());
            // -2: ERROR_PPCS_ALREADY_INITIALIZED
            if (ret == 0 || -2 == ret) {
                st_PPCS_NetInfo device_info = new st_PPCS_NetInfo();
                ret = PPCS_APIs.PPCS_NetworkDetect(device_info, 0);
                if (sdkError(ret)) {
                    eLog(TAG, 0, "PPCS_NetworkDetect failed: ret=%d", ret);
                }
                showNetwork(device_info);
                return true;
            } else {
                eLog(TAG, 0, "PPCS_Initialize(init_str=%s) failed!! ret=%d: %s", init_str, ret, getP2PErrorCodeInfo(ret));
                // -5: ERROR_PPCS_INVALID_PARAMETER，不再重试
                if (-5 == ret) {
                    return false;
                }
            }
            MyConstants.msSleep(1000);
        }
    }

    /**
     * Polls in 200 ms steps until no receive thread remains in run(). It stops no session itself,
     * so it does not return while any auto-reconnecting connection is still running.
     */
    public static void deinitSdk() {
        iLog(TAG, "deinitSdk");
        while (s_con_num.get() > 0) {
            MyConstants.msSleep(200);
        }
        PPCS_APIs.PPCS_DeInitialize();
    }


    //获取错误码对应的描述信息
    private static String getP2PErrorCodeInfo(int code) {
        // Maps codes 0 to -25 to their library names, any positive code to "NoError", and any
        // other negative code to the default text.
        String str = "Unknown, something is wrong";
        switch (code) {
            case 0:
                return "ERROR_PPCS_SUCCESSFUL";
            case -1:
                return "ERROR_PPCS_NOT_INITIALIZED";
            case -2:
                return "ERROR_PPCS_ALREADY_INITIALIZED";
            case -3:
                return "ERROR_PPCS_TIME_OUT";
            case -4:
                return "ERROR_PPCS_INVALID_ID";
            case -5:
                return "ERROR_PPCS_INVALID_PARAMETER";
            case -6:
                return "ERROR_PPCS_DEVICE_NOT_ONLINE";
            case -7:
                return "ERROR_PPCS_FAIL_TO_RESOLVE_NAME";
            case -8:
                return "ERROR_PPCS_INVALID_PREFIX";
            case -9:
                return "ERROR_PPCS_ID_OUT_OF_DATE";

            case -10:
                return "ERROR_PPCS_NO_RELAY_SERVER_AVAILABLE";
            case -11:
                return "ERROR_PPCS_INVALID_SESSION_HANDLE";
            case -12:
                return "ERROR_PPCS_SESSION_CLOSED_REMOTE";
            case -13:
                return "ERROR_PPCS_SESSION_CLOSED_TIMEOUT";
            case -14:
                return "ERROR_PPCS_SESSION_CLOSED_CALLED";
            case -15:
                return "ERROR_PPCS_REMOTE_SITE_BUFFER_FULL";
            case -16:
                return "ERROR_PPCS_USER_LISTEN_BREAK";
            case -17:
                return "ERROR_PPCS_MAX_SESSION";
            case -18:
                return "ERROR_PPCS_UDP_PORT_BIND_FAILED";
            case -19:
                return "ERROR_PPCS_USER_CONNECT_BREAK";
            case -20:
                return "ERROR_PPCS_SESSION_CLOSED_INSUFFICIENT_MEMORY";
            case -21:
                return "ERROR_PPCS_INVALID_APILICENSE";
            case -22:
                return "ERROR_PPCS_FAIL_TO_CREATE_THREAD";
            case -23:
                return "ERROR_PPCS_INVALID_DSK";
            case -24:
                return "ERROR_PPCS_FAILED_TO_CONNECT_TCP_RELAY";
            case -25:
                return "ERROR_PPCS_FAIL_TO_ALLOCATE_MEMORY";
            default:
                if (code > 0)
                    str = "NoError";
                break;
        }
        return str;
    }

    /**
     * Treats every negative return as a library failure; zero and positive values are results.
     */
    private static boolean sdkError(int code) {
        return code < 0;
    }
}
