package com.p2p.pppp_api;

/**
 * Replacement for the PPCS SDK's network report, filled by PPCS_NetworkDetect: the camera's host
 * stands for the server, and no NAT lies between.
 */
public class st_PPCS_NetInfo {
    private byte bFlagInternet;
    private byte bFlagHostResolved;
    private byte bFlagServerHello;
    private String myLanIP = "";

    void set(String lanIP) {
        bFlagInternet = 1;
        bFlagHostResolved = 1;
        bFlagServerHello = 1;
        myLanIP = lanIP;
    }

    public byte getbFlagInternet() {
        return bFlagInternet;
    }

    public byte getbFlagHostResolved() {
        return bFlagHostResolved;
    }

    public byte getbFlagServerHello() {
        return bFlagServerHello;
    }

    public byte getNAT_Type() {
        return 0;
    }

    public String getMyWanIP() {
        return myLanIP;
    }

    public String getMyLanIP() {
        return myLanIP;
    }
}
