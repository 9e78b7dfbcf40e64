/*
 * Receives a stream's codec header values and its individual timestamped media frames.
 */
package com.vs98.PlaySDK;

public interface CBOnAVData
{
    void onHeadFrame(int videoCodec, int audioCodec, int sampleRate, int bitWidth, int channels);

    void onFrameData(byte[] data, int length, int mediaType, int frameIndex, long timestamp);
}
