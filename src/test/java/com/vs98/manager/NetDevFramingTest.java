/*
 * Checks NetDev's framing from both ends without a socket: BytesNetDev replaces the connection
 * with a fixed byte array read through readFully and records each callback as a text line. packet
 * builds the expected 12-byte little-endian header plus body, so a test can compare what sendData2
 * queues in mCmdList byte for byte, then feed the same bytes to client_recv. The tests cover a
 * command round trip, a stream packet whose first 16 body bytes are split off as frame info, and
 * four header faults after which nothing more is delivered.
 */
package com.vs98.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vs98.PlaySDK.CppStruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VSS framing: what NetDev.sendData queues and what client_recv makes of the bytes it reads. */
@RunWith(RobolectricTestRunner.class)
public class NetDevFramingTest {

    /** A NetDev whose connection is a fixed byte string. */
    static class BytesNetDev extends NetDev {
        /**
         * Holds the whole wire; readFully draws from it in order, so successive reads inside
         * client_recv consume successive packets.
         */
        private final DataInputStream in;
        final List<String> events = new ArrayList<>();

        BytesNetDev(byte[] wire) {
            in = new DataInputStream(new ByteArrayInputStream(wire));
            // Both flags start true; sendData queues only while mSndRun is set, as the end of the
            // first test shows.
            mRun = true;
            mSndRun = true;
            mNetEvent = new CBNetEvent() {
                public void onConnect(String addr, int port) {
                }

                public void onDisconnect(String addr, int port) {
                }

                public void onRead(int msg_code, int sid, byte[] body, int body_len, String mac, int frameType) {
                    // Recorded as text so a whole callback, including the mac and frameType handed
                    // to client_recv, is checked with one equals.
                    events.add("read " + msg_code + " " + sid + " " + hex(body, body_len) + " " + mac + " " + frameType);
                }

                public void onStreamRead(int msg_code, int sid, byte[] frame, int frame_len, byte[] body, int body_len, String mac) {
                    events.add("stream " + msg_code + " " + sid + " " + hex(frame, frame_len) + " " + hex(body, body_len) + " " + mac);
                }
            };
        }

        public boolean connect(String addr, int port, boolean autoReconn, CBNetEvent cb) {
            return true;
        }

        public void disconnect() {
        }

        /**
         * When the wire runs out this throws EOFException; the first test expects client_recv to
         * return -1 at that point, after the packet was already delivered.
         */
        public void readFully(byte[] buf, int buf_len) throws IOException {
            in.readFully(buf, 0, buf_len);
        }

        public String getConnectInfo() {
            return "";
        }
    }

    /**
     * Two lower-case hex digits per byte for the first len bytes only, e.g. {1, 2, 3} with len 3
     * gives 010203.
     */
    static String hex(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02x", b[i]));
        }
        return sb.toString();
    }

    /** Header bytes: check, msg_code, v_b, sid, little-endian. */
    static byte[] packet(int check, int msgCode, int vb, int sid, byte[] body) {
        // 12 header bytes: check and msg_code as 16-bit shorts, then v_b and sid as 32-bit ints.
        // v_b holds the version in its low byte and the body length above it, e.g. 1 | (3 << 8) =
        // 0x301 for version 1 with 3 body bytes.
        ByteBuffer b = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) check).putShort((short) msgCode).putInt(vb).putInt(sid).put(body);
        return b.array();
    }

    /**
     * Serializes to 16 bytes, as the stream test asserts; the timestamp is read back there to show
     * the frame bytes are passed on unaltered.
     */
    static byte[] frameInfo() {
        CppStruct.FrameInfo f = new CppStruct.FrameInfo();
        f.codec_id = 78;
        f.flags = 1;
        f.timestamp = 0x01020304;
        return CppStruct.toBuffer(f);
    }

    @Test
    public void aSentCommandLeavesAsHeaderAndBodyAndIsReadBack() throws IOException {
        BytesNetDev sender = new BytesNetDev(new byte[0]);
        // sendData2 joins its two body parts, so the header announces 3 body bytes and the queued
        // buffer is that header followed by 010203.
        assertTrue(sender.sendData2(496, 7, new byte[]{1, 2}, new byte[]{3}));
        byte[] wire = sender.mCmdList.get(0).array();
        assertArrayEquals(packet(22099, 496, 1 | (3 << 8), 7, new byte[]{1, 2, 3}), wire);

        BytesNetDev receiver = new BytesNetDev(wire);
        assertEquals(-1, receiver.client_recv("t", "10.0.0.9", 5));
        assertEquals(List.of("read 496 7 010203 10.0.0.9 5"), receiver.events);

        sender.mSndRun = false;
        assertFalse(sender.sendData(1, 0, new byte[]{1}));
        assertEquals(1, sender.mCmdList.size());
    }

    @Test
    public void aStreamPacketHandsOnItsFrameInfoApartFromItsBody() {
        byte[] frame = frameInfo();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(frame, 0, 16);
        body.write(0xAB);
        // Body length 17: 16 bytes of frame info plus one payload byte 0xAB, which onStreamRead
        // receives apart from the frame.
        byte[] wire = packet(22099, 16, 1 | (17 << 8), 3, body.toByteArray());
        BytesNetDev dev = new BytesNetDev(wire);
        dev.client_recv("t", "cam", 0);
        assertEquals(List.of("stream 16 3 " + hex(frame, 16) + " ab cam"), dev.events);
        assertEquals(16, frame.length);
        assertEquals(0x01020304, CppStruct.fromBuffer(frame, CppStruct.FrameInfo.class).timestamp);
    }

    @Test
    public void receivingStopsAtABadHeader() {
        byte[] good = packet(22099, 300, 1 | (1 << 8), 0, new byte[]{9});
        // Each bad packet is followed by a valid one; no events at all means client_recv gives up
        // at the fault rather than skipping on to the next packet.
        byte[][] bad = {
                packet(22098, 300, 1 | (1 << 8), 0, new byte[]{9}),        // check value
                packet(22099, 300, 2 | (1 << 8), 0, new byte[]{9}),        // version
                packet(22099, 300, 1 | ((4194304 + 1) << 8), 0, new byte[0]), // body over 4 MiB
                packet(22099, 16, 1 | (8 << 8), 0, new byte[16]),           // body shorter than frame info
        };
        for (byte[] b : bad) {
            byte[] wire = Arrays.copyOf(b, b.length + good.length);
            System.arraycopy(good, 0, wire, b.length, good.length);
            BytesNetDev dev = new BytesNetDev(wire);
            assertEquals(-1, dev.client_recv("t", "cam", 0));
            assertEquals(List.of(), dev.events);
        }
    }
}
