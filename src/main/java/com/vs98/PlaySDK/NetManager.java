/*
 * Parses each incoming packet's frame header and passes audio and video frames to a per-channel
 * callback. NetManager itself only supplies a lazily created singleton and an unsigned-int helper.
 * Its nested AVChannel does the frame work in onAllStream. That method filters live packets by
 * channel and stream type, and sends a head-frame callback whenever the video or audio codec id
 * changes. It drops frames until a video key frame arrives, XORs the start of key frames in place
 * and builds a timestamp. For replay it also reports through a TaskListener whether the frame
 * matches the requested time. The codec ids and the skip-to-key-frame flag persist in each
 * AVChannel between calls, so one instance expects one channel's packets in order.
 */
package com.vs98.PlaySDK;

import android.util.Log;

public class NetManager {

    private static volatile NetManager netManager = null;

    public interface CBOnAVData {
        // 头帧信息
        void onHeadFrame(int videoCodec, int audioCodec, int audioSample, int audioChannel, int audioBit);

        // 音视频帧
        void onFrameData(byte[] data, int len, int videoOrAudio, int isKeyFrame, long time, boolean inputData);
    }

    /**
     * Double-checked locking: the volatile field makes the inner null check see a fully built
     * instance, so only one NetManager is created even when several threads call this at once.
     */
    public static NetManager getInstance() {
        if (netManager == null) {
            synchronized (NetManager.class) {
                if (netManager == null) {
                    netManager = new NetManager();
                }
            }
        }
        return netManager;
    }

    /**
     * Widens the int to a long and reads its 32 bits as unsigned, e.g. -1 becomes 4294967295 and 5
     * stays 5.
     */
    public static long toUnsignedInt(int x) {
        return x & 0xffffffffL;
    }

    /**
     * Receives replay-sync results from onAllStream: 0 when the frame is accepted, -1 when it is
     * rejected, and -10 when the requested time differs from the last matched one.
     */
    public interface TaskListener {
        void onTaskCompleted(int result);
    }

    public static class AVChannel {

        private boolean mOpenStream;        // 打开通道流
        /**
         * Starts true, so a new channel discards everything until its first video key frame.
         */
        private boolean mJumpToIFrame = true;    // 需要跳过非关键帧
        private int mVCodecID;
        private int mACodecID;
        private boolean replayPause;
        private long recvCountTime;

        private int channelNo;        // 通道号
        private int streamType;       // 码流类型
        private boolean isTalk;  // 是否是对讲通道
        private TaskListener listener;

        private long lastTime = 0;
        private long seekReplayTime;
        private boolean inputData = false;

        public AVChannel(int channel, int streamType) {
            this.channelNo = channel;
            this.streamType = streamType;
            this.isTalk = false;
        }

        public boolean ismJumpToIFrame() {
            return mJumpToIFrame;
        }

        /**
         * Setting true makes onAllStream drop both audio and video until the next video frame
         * whose low two flag bits equal 1.
         */
        public void setmJumpToIFrame(boolean mJumpToIFrame) {
            this.mJumpToIFrame = mJumpToIFrame;
        }

        // 音视频数据回调
        public CBOnAVData onAVData = null;

        public int getChannelNo() {
            return channelNo;
        }

