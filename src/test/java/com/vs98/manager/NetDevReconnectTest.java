/*
 * Drives NetDevSy, NetDevTutk and NetDevTcp against a CameraStandIn whose address camera()
 * publishes in stubs.device, and follows each connection's life through the events the shared
 * listener records. The first test drops the camera, starts a new one and clears mReconnTm so the
 * auto-reconnecting devices retry at once, then checks data flows again. The second checks that
 * without auto-reconnect a second connect is refused, a connect undone at once never reports,
 * threads end with the session, and a failed TUTK connect frees its session id.
 */
package com.vs98.manager;

import static com.vs98.ecamv3.DartSide.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tutk.IOTC.IOTCAPIs;
import com.vs98.stubs.CameraStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * After the camera drops, NetDevSy and NetDevTutk connect again once the retry time passes;
 * without auto-reconnect each transport connects once and its thread ends with the session.
 */
@RunWith(RobolectricTestRunner.class)
public class NetDevReconnectTest {
    private final List<CameraStandIn> cameras = new ArrayList<>();
    /**
     * Synchronized because callbacks arrive on the devices' threads while the test thread polls
     * the list through count.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<NetDev> devs = new ArrayList<>();
    private final NetDev.CBNetEvent listener = new NetDev.CBNetEvent() {
        public void onConnect(String addr, int port) {
            events.add("connect " + addr);
        }

        public void onDisconnect(String addr, int port) {
            events.add("disconnect " + addr);
        }

        public void onRead(int msg_code, int sid, byte[] body, int body_len, String mac, int frameType) {
            events.add("read " + mac + " " + msg_code);
        }

        public void onStreamRead(int msg_code, int sid, byte[] frame, int frame_len, byte[] body, int body_len, String mac) {
        }
    };

    @After
    public void tearDown() {
        // Disconnects every device first, then tears down both SDKs and closes every camera that
        // camera() started.
        for (NetDev dev : devs) {
            dev.disconnect();
        }
        NetDevSy.deinitSdk();
        NetDevTutk.deinitSdk();
        cameras.forEach(CameraStandIn::close);
    }

    @Test
    public void reconnectsWhenTheCameraComesBack() throws Exception {
        camera();
        assertTrue(NetDevTutk.initSdk() && NetDevSy.initSdk("x"));
        devs.add(new NetDevSy());
        devs.add(new NetDevTutk());
        for (NetDev dev : devs) {
            // The class name serves only as a label that tells the two devices' events apart; the
            // camera itself is found through stubs.device.
            dev.connect(dev.getClass().getSimpleName(), 0, true, listener);
        }
        assertTrue(waitUntil(5000, () -> count("connect ") == 2));
        for (NetDev dev : devs) {
            dev.mSndRun = false; // as a failed send leaves it: the drop is still reported
        }
        cameras.get(0).close();
        assertTrue(waitUntil(5000, () -> count("disconnect ") == 2));
        camera();
        for (NetDev dev : devs) {
            dev.mReconnTm = 0; // the retry time has passed
        }
        assertTrue(waitUntil(5000, () -> count("connect ") == 4));
        for (NetDev dev : devs) {
            // Message 500 to sid 0; the wait below for two read events shows each reconnected link
            // carries data both ways.
            assertTrue(dev.sendData(500, 0, new byte[] {1}));
        }
        assertTrue(waitUntil(5000, () -> count("read ") == 2));
    }

    @Test
    public void withoutAutoReconnectEachConnectsOnceAndEndsWithTheSession() throws Exception {
        CameraStandIn camera = camera();
        assertTrue(NetDevTutk.initSdk() && NetDevSy.initSdk("x"));
        devs.add(new NetDevTcp());
        devs.add(new NetDevSy());
        devs.add(new NetDevTutk());
        for (NetDev dev : devs) {
            assertTrue(dev.connect(camera.host(), camera.port(), false, listener));
            // While the first connection is active, a second connect on the same device returns
            // false.
            assertFalse(dev.connect(camera.host(), camera.port(), false, listener));
        }
        NetDev quick = new NetDevSy();
        devs.add(quick);
        // Connected and disconnected at once; the connect count staying at 3 shows it never
        // reported onConnect.
        quick.connect("quick", 0, false, listener);
        quick.disconnect();
        assertTrue(waitUntil(5000, () -> count("connect ") == 3));
        camera.close();
        assertTrue(waitUntil(5000, () -> count("disconnect ") == 3));
        // mRun false on every device means each receive thread ended with its session instead of
        // retrying.
        assertTrue(waitUntil(5000, () -> devs.stream().noneMatch(dev -> dev.mRun)));
        assertEquals(3, count("connect "));

        // The camera is gone: a failed connect gives its reserved session id back.
        int free = IOTCAPIs.IOTC_Get_SessionID();
        IOTCAPIs.IOTC_Session_Close(free);
        NetDev offline = new NetDevTutk();
        devs.add(offline);
        offline.connect("offline", 0, true, listener);
        // Waits until the failed attempt has set a retry time, by which point the session id must
        // be back.
        assertTrue(waitUntil(5000, () -> offline.mReconnTm != 0));
        assertEquals(free, IOTCAPIs.IOTC_Get_SessionID());
    }

    private CameraStandIn camera() throws Exception {
        CameraStandIn camera = new CameraStandIn(null, System.out);
        cameras.add(camera);
        // DeviceLink, used by the PPCS stub, reaches the camera named by this property; each new
        // camera replaces it.
        System.setProperty("stubs.device", camera.address());
        return camera;
    }

    private int count(String prefix) {
        // Iterating a synchronizedList needs its lock held, or an event added by a callback during
        // the stream could break it.
        synchronized (events) {
            return (int) events.stream().filter(e -> e.startsWith(prefix)).count();
        }
    }
}
