package com.vs98.PlaySDK;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

/**
 * Talk and sound: the microphone, 16-bit mono PCM at RECORD_RATE, is read on a thread of its own
 * and handed to the callback chunk by chunk; decoded audio is written to one AudioTrack opened for
 * its format, unless muted.
 */
public class AudioEcoPlayer {
    private static final String TAG = "Lyx.";
    private static final int RECORD_RATE = 8000;
    /**
     * 40 ms of 16-bit mono at 8000 Hz.
     */
    private static final int RECORD_CHUNK = 640;

    private static AudioEcoPlayer smInstance = null;

    private AudioRecord mAudioRecord;
    private Thread mRecordThread;
    private volatile boolean mRecording = false;
    private AudioTrack mAudioTrack;
    private volatile boolean mMuted = false;

    public interface CBOnAudioRecord {
        void onData(byte[] data, int datasize);
    }

    public static synchronized AudioEcoPlayer getInstance() {
        if (smInstance == null) {
            smInstance = new AudioEcoPlayer();
        }
        return smInstance;
    }

    /**
     * A start while recording ends the earlier recording first. Each chunk is a new array, so the
     * callback may keep it.
     */
    public synchronized void AudioRecordStartRecord(final CBOnAudioRecord onAudioRecord) {
        AudioRecordStopRecord();
        int minSize = AudioRecord.getMinBufferSize(RECORD_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, RECORD_CHUNK * 4));
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecordStartRecord: AudioRecord not initialized");
            audioRecord.release();
            return;
        }
        audioRecord.startRecording();
        mAudioRecord = audioRecord;
        mRecording = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[RECORD_CHUNK];
                while (mRecording) {
                    int n = audioRecord.read(buf, 0, buf.length);
                    if (n < 0) {
                        Log.e(TAG, "AudioRecordStartRecord: read = " + n);
                        break;
                    }
                    if (n > 0 && mRecording) {
                        onAudioRecord.onData(Arrays.copyOf(buf, n), n);
                    }
                }
            }
        }, "AudioEcoRecord");
        mRecordThread.start();
        Log.d(TAG, "AudioRecordStartRecord: started");
    }

    public synchronized void AudioRecordStopRecord() {
        if (mAudioRecord == null) {
            return;
        }
        mRecording = false;
        try {
            mRecordThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;
        mRecordThread = null;
        Log.d(TAG, "AudioRecordStopRecord: stopped");
    }

    public void setMuted(boolean muted) {
        mMuted = muted;
    }

    /**
     * Opens the AudioTrack for port's audio, in place of any earlier one: 2 channels is stereo,
     * others mono; 8 bits is 8-bit PCM, others 16-bit.
     */
    public synchronized void InitAudioEcoPlayer(long port, int sampleRate, int channels, int bitsPerSample) {
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int encoding = bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding,
                Math.max(minSize, sampleRate), AudioTrack.MODE_STREAM);
        mAudioTrack.play();
        Log.d(TAG, "InitAudioEcoPlayer: port = " + port + ", " + sampleRate + " Hz, " + channels + " ch, " + bitsPerSample + " bits");
    }

    public synchronized void AudioPlayerPlay(long port, byte[] data, int size) {
        if (mMuted || mAudioTrack == null) {
            return;
        }
        mAudioTrack.write(data, 0, size);
    }
}
