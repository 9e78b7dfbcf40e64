/*
 * Plays the Dart side of the player view's channel to test talk and live sound. startOrStopTalk
 * makes the app send microphone data back to Dart as getTalkData calls. getMessageFromFlutterView
 * frames end up as AudioTrack writes. A shadow AudioRecord source fills each microphone read, and
 * a ShadowAudioTrack listener records each write with its AudioFormat. Each test creates the
 * platform view before calling the channel, and cleans up in finally.
 */
package com.vs98.ecamv3;

import static com.vs98.ecamv3.DartSide.args;
import static com.vs98.ecamv3.DartSide.waitUntil;
import static com.vs98.ecamv3.PlayerViewTest.info;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioFormat;

import com.vs98.PlaySDK.AudioEcoPlayer;

import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Talk from the microphone, the sound of a live stream, mute. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own launched
     * MainActivity and empty call list.
     */
    final DartSide side = new DartSide();

    /**
     * The start flag goes over the channel as the string "true" or "false", not as a boolean.
     */
    void talk(String start) {
        side.call(PlayerViewTest.CH, "startOrStopTalk", args("start", start));
    }

    void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void talkSendsMicrophoneChunksOnlyWithThePermission() throws Exception {
        PlatformView view = side.activity.getFlutterEngine().getPlatformViewRegistry()
                .createView(side.activity, PlayerViewTest.CH, 0, null);
        // Each read sleeps 5 ms, so chunks arrive paced rather than in a tight loop. It marks the
        // first byte 42 so the test can recognise microphone data, and it reports the whole
        // requested size as read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                data[offset] = 42;
                return size;
            }
        });
        try {
            talk("true");
            // Without RECORD_AUDIO granted, a start request gives no chunk within 200 ms, so
            // waitUntil returns false.
            assertFalse(waitUntil(200, () -> !side.callsTo("getTalkData").isEmpty()));
            grant();
            talk("true");
            assertTrue(waitUntil(2000, () -> side.callsTo("getTalkData").size() >= 3));
            talk("false");
            // A condition that never holds turns waitUntil into a plain 50 ms pause, so a chunk
            // already in flight is counted before the baseline is taken.
            waitUntil(50, () -> false);
            int chunks = side.callsTo("getTalkData").size();
            assertFalse(waitUntil(200, () -> side.callsTo("getTalkData").size() > chunks));
            assertEquals(42, ((byte[]) side.callsTo("getTalkData").get(0))[0]);
            // Closing the view while talking stops the microphone.
            talk("true");
            assertTrue(waitUntil(2000, () -> side.callsTo("getTalkData").size() > chunks));
            view.dispose();
            waitUntil(50, () -> false);
            int left = side.callsTo("getTalkData").size();
            assertFalse(waitUntil(200, () -> side.callsTo("getTalkData").size() > left));
        } finally {
            // The recorder is a singleton and the shadow source is static, so both are reset even
            // when an assertion fails.
            AudioEcoPlayer.getInstance().AudioRecordStopRecord();
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void liveAudioPlaysInItsFormatUnlessMuted() {
        grant();
        PlatformView view = side.activity.getFlutterEngine().getPlatformViewRegistry()
                .createView(side.activity, PlayerViewTest.CH, 0, null);
        List<byte[]> played = new ArrayList<>();
        List<AudioFormat> formats = new ArrayList<>();
        // played and formats grow together, so index k of each describes the same AudioTrack
        // write.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.add(data);
            formats.add(format);
        });
        try {
            side.call(PlayerViewTest.CH, "startOrStopPlay",
                    args("startOrStopPlay", "start", "devId", "10.0.0.15", "streamNo", "0", "isFullScreen", ""));
            live(info(78, 1, 0, 0), new byte[]{1});
            // Flags 0x0f: stereo, 16-bit, 16000 Hz.
            for (int i = 1; i <= 4; i++) {
                if (i == 3) {
                    side.call(PlayerViewTest.CH, "startOrStopSound", args("startOrStopSound", "start"));
                } else if (i == 4) {
                    side.call(PlayerViewTest.CH, "startOrStopSound", args("startOrStopSound", "stop"));
                }
                live(info(140, 0x0f, 0, i * 40), new byte[]{(byte) i, 0, 0, 0});
            }
            assertEquals(2, played.size());
            assertArrayEquals(new byte[]{2, 0, 0, 0}, played.get(0));
            assertArrayEquals(new byte[]{4, 0, 0, 0}, played.get(1));
            assertEquals(16000, formats.get(0).getSampleRate());
            assertEquals(2, formats.get(0).getChannelCount());
            assertEquals(AudioFormat.ENCODING_PCM_16BIT, formats.get(0).getEncoding());
            // A new port sets the player up for its own format: flags 0 are mono, 8-bit, 8000 Hz.
            side.call(PlayerViewTest.CH, "startOrStopPlay",
                    args("startOrStopPlay", "start", "devId", "10.0.0.15", "streamNo", "0", "isFullScreen", ""));
            live(info(78, 1, 0, 0), new byte[]{1});
            // On the new port the {5, 5} frame is again not played. {6, 6} becomes the third write
            // overall, at index 2.
            live(info(140, 0, 0, 40), new byte[]{5, 5});
            live(info(140, 0, 0, 80), new byte[]{6, 6});
            assertArrayEquals(new byte[]{6, 6}, played.get(2));
            assertEquals(8000, formats.get(2).getSampleRate());
        } finally {
            // Stopping play and disposing the view release the port and the view's channel
            // handling even if an assert failed.
            side.call(PlayerViewTest.CH, "startOrStopPlay", args("startOrStopPlay", "stop"));
            view.dispose();
        }
    }

    /**
     * data_size is passed beside the data as its full length.
     */
    void live(byte[] info, byte[] data) {
        side.call(PlayerViewTest.CH, "getMessageFromFlutterView", args("frame", info, "data", data, "data_size", data.length));
    }
}
