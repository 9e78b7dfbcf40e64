package com.vs98.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Stand-in transport shared by the replacements of the P2P SDKs (com.p2p.pppp_api, com.tutk.IOTC):
 * each session is a TCP connection to the camera named by the system property stubs.device
 * (host:port), whatever the UID asked for.
 */
public final class DeviceLink {
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    private DeviceLink(Socket socket) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    /** The camera's address from stubs.device; throws IOException when the setting is missing. */
    public static InetSocketAddress device() throws IOException {
        String device = System.getProperty("stubs.device");
        int colon = device == null ? -1 : device.lastIndexOf(':');
        if (colon < 0) {
            throw new IOException("system property stubs.device (host:port) is not set");
        }
        return new InetSocketAddress(device.substring(0, colon), Integer.parseInt(device.substring(colon + 1)));
    }

    public static DeviceLink open(int timeoutMs) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(device(), timeoutMs);
            s.setTcpNoDelay(true);
            return new DeviceLink(s);
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    /**
     * Reads into buf from 0: with fill, until len bytes or the timeout; else what the first read
     * brings. Returns the count (0 when the timeout passed with nothing), or -1 when the session
     * is closed or broken and nothing was read.
     */
    public int read(byte[] buf, int len, int timeoutMs, boolean fill) {
        long deadline = System.currentTimeMillis() + Math.max(timeoutMs, 1);
        int got = 0;
        try {
            while (got < len) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout((int) left);
                int n = in.read(buf, got, len - got);
                if (n < 0) {
                    return got > 0 ? got : -1;
                }
                got += n;
                if (!fill) {
                    break;
                }
            }
            return got;
        } catch (SocketTimeoutException e) {
            return got;
        } catch (IOException e) {
            return got > 0 ? got : -1;
        }
    }

    /** Returns len, or -1 when the session is closed or broken. */
    public int write(byte[] buf, int len) {
        try {
            out.write(buf, 0, len);
            out.flush();
            return len;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Bytes received and not yet read. */
    public int available() {
        try {
            return in.available();
        } catch (IOException e) {
            return -1;
        }
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public String remoteIp() {
        return socket.getInetAddress().getHostAddress();
    }

    public int remotePort() {
        return socket.getPort();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
