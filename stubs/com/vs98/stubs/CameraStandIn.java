/*
 * Opens one TCP listener and one UDP socket on the same free loopback port, each served by a
 * daemon thread; every accepted connection gets its own echo thread and is kept in sessions so
 * close() can end it. close() clears running and closes the sockets, which makes the blocked
 * accept, receive and reads throw and so ends the loops.
 */
package com.vs98.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Camera (device) stand-in on loopback. Over TCP it reads VSS messages (12-byte header, then
 * body_len bytes) and sends each back unchanged. Over UDP, on the same port, it answers a LAN
 * search with its identity and takes the Wi-Fi name and password it is sent. It prints what it
 * gets.
 *
 * Datagrams are text, one key=value a line after a first line naming the request: "SEARCH"
 * (answered with "FOUND" and the identity fields) and "WIFI" (fields type, ssid, password).
 */
public class CameraStandIn {
    public static final String[] IDENTITY_KEYS = {"cloudId", "devType", "version", "model", "hid",
            "mac", "odmId", "netFamily", "serverId"};

    private final ServerSocket server;
    private final DatagramSocket udp;
    private final PrintStream log;
    private final Map<String, String> identity = new LinkedHashMap<>();
    private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    /** Starts on a free loopback port; identity overrides the default fields. */
    public CameraStandIn(Map<String, String> identity, PrintStream log) throws IOException {
        this.log = log;
        String[] defaults = {"STANDIN-000001-CAMERA", "1", "1.0.0", "standin", "0001",
                "02:00:00:00:00:01", "0", "0", "0"};
        for (int i = 0; i < IDENTITY_KEYS.length; i++) {
            this.identity.put(IDENTITY_KEYS[i], defaults[i]);
        }
        if (identity != null) {
            this.identity.putAll(identity);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = new ServerSocket(0, 50, loopback);
        udp = new DatagramSocket(new InetSocketAddress(loopback, server.getLocalPort()));
        thread("camera-tcp", this::acceptLoop);
        thread("camera-udp", this::udpLoop);
    }

    public String host() {
        return server.getInetAddress().getHostAddress();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** host:port, the value of the stubs.device setting. */
    public String address() {
        return host() + ":" + port();
    }

    /** Stops listening and ends the open sessions, so their far ends see the camera go away. */
    public void close() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        udp.close();
        for (Socket s : sessions) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                sessions.add(s);
                // A connection accepted while close() runs is closed here, since close() may
                // already have gone through sessions.
                if (!running) {
                    s.close();
                }
                log.println("camera: connected from " + s.getRemoteSocketAddress());
                thread("camera-session", () -> echo(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void echo(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[12];
            while (running) {
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                short check = h.getShort();
                short msgCode = h.getShort();
                // body_len is the upper 24 bits of the second little-endian int: bytes 00 10 00 00
                // read as 0x1000, and shifting by 8 gives 16; a set top bit stays negative and is
                // refused below.
                int bodyLen = h.getInt() >> 8;
                int sid = h.getInt();
                if (bodyLen < 0 || bodyLen > 4 * 1024 * 1024) {
                    log.println("camera: bad body_len " + bodyLen + ", closing");
                    return;
                }
                byte[] body = new byte[bodyLen];
                in.readFully(body);
                log.println("camera: got msg_code=" + msgCode + " check=" + check + " sid=" + sid
                        + " body_len=" + bodyLen + " body=" + hex(body));
                synchronized (out) {
                    out.write(head);
                    out.write(body);
                    out.flush();
                }
            }
        } catch (IOException e) {
            log.println("camera: connection closed");
        } finally {
            sessions.remove(s);
        }
    }

    private void udpLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                return;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            String request = parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), fields);
            if ("SEARCH".equals(request)) {
                log.println("camera: search from " + p.getSocketAddress());
                byte[] answer = format("FOUND", identity);
                try {
                    udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                } catch (IOException e) {
                    log.println("camera: search answer failed: " + e.getMessage());
                }
            } else if ("WIFI".equals(request)) {
                log.println("camera: Wi-Fi ssid=" + fields.get("ssid") + " password=" + fields.get("password")
                        + " type=" + fields.get("type"));
            } else {
                log.println("camera: unknown datagram " + request);
            }
        }
    }

    /** Returns the first line; the key=value lines after it go into fields. */
    public static String parse(String text, Map<String, String> fields) {
        String[] lines = text.split("\n");
        for (int i = 1; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) {
                fields.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
            }
        }
        return lines[0];
    }

    public static byte[] format(String request, Map<String, String> fields) {
        StringBuilder sb = new StringBuilder(request);
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append('\n').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The first 32 bytes in hex, "..." after when there are more. */
    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(data.length, 32); i++) {
            sb.append(String.format("%02x", data[i]));
        }
        return data.length > 32 ? sb.append("...").toString() : sb.toString();
    }
}
