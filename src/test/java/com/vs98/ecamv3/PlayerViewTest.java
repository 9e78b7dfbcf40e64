/*
 * Creates the player platform view on channel CH for each test and drives it as Flutter would. It
 * feeds live frames, whether from Dart or through a p2p connection to a CameraStandIn camera, and
 * replay frames, and it records, captures and plays local files. It checks what ShadowAVPlaySDK
 * records for the view's port, identified by the renderer's avHandle, along with layout, touch
 * gestures and files under DOCS. Helpers build 16-byte FrameInfo headers and masked key frames.
 * Every folder requested through dir is deleted in tearDown.
 */
package com.vs98.ecamv3;

import static com.vs98.ecamv3.DartSide.args;
import static com.vs98.ecamv3.DartSide.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.media.AudioFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.PlaySDK.GL2JNIView;
import com.vs98.PlaySDK.GL2JNIViewGesture;
import com.vs98.stubs.CameraStandIn;
import com.vs98.stubs.ShadowAVPlaySDK;
import com.vs98.test.FileUtils;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/** The player view, as Flutter creates it and calls it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    /**
     * AudioTest uses the same channel name as the view type and method channel.
     */
    static final String CH = "com.rex.custom.android/customView";
    static final String DOCS = "/storage/emulated/0/Documents/tsappflutter/";
    /**
     * Key frames carry this masked; a picture, recording thumbnail or fed frame equal to it shows
     * the unmasking happened.
     */
    static final byte[] PICTURE = {1, 2, 3, 4, 5};

    DartSide side;
    PlatformView view;
    /**
     * Folders handed out by dir, emptied and removed in tearDown.
     */
    final List<File> written = new ArrayList<>();

    @Before
    public void setUp() {
        side = new DartSide();
        view = side.activity.getFlutterEngine().getPlatformViewRegistry().createView(side.activity, CH, 0, null);
    }

    @After
    public void tearDown() {
        // A test that disposes the view itself sets view to null, so it is not disposed twice.
        if (view != null) {
            view.dispose();
        }
        for (File dir : written) {
            File[] files = dir.listFiles();
            // listFiles returns null for a folder that was never created.
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
            // Each delete fails on a non-empty folder, so the loop climbs through parents only
            // while they are empty and stops at the first one still in use.
            for (File d = dir; d.delete(); d = d.getParentFile()) {
            }
        }
    }

    /** A FrameInfo: codec, flags (bits 0-1: 1 is a key frame), utctime, timestamp. */
    static byte[] info(int codec, int flags, int utc, int ts) {
        // Little-endian layout: 2-byte codec, 1 flag byte, 5 zero bytes, 4-byte utctime, 4-byte
        // timestamp, 16 bytes in all. For example, info(78, 1, 0, 40) gives
        // 78,0,1,0,0,0,0,0,0,0,0,0,40,0,0,0, the same layout as the frame in P2pTest.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) codec)
                .put((byte) flags).put(new byte[5]).putInt(utc).putInt(ts).array();
    }

    /** PICTURE as a camera sends a key frame: masked. */
    static byte[] masked() {
        // XOR with 0x73 undoes itself, so the tests expect PICTURE wherever the app has unmasked a
        // key frame.
        byte[] b = PICTURE.clone();
        for (int i = 0; i < b.length; i++) {
            b[i] ^= 0x73;
        }
        return b;
    }

    DartExecutor.Reply call(String method, Object... kv) {
        return side.call(CH, method, args(kv));
    }

    DartExecutor.Reply live(byte[] info, byte[] data) {
        return call("getMessageFromFlutterView", "frame", info, "data", data, "data_size", data.length);
    }

    /**
     * The renderer's avHandle is the port key that ShadowAVPlaySDK.port looks up.
     */
    long play(String devId) {
        call("startOrStopPlay", "startOrStopPlay", "start", "devId", devId, "streamNo", "0", "isFullScreen", "");
        return renderer().avHandle;
    }

    GL2JNIView.Renderer renderer() {
        return ((GL2JNIView) view.getView()).renderer;
    }

    /**
     * The folder is registered for cleanup whether or not the app ever creates it.
     */
    File dir(String sub) {
        File dir = new File(DOCS + sub);
        written.add(dir);
        return dir;
    }

    @Test
    public void viewPlaysAndDisposeKeepsOnlyTheNewestThumbnail() throws Exception {
        GL2JNIView gl = (GL2JNIView) view.getView();
        assertTrue(gl instanceof GL2JNIViewGesture);
        File dir = dir("disposeCapture/10_0_0_7");
        dir.mkdirs();
        File old = new File(dir, "1.jpg");
        Files.write(old.toPath(), new byte[1]);
        // The old thumbnail gets an early modification time, so the one written at dispose is the
        // newest and must be the only file left.
        old.setLastModified(1000);
        long port = play("10.0.0.7");
        live(info(78, 1, 0, 0), masked());

        // view is cleared first so tearDown does not dispose it a second time.
        PlatformView v = view;
        view = null;
        v.dispose();
        String[] left = dir.list();
        assertEquals(1, left.length);
        assertArrayEquals(PICTURE, Files.readAllBytes(new File(dir, left[0]).toPath()));
        // After dispose, the port is released, the renderer is dropped, the view is off the
        // EventBus and the channel no longer answers player methods.
        assertNull(ShadowAVPlaySDK.port(port));
        assertNull(gl.renderer);
        assertFalse(EventBus.getDefault().isRegistered(v));
        assertEquals(DartExecutor.Reply.NOT_IMPLEMENTED, call("playerGetCurrTime").kind());

        File top = Files.createTempDirectory("thumbs").toFile();
        new File(top, "10_0_0_8").mkdir();
        Files.write(new File(top, "10_0_0_8/1.jpg").toPath(), new byte[1]);
        // deleteFolder has to remove a folder holding a subfolder with a file.
        FileUtils.deleteFolder(top);
        assertFalse(top.exists());
    }

    @Test
    public void aNewViewKeepsTheChannelWhenTheOldOneIsDisposedAfterIt() {
        PlatformView old = view;
        // The new view (id 1) is created before the old one is disposed. The old one's dispose
        // must not take the channel from it, so stop is still answered.
        view = side.activity.getFlutterEngine().getPlatformViewRegistry().createView(side.activity, CH, 1, null);
        old.dispose();
        assertEquals("stop success", call("startOrStopPlay", "startOrStopPlay", "stop").value());
    }

    @Test
    public void liveFramesFromCameraAndDartReachThePlayerAndTheViewResizes() throws Exception {
        CameraStandIn camera = new CameraStandIn(null, new PrintStream(OutputStream.nullOutputStream()));
        try {
            long port = play(camera.host());
            DartExecutor.Reply connected = side.call("samples.flutter.p2p", "startTCPConnect",
                    args("p2pId", camera.host(), "p2pType", 0, "p2pPort", camera.port()));
            assertTrue(waitUntil(5000, () -> connected.kind() != null));
            // Over the p2p link under code 16, a non-key frame comes first and a masked key frame
            // second. The asserts show only the key frame is fed, as an I-frame with codec
            // QF_CODEC_H264_HI and unmasked data.
            for (byte[][] f : new byte[][][]{{info(78, 0, 0, 0), {9}}, {info(78, 1, 0, 40), masked()}}) {
                // A code 16 body is the 16-byte header followed directly by the payload.
                ByteBuffer body = ByteBuffer.allocate(16 + f[1].length).put(f[0]).put(f[1]);
                side.call("samples.flutter.p2p", "p2pSendByteData",
                        args("p2pSendData", body.array(), "devId", camera.host(), "msgCode", 16));
            }
            ShadowAVPlaySDK.Port p = ShadowAVPlaySDK.port(port);
            assertTrue(waitUntil(5000, () -> p.fed.size() == 1));
            assertEquals(AVPlaySDK.QF_FT_IFRAME, p.fed.get(0).type);
            assertEquals(AVPlaySDK.QF_CODEC_H264_HI, p.fed.get(0).codec);
            assertArrayEquals(PICTURE, p.fed.get(0).data);
            // A non-key frame from Dart after the key frame is fed as a B-frame, and the call
            // answers true.
            assertEquals(true, live(info(78, 0, 0, 80), new byte[]{7}).value());
            assertEquals(AVPlaySDK.QF_FT_BFRAME, p.fed.get(1).type);

            View gl = view.getView();
            int width = side.activity.getResources().getDisplayMetrics().widthPixels;
            call("startOrStopPlay", "startOrStopPlay", "start", "devId", camera.host(), "streamNo", "0", "isFullScreen", "true");
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, gl.getLayoutParams().height);
            call("startOrStopPlay", "startOrStopPlay", "start", "devId", camera.host(), "streamNo", "0", "isFullScreen", "false");
            // Outside full screen the height is the display width times 9/16 with integer
            // division; a 1080-pixel width gives 607.
            assertEquals(width * 9 / 16, gl.getLayoutParams().height);
            RuntimeEnvironment.setQualifiers("+land");
            side.controller.configurationChange(new Configuration(side.activity.getResources().getConfiguration()));
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, gl.getLayoutParams().width);
            // Turning to landscape resizes the view without opening a new port.
            assertEquals(port, renderer().avHandle);

            assertEquals("stop success", call("startOrStopPlay", "startOrStopPlay", "stop").value());
            assertNull(ShadowAVPlaySDK.port(port));
        } finally {
            side.call("samples.flutter.p2p", "p2pDeleteConnect", args("deleteId", "-1"));
            camera.close();
        }
    }
    @Test
    public void replayFeedsSeeksPausesAndTellsTheTime() {
        call("startReplay", "replayStreamNo", 0);
        long port = renderer().avHandle;
        ShadowAVPlaySDK.Port p = ShadowAVPlaySDK.port(port);
        // startReplay opens the port in file stream mode rather than live mode.
        assertEquals(AVPlaySDK.QF_PM_FILE_STREAM, p.mode);
        replay(info(78, 1, 1700000100, 0), masked());
        assertArrayEquals(PICTURE, p.fed.get(0).data);
        // playerGetCurrTime answers the utctime of the last fed frame.
        assertEquals(1700000100, call("playerGetCurrTime").value());

        // After the seek, the frame at utctime 1700000101 is not fed and the one at 1700028805 is.
        // This is shown by the fed count of 2 and the time reported below.
        call("sendReplaySeek", "result", "true", "seekTimeStamp", "1700000000999");
        replay(info(78, 0, 1700000101, 40), new byte[]{7});
        replay(info(78, 0, 1700028805, 80), new byte[]{8});
        assertEquals(2, p.fed.size());
        assertEquals(1700028805, call("playerGetCurrTime").value());

        call("sendReplayPause", "pauseState", true);
        assertEquals(AVPlaySDK.QFPS_Pause, p.state);
        call("sendReplayPause", "pauseState", false);
        assertEquals(AVPlaySDK.QFPS_Playing, p.state);
        // The speed value is stored as the port's state, the same field pause and resume set.
        call("sendReplaySpeed", "replaySpeed", AVPlaySDK.QFPS_Fast1);
        assertEquals(AVPlaySDK.QFPS_Fast1, p.state);
    }

    void replay(byte[] info, byte[] data) {
        call("replayStream", "replayFrame", info, "replayData", data, "replayDataSize", data.length);
    }

    /** Live play of devId recorded from the first key frame: 2 s of video and 8-bit mono audio. */
    File record(String devId, String item) {
        // The device's capture folder is registered only for cleanup, with dots in the id turned
        // into underscores.
        play(devId);
        dir("disposeCapture/" + devId.replace(".", "_"));
        assertEquals("0", call("PlayerStartRecord", "PlayerStartRecord", "start", "PlayerStartRecordItem", item).value());
        // The loop runs ms = 0, 500, 1000, 1500 and 2000. Key frames come at 0, 1000 and 2000, and
        // {7} non-key frames at 500 and 1500. Each frame is followed 20 ms later by a two-byte
        // codec 140 audio frame whose first byte is (byte) ms, so 500 gives -12.
        for (int ms = 0; ms <= 2000; ms += 500) {
            live(info(78, ms % 1000 == 0 ? 1 : 0, 0, ms), ms % 1000 == 0 ? masked() : new byte[]{7});
            live(info(140, 0, 0, ms + 20), new byte[]{(byte) ms, 1});
        }
        assertEquals("0", call("PlayerStartRecord", "PlayerStartRecord", "stop", "PlayerStartRecordItem", item).value());
        // The recording sits under video/ with its .jpg thumbnail beside it, so the thumbnail is
        // filtered out to find the single recording file.
        File[] files = dir("video/" + item.replace(".", "_")).listFiles((d, name) -> !name.endsWith(".jpg"));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void captureAndRecordWriteUnderTheItemsFolders() throws Exception {
        String item = "10.0.0.14";
        play(item);
        // Before any frame has arrived, a capture fails.
        assertEquals("captureImage failed", call("PlayerCaptureImage", "PlayerStartCaptureItem", item).value());
        File recording = record(item, item);
        assertEquals("0", call("PlayerCaptureImage", "PlayerStartCaptureItem", item).value());
        File[] pictures = dir("picture/10_0_0_14").listFiles();
        assertEquals(1, pictures.length);
        assertArrayEquals(PICTURE, Files.readAllBytes(pictures[0].toPath()));
        // The recording's thumbnail is its own path with ".jpg" appended.
        assertTrue(new File(recording.getPath() + ".jpg").exists());
        // A stop with no recording going answers -1 and keeps no thumbnail.
        assertEquals("-1", call("PlayerStartRecord", "PlayerStartRecord", "stop", "PlayerStartRecordItem", item).value());
        // The failed stop must not write a thumbnail named only ".jpg".
        assertFalse(new File(recording.getParentFile(), ".jpg").exists());
    }

    @Test
    public void localFilePlaysWithProgressPauseResumeSeekAndSound() throws Exception {
        File recording = record("10.0.0.13", "10.0.0.13");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        List<AudioFormat> sound = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound.add(format));
        call("PlayerOpenFile", "PLayLocalFileAction", "start", "PLayLocalFile", recording.getPath());
        long port = renderer().avHandle;
        // The recording spans 0 to 2000 ms, so the reported length is "2".
        assertEquals(List.of("2"), side.callsTo("localPlayTime"));
        assertTrue(waitUntil(3000, () -> ShadowAVPlaySDK.port(port).posMs >= 500));

        call("PlayerOpenFile", "PLayLocalFileAction", "pause");
        // A 100 ms pause lets the pause take effect before the position is sampled; 300 ms later
        // it must be unchanged.
        waitUntil(100, () -> false);
        long paused = ShadowAVPlaySDK.port(port).posMs;
        waitUntil(300, () -> false);
        assertEquals(paused, ShadowAVPlaySDK.port(port).posMs);
        call("PlayerOpenFile", "PLayLocalFileAction", "resume");
        call("PlayerOpenFile", "PLayLocalFileAction", "seek", "PLayLocalFileSeekTime", "0.4");
        // Right after the seek the position is below 300 ms, so it moved back from at least 500.
        assertTrue(ShadowAVPlaySDK.port(port).posMs < 300);
        assertTrue(waitUntil(6000, () -> side.callsTo("localPlayCurrState").size() == 4));
        assertEquals(List.of("0", "1", "0", "1"), side.callsTo("localPlayCurrState"));
        assertTrue(side.callsTo("localPlayCurrTime").containsAll(List.of("0", "1")));
        // Once playback has run to the end and the four state reports have arrived, the port is
        // released.
        assertNull(ShadowAVPlaySDK.port(port));
        assertTrue(sound.size() > 0);
        // The sound plays in the recorded audio's format, mono 8-bit at 8000 Hz per record.
        assertEquals(8000, sound.get(0).getSampleRate());
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, sound.get(0).getEncoding());
    }

    @Test
    public void touchMovesZoomsAndResetsTheView() {
        View gl = view.getView();
        GL2JNIView.Renderer r = renderer();
        long t = SystemClock.uptimeMillis();
        Touch.one(gl, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        Touch.one(gl, t, t, MotionEvent.ACTION_MOVE, 200, 140);
        Touch.one(gl, t, t, MotionEvent.ACTION_UP, 200, 140);
        // The drag of 100 px across and 40 px down turns the view by half of each: 50 and 20.
        assertEquals(50f, r.mAngleX, 0);
        assertEquals(20f, r.mAngleY, 0);

        pinch(gl, 100, 7000);
        // A spread from 100 to 7000 px goes past the limit, and zoom stops at maxZoom.
        assertEquals(r.maxZoom, r.zoom, 0);
        idle(300);
        tap(gl);
        idle(250);
        tap(gl);
        // The two taps are 250 ms apart and do not count as a double tap, so zoom stays at
        // maxZoom.
        assertEquals(r.maxZoom, r.zoom, 0);
        idle(300);
        tap(gl);
        tap(gl);
        // Two taps with no time between them do count, and zoom resets to minZoom.
        assertEquals(r.minZoom, r.zoom, 0);
        assertEquals(6, side.callsTo("viewTouchEvent").size());
        assertTrue(side.callsTo("viewTouchEvent").stream().allMatch("true"::equals));
    }

    @Test
    public void aHeldPressIsNoTapPinchStepsAddUpAndInertiaRunsOnEveryLift() throws Exception {
        GL2JNIViewGesture gl = (GL2JNIViewGesture) view.getView();
        GL2JNIView.Renderer r = renderer();
        // A press held 300 ms is no tap, measured on a clock at the time of day a device has.
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
        View panel = new View(side.activity);
        panel.setVisibility(View.GONE);
        // panel starts GONE, so its visibility shows whether a touch was taken as a tap.
        gl.setView(panel);
        long t = SystemClock.uptimeMillis();
        Touch.one(gl, t, t, MotionEvent.ACTION_DOWN, 50, 50);
        // The looper clock moves 300 ms between down and up, so the press is held and the panel
        // stays hidden.
        idle(300);
        Touch.one(gl, t, t, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(View.GONE, panel.getVisibility());
        tap(gl);
        assertEquals(View.VISIBLE, panel.getVisibility());

        pinch(gl, 100, 300);
        float once = r.zoom;
        r.zoom = r.minZoom;
        idle(300);
        pinch(gl, 100, 200, 300);
        // One step from 100 to 300 px and two steps through 200 must give the same zoom, within
        // 1e-4. Zoom is reset to minZoom in between so both start alike.
        assertEquals(once, r.zoom, 1e-4);

        r.setInitType(1);
        tap(gl);
        // With init type 1, a tap's lift starts inertia that turns mAngleY to at least 15 within 3
        // s.
        assertTrue(waitUntil(3000, () -> r.mAngleY >= 15));
        r.mAngleY = 0;
        tap(gl);
        // Clearing mAngleY and tapping again must start the turn again.
        assertTrue(waitUntil(2000, () -> r.mAngleY > 0));

        // A view built through the AttributeSet constructor must also take a tap without failing.
        GL2JNIViewGesture inflated = new GL2JNIViewGesture(side.activity, (AttributeSet) null);
        tap(inflated);
        inflated.releaseLib();
    }

    /**
     * Down and up share one time stamp, so the press has zero length.
     */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        Touch.one(v, t, t, MotionEvent.ACTION_DOWN, 50, 50);
        Touch.one(v, t, t, MotionEvent.ACTION_UP, 50, 50);
    }

    /**
     * Moves the main looper's clock forward and runs what falls due, spacing gestures in time
     * without sleeping.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Two fingers spread from d[0] apart, moving through the rest. */
    static void pinch(View v, float... d) {
        long t = SystemClock.uptimeMillis();
        // ACTION_POINTER_INDEX_SHIFT is 8, so this is 0x100: pointer index 1 in the action bits.
        // POINTER_DOWN and POINTER_UP then refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        float last = d[d.length - 1];
        // The first finger goes down at 500 - d[0] / 2; with d[0] = 100 that is x 450.
        Touch.one(v, t, t, MotionEvent.ACTION_DOWN, 500 - d[0] / 2, 500);
        Touch.two(v, t, t, MotionEvent.ACTION_POINTER_DOWN | second, 500, 500, d[0]);
        for (int i = 1; i < d.length; i++) {
            Touch.two(v, t, t, MotionEvent.ACTION_MOVE, 500, 500, d[i]);
        }
        Touch.two(v, t, t, MotionEvent.ACTION_POINTER_UP | second, 500, 500, last);
        // The first finger lifts at the last spread's offset; for a last value of 300 that is x
        // 350.
        Touch.one(v, t, t, MotionEvent.ACTION_UP, 500 - last / 2, 500);
    }
}
