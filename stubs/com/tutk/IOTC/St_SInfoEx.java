package com.tutk.IOTC;

/**
 * Replacement for the TUTK SDK's session report, filled by IOTC_Session_Check_Ex.
 */
public class St_SInfoEx {
    /** 0 P2P, 1 relay, 2 LAN. */
    public byte Mode;
    public String RemoteIP = "";
    public int RemotePort;

    public String getRemoteIP() {
        return RemoteIP;
    }
}
