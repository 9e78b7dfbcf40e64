/*
 * Connects to a device by UID over the IOTC/RDT library and exchanges data with it on two threads.
 * The receive thread runs a state machine: it gets a session, opens an RDT channel on channel 0,
 * starts the send thread and reports onConnect, then receives through client_recv until that
 * returns, closes everything and starts over. The send thread takes buffers from mCmdList one at a
 * time and writes them with RDT_Write while mSndRun holds. The threads and disconnect share s_fd
 * and rdt_fd, and closing s_fd is guarded by the instance lock. initSdk runs before any connect,
 * and deinitSdk waits until s_con_num shows no receive thread left.
 */
package com.vs98.manager;

import android.util.Log;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.RDTAPIs;
import com.tutk.IOTC.St_RDT_Status;
import com.tutk.IOTC.St_SInfoEx;
import com.vs98.ecamv3.MyConstants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class NetDevTutk extends NetDev {
    private static final String TAG = "Lyx.NetDevTutk";

    /**
     * Seconds to wait after a failed connect or a closed session before the next attempt, measured
     * against now_sec().
     */
    private static final int RECONNECT_INTERVEL = 20;
    /**
     * Sets both the size of mRecvBuf and the most bytes send_data lets wait in the RDT send queue
     * before it pauses.
     */
    private static final int BUF_SIZE = 512 * 1024;
    private static final int INVALID_VALUE = -1;
    private static final int DEF_DATA_CH = 0;
    private static final int RDT_CREATE_TIMEOUT = 1000;
    /**
     * Receive threads still running, across all instances; deinitSdk polls until it reaches zero.
     */
    private static final AtomicInteger s_con_num = new AtomicInteger();
    private static final int RECV_DATA_SIZE = 64*1024;
    private static final int RDT_PACKET_MAX_DATA_SIZE = 1280;



    /**
     * IOTC session id, or INVALID_VALUE while no session is open; set by the receive thread and
     * reset by disconnect or client_close.
     */
    private int s_fd = INVALID_VALUE;
    /**
     * RDT channel on s_fd; a negative value means no channel.
     */
    private int rdt_fd = INVALID_VALUE;
    private byte[] mRecvBuf = null;

    @Override
    public boolean connect(String addr, int port, boolean autoRecon, CBNetEvent ev) {
        // mRun is set here before the thread starts, so a second connect is rejected at once.
        if (mRun) {
            return false;
        }

        mAddr = addr;
        mPort = port;
        mAutoRecon = autoRecon;
        mNetEvent = ev;
        mRun = true;

        Thread t = new Thread(new TutkReciveRunnable(this), String.format(
                "TutkDevThread(id=%s, ch=%d)", addr, port));
        t.start();

        return true;
    }

    @Override
    public void disconnect() {
        Log.d(TAG, "disconnect: devId=" + mAddr + ", s_fd=" + s_fd + ", rdt_fd=" + rdt_fd);
        mRun = false;

        // Locked so that this and client_close on the receive thread close the session once.
        synchronized (this) {
            if (s_fd != INVALID_VALUE) {
                Log.d(TAG, "client_close IOTCAPIs.IOTC_Session_Close owner.s_fd = " + s_fd + "addr = " + mAddr);
                IOTCAPIs.IOTC_Session_Close(s_fd);
                s_fd = INVALID_VALUE;
            }
        }
    }


    @Override
    public void readFully(byte[] buffer, int len) throws IOException {
        // Reads exactly len bytes, waiting up to 20000 ms per call. The first read goes straight
        // into buffer, and later reads go into mRecvBuf and are copied in at off; e.g. len 1000,
        // first read 600 leaves len 400, off 600, then 400 bytes land at buffer[600].
        int off = 0;
        while (mRun && mSndRun) {
            int buf_len = 0;
            int ret = 0;
            if (off == 0) {
                buf_len = len;
                ret = RDTAPIs.RDT_Read(rdt_fd, buffer, len, 20000);
            } else {
                buf_len = Math.min(len, mRecvBuf.length);
                ret = RDTAPIs.RDT_Read(rdt_fd, mRecvBuf, buf_len, 20000);
            }

            if (ret >= 0) {
                if (off != 0) {
                    System.arraycopy(mRecvBuf, 0, buffer, off, ret);
                }
                if (ret == len) {
                    return;
                } else {
                    len -= ret;
                    off += ret;
                }
            } else if (ret != -10007) {
                // -10007 is retried; any other error aborts the read
                throw new IOException(String.format("s_fd[%d], RDT_Read error, code[%d], buf_len[%d]", s_fd, ret, buf_len));
            }
        }

        throw new IOException("Stub!");
    }

    @Override
    public String getConnectInfo() {
        if (!mRun || s_fd == INVALID_VALUE) {
            return "";
        }

        St_SInfoEx stSInfoEx = new St_SInfoEx();
        int ret = IOTCAPIs.IOTC_Session_Check_Ex(s_fd, stSInfoEx);
        if (sdkError(ret)) {
            return "";
        }

        String [] mode = {"P2P", "R_U", "LAN"};

        return String.format("%s://%s", mode[stSInfoEx.Mode], stSInfoEx.getRemoteIP());
    }

    public static boolean initSdk() {
        iLog(TAG, "tutk initSdk start");

        // Session alive timeout is 30 and at most 100 RDT channels are allowed; both are set
        // before IOTC_Initialize2.
        IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(30);
        RDTAPIs.RDT_Set_Max_Channel_Number(100);

        // Any negative code from either initialize call makes initSdk return false and skips the
        // steps after it.
        int fnRet = IOTCAPIs.IOTC_Initialize2(0);
        Log.d(TAG, "tutk initSdk IOTCAPIs.IOTC_Initialize2: fnRet =" + fnRet);
        if (sdkError(fnRet)) {
            eLog(TAG, fnRet, "tutk initSdk IOTC_Initialize2()");
            return false;
        }

        // Connection timeouts in milliseconds: 30 s for P2P and 10 s for LAN.
        IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(30 * 1000);
        IOTCAPIs.IOTC_Setup_LANConnection_Timeout(10 * 1000);

        //init rdt.
        RDTAPIs.RDT_Set_MaxPacketDataSize(RDT_PACKET_MAX_DATA_SIZE);
        int fnRet2 = RDTAPIs.RDT_Initialize();
        Log.d(TAG, "tutk initSdk IOTCAPIs.RDT_Initialize: fnRet2 =" + fnRet2);
        if (sdkError(fnRet2)) {
            eLog(TAG, fnRet2, "tutk initSdk RDT_Initialize()");
            return false;
        }

        return true;
    }

    public static void deinitSdk() {
        iLog(TAG, "deinitSdk");

        // Pending connects are stopped first so receive threads can leave their loops. The wait
        // polls every 200 ms with no time limit, and only then are RDT and IOTC deinitialized.
        IOTCAPIs.IOTC_Connect_Stop();
        while (s_con_num.get() > 0) {
            MyConstants.msSleep(200);
        }

        //close rdt
        RDTAPIs.RDT_DeInitialize();
        IOTCAPIs.IOTC_DeInitialize();
    }

    private static class TutkReciveRunnable implements Runnable {
        /**
         * States run in order from CONNECT to RECV. A failed RDT_Create or a finished receive goes
         * back to CONNECT, and a CONNECT pass that does not advance sleeps 200 ms.
         */
        private static final int SYC_ST_CONNECT     = 0;
        private static final int SYC_ST_CREAT_RDT    = 1;
        private static final int SYC_ST_SEND_THREAD = 2;
        private static final int SYC_ST_RECV        = 3;

        private NetDevTutk owner;

        public TutkReciveRunnable(NetDevTutk owner) {
            this.owner = owner;
        }

        /**
         * Returns the connected session id, or INVALID_VALUE if getting an id or connecting fails. A
         * reserved id whose connect fails is closed, which releases it.
         */
        private int client_connect(String devId) {

            int s_fd = IOTCAPIs.IOTC_Get_SessionID();
            if (s_fd < 0) {
                eLog(TAG, 0, "uid=%s, IOTC_Get_SessionID=%d", devId, s_fd);
                return INVALID_VALUE;
            }

            Log.d("Lyx.Debug", "Calling connect on thread: " + Thread.currentThread().getName());
            // On success the call's return value, not the reserved s_fd, is handed back as the
            // session id.
            int ret = IOTCAPIs.IOTC_Connect_ByUID_Parallel(devId, s_fd);
            if (ret < 0) {
                IOTCAPIs.IOTC_Session_Close(s_fd);
                return INVALID_VALUE;
            }

            return ret;
        }

        private void client_close() {
            // An RDT channel is open only once the session was established, so a failed
            // RDT_Create reports nothing, while a failed send, which clears mSndRun, still does.
            boolean notify = owner.rdt_fd >= 0;
            owner.mSndRun = false;

            // Commands queued for the old session are dropped under mCmdLock so a reconnect does
            // not send them.
            owner.mCmdLock.lock();
            owner.mCmdList.clear();
            owner.mCmdLock.unlock();

            if (owner.rdt_fd != INVALID_VALUE) {
                RDTAPIs.RDT_Destroy(owner.rdt_fd);
                owner.rdt_fd = INVALID_VALUE;
            }
            synchronized (owner) {
                if (owner.s_fd != INVALID_VALUE) {
                    IOTCAPIs.IOTC_Session_Close(owner.s_fd);
                    owner.s_fd = INVALID_VALUE;
                }
            }
            if (owner.mAutoRecon) {
                // E.g. closing at now_sec 100 sets mReconnTm to 120, so CONNECT retries only once
                // now_sec exceeds 120.
                owner.mReconnTm = now_sec() + RECONNECT_INTERVEL;
            } else {
                // Without auto-reconnect the thread ends with its session.
                owner.mRun = false;
            }
            if (notify && owner.mNetEvent != null) {
                owner.mNetEvent.onDisconnect(owner.mAddr, owner.mPort);
            }
        }


        @Override
        public void run() {
            // Counted before the loop and released after cleanup, so deinitSdk waits for this
            // whole method.
            NetDevTutk.s_con_num.incrementAndGet();

            int state = SYC_ST_CONNECT;
            while (owner.mRun) {
                switch (state) {
                    case SYC_ST_CONNECT: {
                        //连接设备
                        long now_sec = now_sec();
                        // An attempt is made only with no open session and the reconnect time
                        // passed.
                        boolean canConnect = owner.s_fd == INVALID_VALUE && now_sec > owner.mReconnTm;

                        if (canConnect) {
                            int s_fd = client_connect(owner.mAddr);
                            if (s_fd != INVALID_VALUE) {
                                //Connect
                                owner.s_fd = s_fd;
                                state = SYC_ST_CREAT_RDT;
                                continue;
                            }
                            // A failed attempt pushes the next one RECONNECT_INTERVEL seconds
                            // ahead, and the loop meanwhile polls every 200 ms.
                            owner.mReconnTm = now_sec + RECONNECT_INTERVEL;
                        }
                    }
                    break;
                    case SYC_ST_CREAT_RDT:
                        // Waits up to RDT_CREATE_TIMEOUT ms for channel DEF_DATA_CH on the new
                        // session.
                        owner.rdt_fd = RDTAPIs.RDT_Create(owner.s_fd, RDT_CREATE_TIMEOUT, DEF_DATA_CH);
                        if (owner.rdt_fd < 0) {
                            client_close();
                            state = SYC_ST_CONNECT;
                            continue;
                        }
                        state = SYC_ST_SEND_THREAD;
                        continue;
                    case SYC_ST_SEND_THREAD: {
                        //创建发送线程
                        owner.mSndRun = true;
                        Thread t = new Thread(new TutkSendRunnable(owner),
                                String.format("TutkSendRunnable(id=%s, ch=%d)", owner.mAddr, owner.mPort));
                        t.start();
                        if (owner.mNetEvent != null) {
                            owner.mNetEvent.onConnect(owner.mAddr, owner.mPort);
                        }
                        state = SYC_ST_RECV;
                        continue;
                    }
                    case SYC_ST_RECV:
                        // Allocated at most once per thread run and freed on exit; readFully uses
                        // it for every read after the first.
                        if (owner.mRecvBuf == null) {
                            owner.mRecvBuf = new byte[BUF_SIZE];
                        }
                        // Blocks for as long as receiving goes on. With autoRecon off, the
                        // client_close that follows clears mRun and the loop ends.
                        owner.client_recv(TAG, owner.mAddr, owner.mPort);
                        //退出接收线程
                        client_close();
                        state = SYC_ST_CONNECT;
                        continue;
                    default:
                        break;
                }

                // Only the CONNECT state breaks out of the switch, so this pause paces waiting for
                // the reconnect time.
                MyConstants.msSleep(200);
            }

            // A session or RDT channel opened while disconnect() ran is released here.
            client_close();
            owner.mRun = false;
            owner.mRecvBuf = null;
            owner.clearSendData();

            NetDevTutk.s_con_num.decrementAndGet();
        }
    }

    /**
     * A negative return code counts as a library error; zero and positive values count as success.
     */
    private static boolean sdkError(int fnRet) {
        return fnRet < 0;
    }

    private static class TutkSendRunnable implements Runnable {
        private NetDevTutk owner;

        public TutkSendRunnable(NetDevTutk owner) {
            this.owner = owner;
        }

        /**
         * Retries until the write succeeds or something fails. It returns false when mRun or
         * mSndRun is cleared, the status check fails, or the write fails with a code other than
         * -10017. It waits 5 ms at a time while more than BUF_SIZE bytes are queued, and 50 ms
         * after each -10017.
         */
        private boolean send_data(ByteBuffer src) {
            int ret = 0;

            St_RDT_Status status = new St_RDT_Status();
            while (true) {
                if (!owner.mRun || !owner.mSndRun ||  ((ret = RDTAPIs.RDT_Status_Check(owner.rdt_fd, status)) < 0)) {
                    return false;
                }

                int bufSize = status.BufSizeInSendQueue;
                if (bufSize > BUF_SIZE) {
                    MyConstants.msSleep(5);
                    continue;
                }

                // The whole backing array up to capacity is written, whatever the buffer's
                // position and limit are.
                ret = RDTAPIs.RDT_Write(owner.rdt_fd, src.array(), src.capacity());
                if (ret >= 0) {
                    //判断队列
                    if (owner.mCmdList.isEmpty()) {
                        RDTAPIs.RDT_Flush(owner.rdt_fd);
                    }
                    return true;
                } else if (ret == -10017) {
                    // retry the write after a short pause
                    MyConstants.msSleep(50);
                } else {
                    return false;
                }
            }
        }

        @Override
        public void run() {
            // The 500 ms wait, taken only while nothing is queued, sends a queued command even
            // without a notify; one command is taken per pass.
            while (owner.mRun && owner.mSndRun) {
                try {
                    synchronized (owner.mCmdEvent) {
                        if (owner.mCmdList.isEmpty()) {
                            owner.mCmdEvent.wait(500);
                        }
                    }
                } catch (InterruptedException ie) {
                    break;
                }

                if (owner.mCmdList.isEmpty()) {
                    continue;
                }

                // client_close may have cleared the list since the check above.
                owner.mCmdLock.lock();
                ByteBuffer src = owner.mCmdList.isEmpty() ? null : owner.mCmdList.remove(0);
                owner.mCmdLock.unlock();
                if (src == null) {
                    continue;
                }

                // A failed send ends this thread, and the mSndRun = false below also stops
                // readFully's loop.
                if (!send_data(src)) {
                    break;
                }
            }

            owner.mSndRun = false;
        }
    }
}
