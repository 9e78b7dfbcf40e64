package com.tutk.IOTC;

import com.vs98.stubs.DeviceLink;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replacement for the TUTK RDT SDK (not served by any registry), with the calls NetDevTutk makes:
 * an RDT channel carries data over its IOTC session's TCP connection. RDT_ER_TIMEOUT is the code
 * NetDevTutk retries on; the other codes are this stand-in's own.
 */
public class RDTAPIs {
    public static final int RDT_ER_NoERROR = 0;
    public static final int RDT_ER_NOT_INITIALIZED = -10000;
    public static final int RDT_ER_ALREADY_INITIALIZED = -10001;
    public static final int RDT_ER_INVALID_RDT_ID = -10008;
    public static final int RDT_ER_TIMEOUT = -10007;
    public static final int RDT_ER_REMOTE_ABORT = -10010;
    public static final int RDT_ER_INVALID_SID = -10011;

    private static volatile boolean initialized;
    private static final AtomicInteger nextId = new AtomicInteger();
    /** RDT id to the IOTC session id it runs on. */
    private static final Map<Integer, Integer> channels = new ConcurrentHashMap<>();

    public static void RDT_Set_Max_Channel_Number(int max) {
    }

    public static void RDT_Set_MaxPacketDataSize(int size) {
    }

    public static synchronized int RDT_Initialize() {
        if (initialized) {
            return RDT_ER_ALREADY_INITIALIZED;
        }
        initialized = true;
        return RDT_ER_NoERROR;
    }

    public static synchronized int RDT_DeInitialize() {
        if (!initialized) {
            return RDT_ER_NOT_INITIALIZED;
        }
        channels.clear();
        initialized = false;
        return RDT_ER_NoERROR;
    }

    /** Returns the RDT id (>= 0) of a channel on session sid, or an error code. */
    public static int RDT_Create(int sid, int timeoutMs, int channel) {
        if (!initialized) {
            return RDT_ER_NOT_INITIALIZED;
        }
        if (!IOTCAPIs.sessions.containsKey(sid)) {
            return RDT_ER_INVALID_SID;
        }
        int id = nextId.getAndIncrement();
        channels.put(id, sid);
        return id;
    }

    public static int RDT_Destroy(int rdtId) {
        return channels.remove(rdtId) == null ? RDT_ER_INVALID_RDT_ID : RDT_ER_NoERROR;
    }

    /** Drops the channels of a closed session, whose reads and writes then fail. */
    static void closeSession(int sid) {
        channels.values().removeIf(s -> s == sid);
    }

    private static DeviceLink link(int rdtId) {
        Integer sid = channels.get(rdtId);
        return sid == null ? null : IOTCAPIs.sessions.get(sid);
    }

    /**
     * Returns the count read (up to len; 0 when len is 0), RDT_ER_TIMEOUT when nothing came in
     * time, or an error.
     */
    public static int RDT_Read(int rdtId, byte[] buf, int len, int timeoutMs) {
        DeviceLink link = link(rdtId);
        if (link == null) {
            return RDT_ER_INVALID_RDT_ID;
        }
        if (len == 0) {
            return 0;
        }
        int n = link.read(buf, len, timeoutMs, false);
        if (n < 0) {
            return RDT_ER_REMOTE_ABORT;
        }
        return n == 0 ? RDT_ER_TIMEOUT : n;
    }

    /** Returns len, or an error code. */
    public static int RDT_Write(int rdtId, byte[] buf, int len) {
        DeviceLink link = link(rdtId);
        if (link == null) {
            return RDT_ER_INVALID_RDT_ID;
        }
        return link.write(buf, len) < 0 ? RDT_ER_REMOTE_ABORT : len;
    }

    /** Writes go out at once, so there is nothing to flush. */
    public static int RDT_Flush(int rdtId) {
        return link(rdtId) == null ? RDT_ER_INVALID_RDT_ID : RDT_ER_NoERROR;
    }

    /** Bytes still queued to send (none: writes go out at once) and received bytes not yet read. */
    public static int RDT_Status_Check(int rdtId, St_RDT_Status status) {
        DeviceLink link = link(rdtId);
        if (link == null) {
            return RDT_ER_INVALID_RDT_ID;
        }
        if (link.isClosed()) {
            return RDT_ER_REMOTE_ABORT;
        }
        status.BufSizeInSendQueue = 0;
        status.BufSizeInRecvQueue = Math.max(link.available(), 0);
        return RDT_ER_NoERROR;
    }
}
