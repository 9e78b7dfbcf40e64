package com.tutk.IOTC;

/**
 * Replacement for the TUTK SDK's RDT channel report, filled by RDT_Status_Check.
 */
public class St_RDT_Status {
    public int BufSizeInSendQueue;
    public int BufSizeInRecvQueue;
}
