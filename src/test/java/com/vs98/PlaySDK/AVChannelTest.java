/*
 * Feeds NetManager.AVChannel(0, 1) frames whose headers are built with CppStruct.FrameInfo. It
 * records as text every onHeadFrame and onFrameData call, and every value the channel hands to the
 * onAllStream callback. live sends a frame for camera 0, stream 1, with timestamp -1, which comes
 * out as time 4294967295, its unsigned 32-bit value.
 */
package com.vs98.PlaySDK;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What AVChannel.onAllStream hands on to the player of each frame it gets. */
@RunWith(RobolectricTestRunner.class)
public class AVChannelTest {
    private final List<String> seen = new ArrayList<>();
    private final List<Integer> tasks = new ArrayList<>();
    private final NetManager.AVChannel channel = new NetManager.AVChannel(0, 1);

    {
        channel.onAVData = new NetManager.CBOnAVData() {
            public void onHeadFrame(int videoCodec, int audioCodec, int audioSample, int audioChannel, int audioBit) {
                seen.add("head " + videoCodec + " " + audioCodec + " " + audioSample + " " + audioChannel + " " + audioBit);
            }

            public void onFrameData(byte[] data, int len, int videoOrAudio, int isKeyFrame, long time, boolean inputData) {
                seen.add("frame " + data[0] + " " + data[len - 1] + " " + len + " " + videoOrAudio + " " + isKeyFrame + " " + time);
            }
        };
    }

    private static byte[] head(int codec, int flags, int cam, int strm, int utc, int ts) {
        CppStruct.FrameInfo f = new CppStruct.FrameInfo();
        f.codec_id = (short) codec;
        f.flags = (byte) flags;
        f.cam_index = (byte) cam;
        f.strm_id = (byte) strm;
        f.utctime = utc;
        f.timestamp = ts;
        return CppStruct.toBuffer(f);
    }

    private void live(int codec, int flags, byte[] data) {
        channel.onAllStream(head(codec, flags, 0, 1, 0, -1), data, data.length, 16, 0, r -> tasks.add(r));
    }

    @Test
    public void videoWaitsForAKeyFrameWhoseFirst512BytesAreUnmasked() {
        byte[] masked = new byte[600];
        Arrays.fill(masked, (byte) (0x05 ^ 0x73));
        // A non-key frame (flags 2) before any key frame gives nothing; the key frame then brings
        // the codec head first.
        live(78, 2, new byte[]{5});
        live(78, 1, masked);
        live(78, 2, new byte[]{5, 6});
        // A codec change announces a new head and waits for a key frame again, so this non-key
        // frame is not passed on.
        live(80, 2, new byte[]{5});

        assertEquals(List.of(
                "head 28 0 0 0 0",
                "frame 5 " + (0x05 ^ 0x73) + " 600 0 1 4294967295",
                "frame 5 6 2 0 0 4294967295",
                "head 29 0 0 0 0"), seen);
        // The masked bytes are changed in place: index 511 comes back as 5, and index 512 keeps
        // its filled value.
        assertEquals(5, masked[511]);
        assertEquals(0x05 ^ 0x73, masked[512]);
    }

    @Test
    public void audioAnnouncesItsFormatFromTheFlagsAndWaitsForVideo() {
        // Audio before any video announces its format, but its frame is held back; the key frame's
        // single byte 0x73 then comes out as 0.
        live(140, 0x1F, new byte[]{1});
        live(78, 1, new byte[]{0x73});
        live(140, 0x1F, new byte[]{2});
        // Audio whose flags differ from the last announced ones brings a new head before its
        // frame; unchanged flags bring none.
        live(143, (3 << 2), new byte[]{3});
        live(99, (8 << 2) | 2, new byte[]{4});

        assertEquals(List.of(
                "head 0 983040 44100 2 16",
                "head 28 0 0 0 0",
                "frame 0 0 1 0 1 4294967295",
                "frame 2 2 1 1 0 4294967295",
                "head 0 983043 16000 1 8",
                "frame 3 3 1 1 0 4294967295",
                "head 0 0 48000 1 16",
                "frame 4 4 1 1 0 4294967295"), seen);
    }

    @Test
    public void liveFramesOfAnotherChannelOrStreamAndShortHeadersAreDropped() {
        // A wrong camera index, a wrong stream id and a 15-byte header, one short of FrameInfo,
        // are each dropped without any call.
        channel.onAllStream(head(78, 1, 1, 1, 0, 0), new byte[]{0x73}, 1, 16, 0, r -> tasks.add(r));
        channel.onAllStream(head(78, 1, 0, 0, 0, 0), new byte[]{0x73}, 1, 16, 0, r -> tasks.add(r));
        channel.onAllStream(new byte[15], new byte[]{0x73}, 1, 16, 0, r -> tasks.add(r));
        assertEquals(List.of(), seen);
    }

    @Test
    public void replayFramesCarryTheUtcTimeInTheHigh32BitsAndReportTheSeek() {
        // With 17 in the fourth argument, camera and stream 5 pass unchecked. The time puts
        // utctime in the high 32 bits over timestamp, so 1 and 5 give 0x100000005.
        channel.onAllStream(head(78, 1, 5, 5, 1, 5), new byte[]{0x73}, 1, 17, 10, r -> tasks.add(r));
        channel.onAllStream(head(78, 2, 5, 5, 100, 6), new byte[]{1}, 1, 17, 10, r -> tasks.add(r));
        channel.onAllStream(head(78, 2, 5, 5, 100, 7), new byte[]{1}, 1, 17, 50, r -> tasks.add(r));

        assertEquals(List.of("head 28 0 0 0 0", "frame 0 0 1 0 1 " + 0x100000005L,
                "frame 1 1 1 0 0 " + ((100L << 32) | 6), "frame 1 1 1 0 0 " + ((100L << 32) | 7)), seen);
        // The values handed to the callback, in order, while the last argument goes 10, 10, 50.
        assertEquals(List.of(0, 0, -10, -1), tasks);
    }
}
