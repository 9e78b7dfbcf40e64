package com.vs98.manager;

import static com.vs98.ecamv3.DartSide.waitUntil;
import static org.junit.Assert.assertTrue;

import com.vs98.stubs.CameraStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After the camera drops, NetDevSy and NetDevTutk connect again once the retry time passes. */
@RunWith(RobolectricTestRunner.class)
public class NetDevReconnectTest {
    private final List<CameraStandIn> cameras = new ArrayList<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final NetDev[] devs = {new NetDevSy(), new NetDevTutk()};

    @After
    public void tearDown() {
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
        for (NetDev dev : devs) {
            String id = dev.getClass().getSimpleName();
            dev.connect(id, 0, true, new NetDev.CBNetEvent() {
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
            });
        }
        assertTrue(waitUntil(5000, () -> count("connect ") == 2));
        cameras.get(0).close();
        assertTrue(waitUntil(5000, () -> count("disconnect ") == 2));
        camera();
        for (NetDev dev : devs) {
            dev.mReconnTm = 0; // the retry time has passed
        }
        assertTrue(waitUntil(5000, () -> count("connect ") == 4));
        for (NetDev dev : devs) {
            assertTrue(dev.sendData(500, 0, new byte[] {1}));
        }
        assertTrue(waitUntil(5000, () -> count("read ") == 2));
    }

    private void camera() throws Exception {
        CameraStandIn camera = new CameraStandIn(null, System.out);
        cameras.add(camera);
        System.setProperty("stubs.device", camera.address());
    }

    private int count(String prefix) {
        synchronized (events) {
            return (int) events.stream().filter(e -> e.startsWith(prefix)).count();
        }
    }
}
