package com.p2p.pppp_api;

import com.vs98.stubs.DeviceLink;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replacement for the PPCS peer-to-peer SDK (not served by any registry), with the calls NetDevSy
 * makes. Each session is a TCP connection to the camera named by stubs.device (see DeviceLink);
 * results use the SDK's codes that NetDevSy lists.
 */
public class PPCS_APIs {
    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    public static final int ERROR_PPCS_ALREADY_INITIALIZED = -2;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static volatile boolean initialized;
    private static final Map<Integer, DeviceLink> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger();

    public static synchronized int PPCS_Initialize(byte[] initString) {
        if (initString == null) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        if (initialized) {
            return ERROR_PPCS_ALREADY_INITIALIZED;
        }
        initialized = true;
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Ends every session. */
    public static synchronized int PPCS_DeInitialize() {
        if (!initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        for (Integer handle : sessions.keySet()) {
            PPCS_Close(handle);
        }
        initialized = false;
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Reports the network as reached: the camera's host stands in for the addresses found. */
    public static int PPCS_NetworkDetect(st_PPCS_NetInfo netInfo, int udpPort) {
        if (!initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        try {
            netInfo.set(DeviceLink.device().getAddress().getHostAddress());
            return ERROR_PPCS_SUCCESSFUL;
        } catch (IOException e) {
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
    }

    /** Returns the session handle (>= 0) or an error code. */
    public static int PPCS_ConnectByServer(String uid, byte bEnableLanSearch, int udpPort, String serverString) {
        if (!initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        if (uid == null || uid.isEmpty()) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        try {
            int handle = nextHandle.getAndIncrement();
            sessions.put(handle, DeviceLink.open(CONNECT_TIMEOUT_MS));
            return handle;
        } catch (IOException e) {
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
    }

    public static int PPCS_Close(int handle) {
        DeviceLink link = sessions.remove(handle);
        if (link == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        link.close();
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Fills the session's mode (0, P2P: a direct connection) and remote address. */
    public static int PPCS_Check(int handle, st_PPCS_Session session) {
        DeviceLink link = sessions.get(handle);
        if (link == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        session.set(0, link.remoteIp(), link.remotePort());
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * Bytes still queued to send (writes go out at once, so none) and received bytes not yet
     * read; either array may be null.
     */
    public static int PPCS_Check_Buffer(int handle, byte channel, int[] writeSize, int[] readSize) {
        DeviceLink link = sessions.get(handle);
        if (link == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (link.isClosed()) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        if (writeSize != null) {
            writeSize[0] = 0;
        }
        if (readSize != null) {
            readSize[0] = Math.max(link.available(), 0);
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Returns the count written or an error code. */
    public static int PPCS_Write(int handle, byte channel, byte[] data, int size) {
        DeviceLink link = sessions.get(handle);
        if (link == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        return link.write(data, size) < 0 ? ERROR_PPCS_SESSION_CLOSED_REMOTE : size;
    }

    /**
     * Reads size[0] bytes into data, waiting up to timeoutMs; size[0] becomes the count read.
     * Returns 0 when all came, ERROR_PPCS_TIME_OUT when the time ran out first.
     */
    public static int PPCS_Read(int handle, byte channel, byte[] data, int[] size, int timeoutMs) {
        DeviceLink link = sessions.get(handle);
        int want = size[0];
        size[0] = 0;
        if (link == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        int n = link.read(data, want, timeoutMs, true);
        if (n < 0) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        size[0] = n;
        return n == want ? ERROR_PPCS_SUCCESSFUL : ERROR_PPCS_TIME_OUT;
    }
}
