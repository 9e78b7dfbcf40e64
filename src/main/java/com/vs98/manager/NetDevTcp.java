/*
 * Gives the same connect, send and read contract over a plain TCP socket to mAddr:mPort. connect()
 * starts a receive thread whose state machine opens the socket, starts a sender thread, then runs
 * the inherited client_recv until it returns. client_close then closes the streams and socket and
 * either schedules a retry 10 s later or ends the thread. The sender writes each queued buffer's
 * backing array to the output stream, readFully reads from the input stream, and getConnectInfo
 * reports only the address. The threads and disconnect() share mSocket, the streams and the run
 * flags.
 */
package com.vs98.manager;

import android.util.Log;

import com.vs98.ecamv3.MyConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class NetDevTcp extends NetDev {
    private final static String TAG = "Lyx.NetDevTcp";

    /**
     * Seconds before the next connect attempt, both after a failure and after a dropped session.
     */
    private static final int RECONNECT_INTERVEL = 10;

    /**
     * Set by the receive thread only after both streams exist. The connect state treats null as
     * "no connection".
     */
    private Socket mSocket;
    private DataInputStream mInputStream;
    private DataOutputStream mOutputStream;


    private static class TcpReciveRunnable implements Runnable {
        private static final int SYC_ST_CONNECT = 0;
        private static final int SYC_ST_SEND_THREAD = 2;
        private static final int SYC_ST_RECV = 3;
        private NetDevTcp owner;

        public TcpReciveRunnable(NetDevTcp owner) {
            this.owner = owner;
        }

        /**
         * Raises onDisconnect only when a connection had been opened, which is marked by a
         * non-null input stream. It closes the input stream, output stream and socket in that
         * order; each close failure is logged, and the field is cleared either way.
         */
        private void client_close() {
            boolean online = owner.mInputStream != null;

            owner.mSndRun = false;
            owner.mCmdLock.lock();
            owner.mCmdList.clear();
            owner.mCmdLock.unlock();

            if (owner.mInputStream != null) {
                try {
                    owner.mInputStream.close();
                } catch (IOException e) {
                    eLog(TAG, 0, e.getMessage());
                    Log.d(TAG, "94: ");
                }
                owner.mInputStream = null;
            }
            if (owner.mOutputStream != null) {
                try {
                    owner.mOutputStream.close();
                } catch (IOException e) {
                    eLog(TAG, 0, e.getMessage());
                    Log.d(TAG, "102: ");
                }
                owner.mOutputStream = null;
            }
            if (owner.mSocket != null) {
                try {
                    owner.mSocket.close();
                } catch (IOException e) {
                    eLog(TAG, 0, e.getMessage());
                    Log.d(TAG, "111: ");
                }
                owner.mSocket = null;
            }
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

        @Override
        public void run() {
            int state = SYC_ST_CONNECT;
            while (owner.mRun) {
                switch (state) {
                    case SYC_ST_CONNECT: {
                        long cur_sec = now_sec();
                        // An attempt is made only when there is no socket and the retry time has
                        // passed. Otherwise this state polls every second.
                        if ((owner.mSocket == null)
                                && cur_sec > owner.mReconnTm) {
                            Socket socket = null;
                            try {
                                // Blocks until the connection is made or fails with an
                                // IOException, which sends control to the catch below.
                                socket = new Socket(owner.mAddr, owner.mPort);
                                Log.d(TAG, "owner.mAddr = : " + owner.mAddr);
                                Log.d(TAG, "owner.mPort = : " + owner.mPort);
                                // Keep-alive, a 65536-byte send buffer and no Nagle delay, so
                                // small commands are sent at once.
                                socket.setKeepAlive(true);
                                socket.setSendBufferSize(65536);
                                socket.setTcpNoDelay(true);
                                owner.mInputStream = new DataInputStream(socket.getInputStream());
                                owner.mOutputStream = new DataOutputStream(socket.getOutputStream());
                            } catch (IOException e) {
                                // Closes whatever was opened before the failure. The socket was
                                // never stored in mSocket, so the next pass still sees no
                                // connection.
                                if (owner.mInputStream != null) {
                                    try {
                                        owner.mInputStream.close();
                                    } catch (IOException ex) {
                                        eLog(TAG, 0, e.getMessage());
                                        Log.d(TAG, "154: ");
                                    }
                                    owner.mInputStream = null;
                                }
                                if (owner.mOutputStream != null) {
                                    try {
                                        owner.mOutputStream.close();
                                    } catch (IOException ex) {
                                        eLog(TAG, 0, e.getMessage());
                                        Log.d(TAG, "162: ");
                                    }
                                    owner.mOutputStream = null;
                                }
                                if (socket != null) {
                                    try {
                                        socket.close();
                                    } catch (IOException ex) {
                                        eLog(TAG, 0, e.getMessage());
                                        Log.d(TAG, "180: ");
                                    }
                                }
                                // Example: a failure at second 200 allows the next attempt only
                                // once now_sec() exceeds 210. The 1 s sleep keeps this state from
                                // spinning until then.
                                owner.mReconnTm = cur_sec + RECONNECT_INTERVEL;
                                eLog(TAG, 0, e.getMessage());
                                Log.d(TAG, "run: 193 mAddr = " + owner.mAddr);
                                Log.d(TAG, "run: 193 mPort = " + owner.mPort);
                                MyConstants.msSleep(1000);
                                continue;
                            }
                            // Stored last, after both streams exist, so a non-null mSocket always
                            // comes with open streams from this attempt.
                            owner.mSocket = socket;
                            state = SYC_ST_SEND_THREAD;
                        } else {
                            MyConstants.msSleep(1000);
                        }
                    }
                    break;

                    case SYC_ST_SEND_THREAD: {
                        //启动发送线程
                        owner.mSndRun = true;
                        new Thread(new TcpSendRunnable(owner)
                                , String.format("TutkSendRunnable(id=%s, ch=%d)"
                                , owner.mAddr, owner.mPort)).start();
                        if (null != owner.mNetEvent) {
                            owner.mNetEvent.onConnect(owner.mAddr, owner.mPort);
                        }
                        state = SYC_ST_RECV;
                    }
                    break;

                    case SYC_ST_RECV: {
                        //接受循环
                        Log.d(TAG, ": client_recv =  " + owner.client_recv(TAG, owner.mAddr, owner.mPort));
                        //关闭连接
                        client_close();
                        state = SYC_ST_CONNECT;

                    }
                    break;
                }
            }
            owner.mRun = false;
            // Drops commands queued after the session ended.
            owner.clearSendData();

            if (owner.mInputStream != null) {
                try {
                    owner.mInputStream.close();
                } catch (IOException e) {
                    eLog(TAG, 0, e.getMessage());
                    Log.d(TAG, "220: ");
                }
                owner.mInputStream = null;
            }
            if (owner.mOutputStream != null) {
                try {
                    owner.mOutputStream.close();
                } catch (IOException e) {
                    eLog(TAG, 0, e.getMessage());
                    Log.d(TAG, "228: ");
                }
                owner.mOutputStream = null;
            }
            if (owner.mSocket != null) {
                try {
                    owner.mSocket.close();
                } catch (IOException e) {
                    eLog(TAG, 0, e.getMessage());
                    Log.d(TAG, "238: ");
                }
                owner.mSocket = null;
            }
        }
    }

    private static class TcpSendRunnable implements Runnable {
        private NetDevTcp owner;

        public TcpSendRunnable(NetDevTcp owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // Also stops once client_close has cleared mOutputStream.
            while (owner.mRun && owner.mSndRun && (null != owner.mOutputStream)) {
                try {
                    // Waits only while nothing is queued, so queued commands go out back to back.
                    synchronized (owner.mCmdEvent) {
                        if (owner.mCmdList.isEmpty()) {
                            owner.mCmdEvent.wait(500);
                        }
                    }
                } catch (InterruptedException e) {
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

                try {
                    // Writes the whole backing array of the buffer, independent of its position or
                    // limit.
                    owner.mOutputStream.write(b.array());
                } catch (IOException e) {
                    eLog(TAG, 0, e.getMessage());
                    Log.d(TAG, "run: 53");
                    // A write failure ends the sender, and mSndRun is cleared below.
                    break;
                }
            }
            owner.mSndRun = false;
        }
    }

    /**
     * Returns false and changes nothing while a receive thread is running. Otherwise it stores the
     * target and starts the receive thread.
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

        new Thread(new TcpReciveRunnable(this)
                , String.format("TutkDevThread(id=%s, ch=%d)", addr, port)).start();
        return true;
    }

    @Override
    public void disconnect() {
        // Closing the socket makes any read blocked on its stream fail with an exception. The
        // streams themselves are closed later by the receive thread.
        this.mRun = false;
        if (this.mSocket != null) {
            try {
                this.mSocket.close();
            } catch (IOException e) {
                eLog(TAG, 0, e.getMessage());
                Log.d(TAG, "111: ");
            }
            this.mSocket = null;
        }
        Log.d(TAG, "disconnect: 调用了disconnect");
    }

    //从输入流中读取size个字节
    @Override
    public void readFully(byte[] buff, int size) throws IOException {
        // Blocks until size bytes have arrived, and throws EOFException if the stream ends first.
        // It needs an open connection, because mInputStream is null otherwise.
        mInputStream.readFully(buff, 0, size);
    }

    /**
     * 获取当前连接方式
     *
     * @return 空字符串为未连接，否则为连接地址
     */
    @Override
    public String getConnectInfo() {
        // Returns the address while the receive thread is running, even during a reconnect wait
        // with no open socket.
        if (!mRun) {
            return "";
        }
        return mAddr;
    }
}
