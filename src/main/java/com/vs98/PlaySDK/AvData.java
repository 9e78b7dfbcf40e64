/*
 * Feeds stream headers and audio/video frames into AVPlaySDK on the port of one
 * CustomViewController.AVPlayer, acting as its NetManager.CBOnAVData listener. onHeadFrame sets up
 * video and audio on that port from the header values. onFrameData routes each frame by play mode:
 * file playback retries while the native buffer reports full (-1), and real-time playback submits
 * each frame once. In both modes, the player's jump-frame flag makes it discard non-I video frames
 * until an I-frame is accepted.
 */
package com.vs98.PlaySDK;

import android.util.Log;

import com.vs98.ecamv3.MyConstants;
import com.vs98.test.CustomViewController;

public class AvData implements NetManager.CBOnAVData
{
    private AVPlaySDK mIPlaySDK;

    private CustomViewController.AVPlayer avPlayer;

    public AvData(AVPlaySDK playSDK, CustomViewController.AVPlayer aPlayer)
    {
        this.mIPlaySDK = playSDK;
        this.avPlayer = aPlayer;
    }

    @Override
    // videoCodec:视频编码 type, audioCodec:音频编码 type, sample_rate:采样率, channel:声道, bits_sample:位采样
    public void onHeadFrame(int videoCodec, int audioCodec, int sample_rate, int channel, int bits_sample)
    {
        if (null == avPlayer) return;
        if (!avPlayer.isValidPort()) return;
        int ret;
        // A codec value of QF_CODEC_UNKNOW skips initialising that stream.
        if (AVPlaySDK.QF_CODEC_UNKNOW != videoCodec)
        {
            // The frame-type argument is always 0 here. Only the video result is logged; the audio
            // init result is discarded.
            ret = mIPlaySDK.PlayerVideoInit(avPlayer.getVideoPort(), videoCodec, 0);
            Log.d(AVPlaySDK.TAG, "onHeadFrame: PlayerVideoInit = " + ret);
        }
        if (AVPlaySDK.QF_CODEC_UNKNOW != audioCodec)
        {
            mIPlaySDK.PlayerAudioInit(avPlayer.getVideoPort(),
                    audioCodec, sample_rate, channel, bits_sample);
        }
    }

    /**
     * @param data            音视频数据
     * @param len             数据大小
     * @param avType          数据类型，0为视频，1为音频
     * @param frameType       视频帧类型，1为I帧
     * @param timestamp       时间戳
     * @param isQueueMustQuit 队列数据可以继续处理else必须退出本线程
     */
    //avdata reception
    @Override
    public void onFrameData(byte[] data, int len, int avType,
                               int frameType, long timestamp, boolean isQueueMustQuit)
    {
        if (null == avPlayer) return;
        // While the player cannot decode, frames are dropped rather than held.
        if (!avPlayer.canDecode()) return;

        //交互播放条
        if (avPlayer.getPlayMode() == AVPlaySDK.QF_PM_FILE_STREAM)
        {
            // avType values other than 1 (audio) and 0 (video) match neither branch and are
            // ignored.
            if (AVPlaySDK.QF_FT_AUDIO == avType)
            {
                // Runs only while isQueueMustQuit is true, so a false flag drops the frame unfed.
                // Any result other than -1 ends the loop, whether or not it succeeded.
                while (isQueueMustQuit)
                {
                    int re = mIPlaySDK.PlayerInputData(avPlayer.getVideoPort(),
                            data, len, timestamp, AVPlaySDK.QF_FT_AUDIO);
                    if (re == -1)// 缓存满，等待后重试
                    {
                        MyConstants.msSleep(50);
                        // Stops retrying once the current thread is flagged interrupted.
                        if(Thread.currentThread().isInterrupted()) return;
                    }
                    else
                    {
                        break;
                    }
                }
            }
            else if (0 == avType) // 视频数据
            {
                // 跳帧中只接收I帧
                if (avPlayer.isJumpFrame() && 1 != frameType) return;

                while (isQueueMustQuit)
                {
                    // frameType 1 maps to QF_FT_IFRAME (2) and any other value to QF_FT_BFRAME
                    // (3); a frame with frameType 0 is sent as 3.
                    int re = mIPlaySDK.PlayerInputData(avPlayer.getVideoPort(),
                            data, len, timestamp,
                            1 == frameType ? AVPlaySDK.QF_FT_IFRAME : AVPlaySDK.QF_FT_BFRAME);
                    if (re == AVPlaySDK.FN_RET_OK)
                    {
                        avPlayer.setJumpFrame(false);
                        return;
                    }
                    // Any error other than a full buffer starts jump mode, so following non-I
                    // frames are discarded until an I-frame returns FN_RET_OK.
                    if (re != -1)
                    {
                        avPlayer.setJumpFrame(true);
                        return;
                    }
                    // 缓存满，等待后重试
                    MyConstants.msSleep(50);
                    if(Thread.currentThread().isInterrupted()) return;
                }
            }
        }
        else if (avPlayer.getPlayMode() == AVPlaySDK.QF_PM_REALTIME_STREAM)
        {
            if (AVPlaySDK.QF_FT_AUDIO == avType)
            {
                // Submitted once with the result ignored, so a full buffer or an error loses this
                // audio frame.
                mIPlaySDK.PlayerInputData(avPlayer.getVideoPort(), data, len, timestamp, AVPlaySDK.QF_FT_AUDIO);
            }
            else if (0 == avType) // 视频数据
            {
                // 跳帧中只接收I帧
                if (avPlayer.isJumpFrame() && 1 != frameType) return;

                int ret = mIPlaySDK.PlayerInputData(avPlayer.getVideoPort(),
                        data, len, timestamp,
                        1 == frameType ? AVPlaySDK.QF_FT_IFRAME : AVPlaySDK.QF_FT_BFRAME);
                if (AVPlaySDK.FN_RET_OK == ret)
                {
                    avPlayer.setJumpFrame(false);
                }
                else
                {
                    // Here only -11 starts jump mode; other errors drop the frame and leave the
                    // flag unchanged, whereas file mode sets it for every error except -1.
                    if (-11 == ret)
                    {
                        //SDK需要进行跳帧
                        Log.d(AVPlaySDK.TAG, "onFrameData: 实时流跳帧");
                        avPlayer.setJumpFrame(true);
                    }
                }
            }
        }
    }
}
