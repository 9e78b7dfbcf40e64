/*
 * Tests the samples.flutter.p2p channel against a CameraStandIn camera. setUp starts the camera,
 * sets stubs.device to its address, launches MainActivity and calls initP2P. Each test then
 * connects over TCP, the SY id or the TUTK id, sends messages and watches what comes back:
 * p2pOnRead and p2pState calls into Dart, and msg code 16 maps posted on the EventBus. tearDown
 * deletes every connection, deinitialises both SDKs and closes the camera, so each test starts
 * from a fresh session.
 */
package com.vs98.ecamv3;

import static com.vs98.ecamv3.DartSide.args;
import static com.vs98.ecamv3.DartSide.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vs98.manager.NetDevSy;
import com.vs98.manager.NetDevTutk;
import com.vs98.stubs.CameraStandIn;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Channel samples.flutter.p2p, as MainActivity sets it up, with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class P2pTest {
    private static final String SY = "PPDS-000001-ABCDE";
    private static final String TUTK = "TUTKUID0000000000001";

    private CameraStandIn camera;
    private DartSide dart;
    /**
     * Holds initP2P's reply value from setUp; the first test checks it.
     */
    private Object init;
    /**
     * onStream adds to this while waitUntil polls it, so it is a synchronized list.
     */
    private final List<String> posted = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        camera = new CameraStandIn(null, System.out);
        System.setProperty("stubs.device", camera.address());
        dart = new DartSide();
        init = call("initP2P");
    }

    @After
    public void tearDown() throws Exception {
        // deleteId "-1" closes every connection, as deleteClosesOneDeviceOrAll shows, before the
        // SDKs are deinitialised.
        call("p2pDeleteConnect", "deleteId", "-1");
        NetDevTutk.deinitSdk();
        NetDevSy.deinitSdk();
        camera.close();
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void initP2PInitialisesBothSdks() throws Exception {
        assertEquals(0, init);
        // Initialised already: the PPCS SDK answers -2, which NetDevSy takes as done.
        assertTrue(CompletableFuture.supplyAsync(() -> NetDevSy.initSdk("x")).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void connectsOverEachTransportAndSeesTheCameraGo() throws Exception {
        // All three transports reach the same camera, so closing it must turn every p2pState from
        // true to false.
        connect("startTCPConnect", camera.host(), camera.port());
        connect("startSYConnect", SY, 7);
        connect("startTutkConnect", TUTK, 0);
        assertTrue(waitUntil(5000, () -> dart.callsTo("p2pState").containsAll(Arrays.asList(
                state(camera.host(), camera.port(), true), state(SY, 7, true), state(TUTK, 0, true)))));
        camera.close();
        assertTrue(waitUntil(5000, () -> dart.callsTo("p2pState").containsAll(Arrays.asList(
                state(camera.host(), camera.port(), false), state(SY, 7, false), state(TUTK, 0, false)))));
    }

    @Test
    public void sendLoginAndStreamComeBack() throws Exception {
        EventBus.getDefault().register(this);
        connect("startSYConnect", SY, 0);
        byte[] cmd = {1, 2, 3};
        assertEquals(0, send(SY, 500, cmd));
        // Message code 500 comes back from the camera as a p2pOnRead call carrying the same bytes.
        assertArrayEquals(cmd, (byte[]) read(500, 1).get(0).get("data"));
        // FrameInfo: codec 78, flags 1, cam 0, stream 0, utctime 1000, timestamp 100; then "hi".
        byte[] frame = {78, 0, 1, 0, 0, 0, 0, 0, (byte) 0xe8, 3, 0, 0, 100, 0, 0, 0};
        // copyOf pads the 16-byte header with two zero bytes, and 'h' and 'i' then fill indexes 16
        // and 17.
        byte[] stream = Arrays.copyOf(frame, 18);
        stream[16] = 'h';
        stream[17] = 'i';
        assertEquals(0, send(SY, 16, stream));
        // Code 16 goes to the EventBus as header and body, e.g. "16 [78, 0, 1, …] [104, 105] "
        // followed by the SY id.
        assertTrue(waitUntil(5000, () -> posted.contains("16 " + Arrays.toString(frame) + " [104, 105] " + SY)));
        assertEquals(-1, send("nobody", 500, cmd));
        byte[] login = "admin".getBytes();
        assertEquals(0, call("p2pStartLogin", "devId", SY, "loginData", login));
        // The login bytes come back under message code 496.
        assertArrayEquals(login, (byte[]) read(496, 1).get(0).get("data"));
        assertEquals(-1, call("p2pStartLogin", "devId", "nobody", "loginData", login));
        // With n 0 the condition holds on the first poll. This checks that no code 16 p2pOnRead
        // exists right now.
        read(16, 0); // the stream packet went to EventBus only
    }

    @Subscribe
    public void onStream(Map<String, Object> m) {
        // frame and data are trimmed to frame_size and data_size, so the string holds only the
        // counted bytes.
        posted.add(m.get("msg_code") + " " + Arrays.toString(Arrays.copyOf((byte[]) m.get("frame"), (int) m.get("frame_size")))
                + " " + Arrays.toString(Arrays.copyOf((byte[]) m.get("data"), (int) m.get("data_size"))) + " " + m.get("currAddr"));
    }

    @Test
    public void deleteClosesOneDeviceOrAll() throws Exception {
        connect("startTCPConnect", camera.host(), camera.port());
        connect("startTutkConnect", TUTK, 0);
        // Deleting an unknown id still answers 0.
        assertEquals(0, call("p2pDeleteConnect", "deleteId", "nobody"));
        assertEquals(0, call("p2pDeleteConnect", "deleteId", camera.host()));
        assertTrue(waitUntil(5000, () -> dart.callsTo("p2pState").contains(state(camera.host(), camera.port(), false))));
        assertEquals(-1, send(camera.host(), 500, new byte[] {1}));
        assertEquals(0, send(TUTK, 500, new byte[] {1}));
        // Only TUTK is still connected, so exactly one code 500 echo is expected.
        read(500, 1);
        assertEquals(0, call("p2pDeleteConnect", "deleteId", "-1"));
        assertTrue(waitUntil(5000, () -> dart.callsTo("p2pState").contains(state(TUTK, 0, false))));
        assertEquals(-1, send(TUTK, 500, new byte[] {1}));
    }

    /** readFully asked for nothing (body_len 0) must return, and the session go on. */
    @Test
    public void emptyBodyComesBackOverPpcsAndTutk() throws Exception {
        connect("startSYConnect", SY, 0);
        connect("startTutkConnect", TUTK, 0);
        for (String id : new String[] {SY, TUTK}) {
            // Each transport gets an empty body and then a one-byte one. Two code 501 echoes show
            // each session still works after the empty read.
            assertEquals(0, send(id, 500, new byte[0]));
            assertEquals(0, send(id, 501, new byte[] {9}));
        }
        for (Map<String, Object> m : read(500, 2)) {
            assertEquals(0, m.get("data_size"));
        }
        read(501, 2);
    }

    /** Over TUTK a large body arrives in pieces: readFully joins them, the body buffer grows. */
    @Test
    public void largeMessageArrivingInPiecesComesBackWhole() throws Exception {
        connect("startTutkConnect", TUTK, 0);
        byte[] big = new byte[700 * 1024];
        // The fixed seed gives the same 700 KiB body on every run.
        new Random(1).nextBytes(big);
        assertEquals(0, send(TUTK, 500, big));
        assertArrayEquals(big, (byte[]) read(500, 1).get(0).get("data"));
    }

    private Object call(String method, Object... kv) throws InterruptedException {
        DartExecutor.Reply r = dart.call("samples.flutter.p2p", method, args(kv));
        // Replies on this channel can come after the call returns, so this polls until the reply
        // has a kind and names the method if it never comes.
        assertTrue(method + " replied", waitUntil(5000, () -> r.kind() != null));
        return r.value();
    }

    private void connect(String method, String id, int port) throws InterruptedException {
        // Each transport is connected with p2pType 0 and must answer 0.
        assertEquals(0, call(method, "p2pId", id, "p2pType", 0, "p2pPort", port));
    }

    private Object send(String id, int msgCode, byte[] data) throws InterruptedException {
        return call("p2pSendByteData", "devId", id, "msgCode", msgCode, "p2pSendData", data);
    }

    /** The p2pOnRead calls with msg_code, once there are n of them. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> read(int msgCode, int n) throws InterruptedException {
        List<Map<String, Object>> found = new ArrayList<>();
        // waitUntil's result is ignored here. found is rebuilt on each poll, so no match is
        // counted twice, and the assert below reports the count.
        waitUntil(5000, () -> {
            found.clear();
            for (Object o : dart.callsTo("p2pOnRead")) {
                if (((Map<String, Object>) o).get("msg_code").equals(msgCode)) {
                    found.add((Map<String, Object>) o);
                }
            }
            return found.size() >= n;
        });
        assertEquals("p2pOnRead " + msgCode, n, found.size());
        return found;
    }

    private static String state(String addr, int port, boolean up) {
        // p2pState arguments are compared as exact strings, so key order and the absence of spaces
        // matter. For example, state("h", 7, true) gives {"addr":"h","port":7,"state":true}.
        return "{\"addr\":\"" + addr + "\",\"port\":" + port + ",\"state\":" + up + "}";
    }
}
