package com.vs98.stubs;

import com.vs98.vscore.NetUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library vs98core behind com.vs98.vscore.NetUtils (not to be had): a
 * Robolectric shadow supplying native_init and the LAN calls MainActivity makes. They talk UDP, in
 * CameraStandIn's text datagrams, with the camera named by stubs.device (see DeviceLink).
 */
@Implements(NetUtils.class)
public class ShadowNetUtils {
    private static final int ERR_PARAM = -1;
    private static final int ERR_SEND = -2;

    /** The socket of the search running, closed to end it. */
    private static volatile DatagramSocket search;

    @Implementation
    protected static void native_init() {
    }

    /**
     * Sends a search to the camera and, on a thread of its own, hands each answer to cb for
     * waitTime seconds. Returns 0, or ERR_SEND when the search cannot be sent.
     */
    @Implementation
    protected static int lanSearchStart(int waitTime, NetUtils.CBScanEvent cb) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            byte[] request = "SEARCH".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(request, request.length, DeviceLink.device()));
        } catch (IOException e) {
            if (socket != null) {
                socket.close();
            }
            return ERR_SEND;
        }
        lanSearchStop();
        search = socket;
        DatagramSocket s = socket;
        Thread t = new Thread(() -> receive(s, System.currentTimeMillis() + waitTime * 1000L, cb), "lan-search");
        t.setDaemon(true);
        t.start();
        return 0;
    }

    private static void receive(DatagramSocket socket, long end, NetUtils.CBScanEvent cb) {
        byte[] buf = new byte[2048];
        try (DatagramSocket s = socket) {
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.setSoTimeout((int) left);
                s.receive(p);
                Map<String, String> f = new LinkedHashMap<>();
                if ("FOUND".equals(CameraStandIn.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), f))) {
                    cb.onEvent(f.get("cloudId"), p.getAddress().getHostAddress(), Integer.parseInt(f.get("devType")),
                            f.get("version"), f.get("model"), f.get("hid"), f.get("mac"), Integer.parseInt(f.get("odmId")),
                            Integer.parseInt(f.get("netFamily")), Integer.parseInt(f.get("serverId")));
                }
            }
        } catch (IOException e) {
            // The time ran out, or lanSearchStop closed the socket.
        }
    }

    @Implementation
    protected static void lanSearchStop() {
        DatagramSocket s = search;
        if (s != null) {
            s.close();
        }
    }

    /** Sends the Wi-Fi name and password; ERR_PARAM for an empty name, ERR_SEND when not sent. */
    @Implementation
    protected static int lanSetWifiParam(int type, String ssid, String password) {
        if (ssid == null || ssid.isEmpty()) {
            return ERR_PARAM;
        }
        Map<String, String> f = new LinkedHashMap<>();
        f.put("type", String.valueOf(type));
        f.put("ssid", ssid);
        f.put("password", password);
        byte[] data = CameraStandIn.format("WIFI", f);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(data, data.length, DeviceLink.device()));
            return 0;
        } catch (IOException e) {
            return ERR_SEND;
        }
    }
}
