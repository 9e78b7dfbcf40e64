package com.tutk.IOTC;

import com.vs98.stubs.DeviceLink;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the TUTK IOTC SDK (not served by any registry), with the calls NetDevTutk makes.
 * A session is a TCP connection to the camera named by stubs.device (see DeviceLink); RDTAPIs
 * carries the data over it. The error codes are this stand-in's own.
 */
public class IOTCAPIs {
    public static final int IOTC_ER_NoERROR = 0;
    public static final int IOTC_ER_ALREADY_INITIALIZED = -3;
    public static final int IOTC_ER_FAIL_CONNECT = -8;
    public static final int IOTC_ER_NOT_INITIALIZED = -12;
    public static final int IOTC_ER_INVALID_SID = -14;
    public static final int IOTC_ER_EXCEED_MAX_SESSION = -18;
    public static final int IOTC_ER_CONNECT_IS_CALLING = -22;

    private static final int MAX_SESSIONS = 128;

    private static volatile boolean initialized;
    private static volatile boolean stopped;
    private static int lanTimeoutMs = 10 * 1000;
    /** Connected sessions; reserved holds the ids given out and not yet connected. */
    static final Map<Integer, DeviceLink> sessions = new ConcurrentHashMap<>();
    private static final Map<Integer, Boolean> reserved = new ConcurrentHashMap<>();

    public static void IOTC_Setup_Session_Alive_Timeout(int seconds) {
    }

    public static synchronized int IOTC_Initialize2(int udpPort) {
        if (initialized) {
            return IOTC_ER_ALREADY_INITIALIZED;
        }
        initialized = true;
        stopped = false;
        return IOTC_ER_NoERROR;
    }

    /** Ends every session. */
    public static synchronized int IOTC_DeInitialize() {
        if (!initialized) {
            return IOTC_ER_NOT_INITIALIZED;
        }
        for (Integer sid : sessions.keySet()) {
            IOTC_Session_Close(sid);
        }
        reserved.clear();
        initialized = false;
        return IOTC_ER_NoERROR;
    }

    public static void IOTC_Setup_P2PConnection_Timeout(int ms) {
    }

    /** The time a connection to the camera may take. */
    public static void IOTC_Setup_LANConnection_Timeout(int ms) {
        lanTimeoutMs = ms;
    }

    /** Makes connects still to come fail until the next IOTC_Initialize2. */
    public static void IOTC_Connect_Stop() {
        stopped = true;
    }

    /** Reserves a free session id. */
    public static synchronized int IOTC_Get_SessionID() {
        if (!initialized) {
            return IOTC_ER_NOT_INITIALIZED;
        }
        for (int sid = 0; sid < MAX_SESSIONS; sid++) {
            if (!sessions.containsKey(sid) && !reserved.containsKey(sid)) {
                reserved.put(sid, Boolean.TRUE);
                return sid;
            }
        }
        return IOTC_ER_EXCEED_MAX_SESSION;
    }

    /**
     * Connects the reserved session id; returns it, or an error code. After a failure the id stays
     * reserved until IOTC_Session_Close releases it.
     */
    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        if (!initialized) {
            return IOTC_ER_NOT_INITIALIZED;
        }
        if (!reserved.containsKey(sid)) {
            return IOTC_ER_INVALID_SID;
        }
        if (stopped) {
            return IOTC_ER_CONNECT_IS_CALLING;
        }
        try {
            sessions.put(sid, DeviceLink.open(lanTimeoutMs));
            reserved.remove(sid);
            return sid;
        } catch (IOException e) {
            return IOTC_ER_FAIL_CONNECT;
        }
    }

    public static void IOTC_Session_Close(int sid) {
        reserved.remove(sid);
        DeviceLink link = sessions.remove(sid);
        if (link != null) {
            link.close();
        }
        RDTAPIs.closeSession(sid);
    }

    /** Fills the mode (2, LAN: a direct connection) and the remote address. */
    public static int IOTC_Session_Check_Ex(int sid, St_SInfoEx info) {
        DeviceLink link = sessions.get(sid);
        if (link == null) {
            return IOTC_ER_INVALID_SID;
        }
        info.Mode = 2;
        info.RemoteIP = link.remoteIp();
        info.RemotePort = link.remotePort();
        return IOTC_ER_NoERROR;
    }
}
