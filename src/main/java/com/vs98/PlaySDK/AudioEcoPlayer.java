package com.vs98.PlaySDK;

// SKELETON: to be written (issue 7)
public class AudioEcoPlayer {
    private static final AudioEcoPlayer INSTANCE = new AudioEcoPlayer();
    public interface CBOnAudioRecord { void onData(byte[] data, int datasize); }
    public static AudioEcoPlayer getInstance() { return INSTANCE; }
    public void AudioRecordStartRecord(CBOnAudioRecord cb) {}
    public void AudioRecordStopRecord() {}
    public void setMuted(boolean muted) {}
    public void InitAudioEcoPlayer(long port, int sampleRate, int channels, int bitsPerSample) {}
    public void AudioPlayerPlay(long port, byte[] data, int size) {}
}