        /**
         * time is compared against the frame's utctime, with 0 meaning no seek. listener is called
         * only for replay packets (source 17) and must then be non-null.
         */
        public void onAllStream(byte[] headData, byte[] data, int datalen, int wSrcID, long time, TaskListener  listener) {
            CppStruct.FrameInfo frame = CppStruct.fromBuffer(headData, CppStruct.FrameInfo.class);
            // A null parse result drops the packet without any callback.
            if (frame == null) {
                Log.d("Lyx","return onAllStream: 数据包不对 frame == null");
                return;
            }

            // 16: 实时流, 17: 回放流
            if (wSrcID == 16) {
                // Live packets must match this channel number and stream type, so several
                // AVChannels can be fed the same live packets and each keeps only its own.
                if ((frame.cam_index != this.getChannelNo())
                        || (null == this.onAVData)
                        || (frame.strm_id != streamType)) {
                    Log.d("Lyx", "return onAllStream: frame.cam_index != this.getChannelNo()\n" +
                            "                        || this.onAVData == null\n" +
                            "                        || frame.strm_id != this.streamType");
                    return;
                }
            } else if (wSrcID == 17) {
                // Replay packets skip the channel and stream checks, and only a missing callback
                // drops them.
                if (this.onAVData == null) {
                    Log.d("Lyx.", "return this.onAVData == null");
                    return;
                }
            }

            // 视频流
            if (frame.codec_id <= 80) {
                // 检查重置
                if (mVCodecID != frame.codec_id) {
                    // The id is stored before the switch, so an id other than 78 or 80 sends no
                    // head frame but still resets key-frame skipping.
                    mVCodecID = frame.codec_id;
                    // 视频信息帧
                    switch (frame.codec_id) {
                        case 78: // H264_HI
                            Log.d("Lyx.", "onAllStream: QF_CODEC_H264_HI");
                            onAVData.onHeadFrame(AVPlaySDK.QF_CODEC_H264_HI, 0, 0, 0, 0);
                            break;
                        case 80: // H265
                            Log.d("Lyx.", "onAllStream: QF_CODEC_H265");
                            onAVData.onHeadFrame(AVPlaySDK.QF_CODEC_H265, 0, 0, 0, 0);
                            break;
                    }
                    mJumpToIFrame = true;
                }

                if (mJumpToIFrame) {
                    // Low two flag bits equal to 1 mark a key frame. For example, flags 0x5 has
                    // low bits 01 and passes, while 0x6 has 10 and is dropped.
                    if ((frame.flags & 0x3) != 1) {
                        Log.d("Lyx.", "return (frame.flags & 0x3) != CppStruct.ENUM_FRAMEFLAG.IPC_FRAME_FLAG_IFRAME");
                        return;
                    }
                    mJumpToIFrame = false;
                }
                //解密
                if (((frame.flags & 0x3) == 1)) {
                    // Only key frames are changed, and only their first min(512, datalen) bytes,
                    // XORed with 0x73 in the caller's array. Running the same buffer through twice
                    // restores the original bytes.
                    long unLen = 512;//解密长度
                    for (int i = 0; i < unLen && i < datalen; i++) {
                        data[i] ^= 0x73;
                    }
                }
            }
            // 音频流
            else {
                // Audio flags are read as follows: bit 0 gives the channel count, bit 1 the sample
                // bits, and bits 2 and up a rate code. For example, flags 0x1F gives 16-bit stereo
                // with code 7, which is 44100 Hz.
                if (mACodecID != frame.codec_id) {
                    mACodecID = frame.codec_id;
                    // 音频信息帧
                    int audioCodec = AVPlaySDK.QF_CODEC_UNKNOW;
                    // Unlisted audio ids send QF_CODEC_UNKNOW (0).
                    switch (frame.codec_id) {

                        case 140:
                            audioCodec = AVPlaySDK.QF_CODEC_PCM;
                            break;

                        case 143:
                            audioCodec = AVPlaySDK.QF_CODEC_G726;
                            break;

                        case 136:
                            audioCodec = AVPlaySDK.QF_CODEC_AAC;
                            break;

                        case 137:
                            audioCodec = AVPlaySDK.QF_CODEC_G711U;
                            break;

                        case 138:
                            audioCodec = AVPlaySDK.QF_CODEC_G711A;
                            break;

                    }
                    // 声道
                    int audioChannel = ((frame.flags & 0x01) == 0x01) ? 2 : 1;
                    // 数据位数
                    int audioBit = ((frame.flags >> 1) & 0x01) == 0x01 ? 16 : 8;
                    // 采样频率
                    int audioSample = 8000;
                    // The shift keeps every bit above bit 1, so any code not listed, including one
                    // with higher bits set, leaves the 8000 default.
                    switch ((frame.flags >> 2)) {
                        case 0:
                            //8000
                            audioSample = 8000;
                            break;

                        case 7:
                            //44100
                            audioSample = 44100;
                            break;

                        case 8:
                            //48000
                            audioSample = 48000;
                            break;

                        case 3:
                            //16000
                            audioSample = 16000;
                            break;

                        case 5:
                            //24000
                            audioSample = 24000;
                            break;

                        case 6:
                            //32000
                            audioSample = 32000;
                            break;
                    }
                    // Sent only when the audio codec id changes, so new channel, bit or rate flags
                    // under the same id send no new head frame.
                    onAVData.onHeadFrame(AVPlaySDK.QF_CODEC_UNKNOW, audioCodec, audioSample,
                            audioChannel, audioBit);
                }
                // Audio never clears this flag itself, so audio is dropped until a video key frame
                // has arrived.
                if (mJumpToIFrame) {
                    Log.d("Lyx.", "return mJumpToIFrame");
                    return;
                }
            }
            // Source ids other than 16 and 17 keep a timestamp of 0.
            long ts = 0;
            if (wSrcID == 16) {
                ts = NetManager.toUnsignedInt(frame.timestamp);
            }
            // 回放
            else if (wSrcID == 17) {
                // utctime fills the high 32 bits and timestamp the low 32 bits. For example,
                // utctime 1 and timestamp 2 give 4294967298.
                ts = (NetManager.toUnsignedInt(frame.utctime) << 32) | NetManager.toUnsignedInt(frame.timestamp);
                // 从操作时间以后的重新计算
                if (Math.abs(time - frame.utctime) < 15) {
                    lastTime = time;
                    this.inputData = true;
                    listener.onTaskCompleted(0);
                } else {
                    // With time 3000, lastTime 1000 and utctime 1000, the listener gets -10 then
                    // -1, and inputData becomes false. Time 0 always ends with 0 and inputData
                    // true, after a -10 when lastTime is not 0.
                    if (time != lastTime){
                        listener.onTaskCompleted(-10);
                    }
                    if (time == 0 || time == lastTime) {
                        this.inputData = true;
                        listener.onTaskCompleted(0);
                    } else {
                        this.inputData = false;
                        listener.onTaskCompleted(-1);
                    }
                }
            }
            // videoOrAudio is 0 for video and 1 for audio, and isKeyFrame uses the same low-bit
            // test. Live packets pass whatever inputData the latest replay decision left.
            onAVData.onFrameData(data, datalen, (frame.codec_id <= 80) ? 0 : 1,
                    (frame.flags & 0x3) == 1 ? 1 : 0, ts, inputData);
        }


    }
}
