package com.p2p.pppp_api;

/**
 * Replacement for the PPCS SDK's session state, filled by PPCS_Check.
 */
public class st_PPCS_Session {
    private int mode;
    private String remoteIP = "";
    private int remotePort;

    void set(int mode, String remoteIP, int remotePort) {
        this.mode = mode;
        this.remoteIP = remoteIP;
        this.remotePort = remotePort;
    }

    /** 0 P2P, 1 relay over UDP, 2 relay over TCP, 3 relayed P2P. */
    public int getMode() {
        return mode;
    }

    public String getRemoteIP() {
        return remoteIP;
    }
}
