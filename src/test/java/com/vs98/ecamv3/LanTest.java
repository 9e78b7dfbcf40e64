/*
 * Runs LAN search and Wi-Fi setting on the scan channel against a local camera made by
 * CameraStandIn. setUp sets the stubs.device system property to the camera's address and only then
 * launches MainActivity through DartSide. The camera writes what it receives into log, which the
 * Wi-Fi test searches.
 */
package com.vs98.ecamv3;

import static com.vs98.ecamv3.DartSide.args;
import static com.vs98.ecamv3.DartSide.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vs98.stubs.CameraStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LAN search and Wi-Fi setting through MainActivity, with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LanTest {
    private static final String SCAN = "samples.flutter.dev/scan";

    /**
     * The PrintStream wraps this with autoflush, so text the camera prints is visible to
     * log.toString() at once.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private CameraStandIn camera;
    private DartSide dart;

    @Before
    public void setUp() throws Exception {
        Map<String, String> identity = Map.of("cloudId", "VS-123456-ABCDE", "devType", "7", "version", "2.1.0",
                "model", "C1", "hid", "h9", "mac", "02:11:22:33:44:55", "odmId", "3", "netFamily", "2", "serverId", "9");
        camera = new CameraStandIn(identity, new PrintStream(log, true));
        System.setProperty("stubs.device", camera.address());
        dart = new DartSide();
    }

    @After
    public void tearDown() {
        // Each test gets its own camera, closed here so its socket does not carry into the next
        // test.
        camera.close();
    }

    @Test
    public void lanSearchSendsEachCameraToDart() throws Exception {
        // lanSearchStart answers 0 at once; results arrive later as onScanResult calls, so the
        // test polls for up to 3 s.
        assertEquals(0, dart.call(SCAN, "lanSearchStart", args("waitTime", 2)).value());
        assertTrue(waitUntil(3000, () -> !dart.callsTo("onScanResult").isEmpty()));
        DartSide.Call found = dart.calls.stream().filter(c -> c.method.equals("onScanResult")).findFirst().get();
        assertEquals("samples.flutter.dev/scan_callback", found.channel);
        // The identity went in as strings. Dart gets devType, odmID, netFamily and serverID as
        // ints, with the keys cloudID, odmID and serverID spelled differently, plus the camera's
        // ipAddr.
        assertEquals(args("cloudID", "VS-123456-ABCDE", "ipAddr", "127.0.0.1", "devType", 7, "version", "2.1.0",
                "model", "C1", "hid", "h9", "mac", "02:11:22:33:44:55", "odmID", 3, "netFamily", 2, "serverID", 9),
                found.arguments);
        assertEquals("success", dart.call(SCAN, "lanSearchStop", null).value());
    }

    @Test
    public void lanSetWifiParamSendsNameAndPassword() throws Exception {
        assertEquals(0, dart.call(SCAN, "lanSetWifiParam",
                args("SetWifiWaitTime", "30", "SetWifiSsId", "HomeNet", "SetWifiPass", "secret123")).value());
        assertTrue(waitUntil(3000, () -> log.toString().contains("Wi-Fi ssid=HomeNet password=secret123")));
        // An empty SSID is refused with -1.
        assertEquals(-1, dart.call(SCAN, "lanSetWifiParam",
                args("SetWifiWaitTime", "30", "SetWifiSsId", "", "SetWifiPass", "secret123")).value());
    }
}
