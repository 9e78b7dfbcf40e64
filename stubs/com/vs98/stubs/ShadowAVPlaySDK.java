package com.vs98.stubs;

import com.vs98.PlaySDK.AVPlaySDK;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library vsplaysdk (the decoder and renderer behind AVPlaySDK's native
 * methods): a Robolectric shadow, listed in src/test/resources/robolectric.properties. It decodes
 * and draws nothing but keeps what it is fed.
 * <ul>
 * <li>PlayerCreate gives ports 1, 2, ...; a port not created or destroyed answers ERR_PORT.</li>
 * <li>PlayerInputData accepts every frame with 0. Each video key frame is reported through
 * AVPlaySDK.bmpCallBack with the nominal picture size WIDTH x HEIGHT; each audio frame is handed
 * back undecoded through audioPlayCallBack with the format PlayerAudioInit recorded (bits as the
 * last argument), once there is one.</li>
 * <li>Times: the low 32 bits of a frame's i_frame_id are milliseconds (the camera's timestamp);
 * replay puts utctime (seconds) in the high 32 bits. For a stream port PlayerGetCurrentTime is the
 * last frame's utctime, or its milliseconds / 1000 when it has none.</li>
 * <li>Recording file (PlayerStartRecord, parent folders made; big-endian): "VSPR", then records
 * 'V' int codec (video codec), 'A' int codec, rate, channels, bits (audio format), and 'F' int
 * data_type, long i_frame_id, int len, len bytes (a frame as fed).</li>
 * <li>PlayerCaptureIamge writes the last video frame's bytes as they are (parent folders made).</li>
 * <li>A file port (PlayerOpenFile) plays once PlayerPlay is called: its position moves in real
 * time while state is 1 (2 pauses) and hands each frame on through the callbacks when it passes
 * the frame's time from the first frame. PlayerGetTotalTime and PlayerGetCurrentTime are whole
 * seconds; PlayerSeekTime takes seconds (the controller passes whole seconds).</li>
 * </ul>
 * Tests read a port's state with port(n).
 */
@Implements(AVPlaySDK.class)
public class ShadowAVPlaySDK {
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;
    public static final int ERR_PORT = -2;
    private static final int MAGIC = 0x56535052; // "VSPR"

    /** A frame as fed or read from a file; codec is the video codec at the time. */
    public static final class Frame {
        public final int type;
        public final long id;
        public final byte[] data;
        public final int codec;

        Frame(int type, long id, byte[] data, int codec) {
            this.type = type;
            this.id = id;
            this.data = data;
            this.codec = codec;
        }

        long ms() {
            return id & 0xffffffffL;
        }
    }

    /** What the library keeps for one port. */
    public static final class Port {
        public final long id;
        public volatile int mode = AVPlaySDK.QF_PM_REALTIME_STREAM;
        public volatile int state = AVPlaySDK.QFPS_Playing;
        public volatile int vcodec, acodec, rate, channels, bits;
        public final List<Frame> fed = Collections.synchronizedList(new ArrayList<>());
        byte[] lastVideo;
        long lastId;
        DataOutputStream record;
        List<Frame> file;
        public volatile long posMs;
        long lenMs;
        int next;
        Thread player;

        Port(long id) {
            this.id = id;
        }
    }

    private static final Map<Long, Port> ports = new ConcurrentHashMap<>();
    private static long nextPort = 1;
    private static volatile Object sdkRef;
    private static Method audioCallBack;

    /** A port's state, or null when it is not open. */
    public static Port port(long port) {
        return ports.get(port);
    }

    @Implementation
    protected int native_setup(Object ref) {
        sdkRef = ref;
        return 0;
    }

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_release() {
    }

    @Implementation
    protected void native_finalize() {
    }

    @Implementation
    protected long PlayerCreate() {
        synchronized (ports) {
            long id = nextPort++;
            ports.put(id, new Port(id));
            return id;
        }
    }

    @Implementation
    protected int PlayerDestroy(long port) {
        Port p = ports.remove(port);
        if (p == null) {
            return ERR_PORT;
        }
        synchronized (p) {
            p.player = null;
            closeRecord(p);
        }
        return 0;
    }

    @Implementation
    protected int PlayerSetPlayMode(long port, int mode) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        p.mode = mode;
        return 0;
    }

    @Implementation
    protected int PlayerVideoInit(long port, int codec, int iOrBFrame) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        synchronized (p) {
            p.vcodec = codec;
            write(p, 'V', codec);
        }
        return 0;
    }

    @Implementation
    protected int PlayerAudioInit(long port, int codec, int sampleRate, int channel, int bitsSample) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        synchronized (p) {
            p.acodec = codec;
            p.rate = sampleRate;
            p.channels = channel;
            p.bits = bitsSample;
            write(p, 'A', codec, sampleRate, channel, bitsSample);
        }
        return 0;
    }

    @Implementation
    protected int PlayerInputData(long port, byte[] data, int len, long frameId, int dataType) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        Frame f;
        synchronized (p) {
            f = new Frame(dataType, frameId, Arrays.copyOf(data, len), p.vcodec);
            p.fed.add(f);
            p.lastId = frameId;
            if (p.record != null) {
                try {
                    p.record.writeByte('F');
                    p.record.writeInt(dataType);
                    p.record.writeLong(frameId);
                    p.record.writeInt(len);
                    p.record.write(f.data);
                } catch (IOException e) {
                    closeRecord(p);
                }
            }
        }
        show(p, f);
        return 0;
    }

    @Implementation
    protected int PlayerPlay(long port, long hwnd) {
        final Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        synchronized (p) {
            if (p.file == null || p.player != null) {
                return 0;
            }
            p.player = new Thread(() -> play(p), "vsplaysdk-play-" + port);
            p.player.setDaemon(true);
            p.player.start();
        }
        return 0;
    }

    @Implementation
    protected int PlayerStop(long port) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        synchronized (p) {
            p.player = null;
        }
        return 0;
    }

    @Implementation
    protected int PlayerSetPlayState(long port, int fps) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        p.state = fps;
        return 0;
    }

    @Implementation
    protected int PlayerClearBuffer(long port) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        synchronized (p) {
            if (p.file != null) {
                seekTo(p, p.posMs);
            }
        }
        return 0;
    }

    @Implementation
    protected int PlayerStartRecord(long port, String path) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        synchronized (p) {
            closeRecord(p);
            try {
                File f = new File(path);
                if (f.getParentFile() != null) {
                    f.getParentFile().mkdirs();
                }
                p.record = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
                p.record.writeInt(MAGIC);
            } catch (IOException e) {
                closeRecord(p);
                return -1;
            }
            if (p.vcodec != 0) {
                write(p, 'V', p.vcodec);
            }
            if (p.rate != 0) {
                write(p, 'A', p.acodec, p.rate, p.channels, p.bits);
            }
        }
        return 0;
    }

    @Implementation
    protected int PlayerStopRecord(long port) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        synchronized (p) {
            if (p.record == null) {
                return -1;
            }
            return closeRecord(p) ? 0 : -1;
        }
    }

    @Implementation
    protected int PlayerCaptureIamge(long port, String path) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        byte[] picture;
        synchronized (p) {
            picture = p.lastVideo;
        }
        if (picture == null) {
            return -1;
        }
        File f = new File(path);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(picture);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    @Implementation
    protected int PlayerOpenFile(long port, String path) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        List<Frame> frames = new ArrayList<>();
        int vcodec = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            if (in.readInt() != MAGIC) {
                return -1;
            }
            while (true) {
                int kind;
                try {
                    kind = in.readByte();
                } catch (EOFException end) {
                    break;
                }
                if (kind == 'V') {
                    vcodec = in.readInt();
                } else if (kind == 'A') {
                    p.acodec = in.readInt();
                    p.rate = in.readInt();
                    p.channels = in.readInt();
                    p.bits = in.readInt();
                } else if (kind == 'F') {
                    int type = in.readInt();
                    long id = in.readLong();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    frames.add(new Frame(type, id, data, vcodec));
                } else {
                    return -1;
                }
            }
        } catch (IOException e) {
            return -1;
        }
        if (frames.isEmpty()) {
            return -1;
        }
        synchronized (p) {
            p.mode = AVPlaySDK.QF_PM_FILE_STREAM;
            p.vcodec = vcodec;
            p.file = frames;
            p.lenMs = frames.get(frames.size() - 1).ms() - frames.get(0).ms();
            seekTo(p, 0);
        }
        return 0;
    }

    @Implementation
    protected int PlayerGetTotalTime(long port) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        synchronized (p) {
            return (int) (p.lenMs / 1000);
        }
    }

    @Implementation
    protected int PlayerGetCurrentTime(long port) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        synchronized (p) {
            if (p.file != null) {
                return (int) (p.posMs / 1000);
            }
            long utc = p.lastId >>> 32;
            return (int) (utc != 0 ? utc : (p.lastId & 0xffffffffL) / 1000);
        }
    }

    @Implementation
    protected int PlayerSeekTime(long port, int time) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        synchronized (p) {
            if (p.file == null) {
                return -1;
            }
            seekTo(p, Math.max(0, Math.min(p.lenMs, time * 1000L)));
        }
        return 0;
    }

    @Implementation
    protected int PlayerIsOver(long port) {
        Port p = ports.get(port);
        if (p == null) {
            return ERR_PORT;
        }
        synchronized (p) {
            return p.file != null && p.posMs >= p.lenMs ? 1 : 0;
        }
    }

    @Implementation
    protected int PlayerUpdateImage(long port, int codeSize, int sizeType) {
        Port p = ports.get(port);
        return p != null && p.lastVideo != null ? 0 : -1;
    }

    @Implementation
    protected static int PlayerFEInit(byte[] feDir, int handleCount) {
        return 0;
    }

    @Implementation
    protected static void PlayerFEResize(int w, int h) {
    }

    @Implementation
    protected static void PlayerFEUninit() {
    }

    /** The file port's player thread: moves the position and hands on the frames it passes. */
    private static void play(Port p) {
        long last = System.nanoTime();
        while (true) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            List<Frame> due = new ArrayList<>();
            synchronized (p) {
                if (p.player != Thread.currentThread()) {
                    return;
                }
                long now = System.nanoTime();
                if (p.state == AVPlaySDK.QFPS_Playing) {
                    p.posMs = Math.min(p.lenMs, p.posMs + (now - last) / 1000000);
                }
                last = now;
                long first = p.file.get(0).ms();
                while (p.next < p.file.size() && p.file.get(p.next).ms() - first <= p.posMs) {
                    due.add(p.file.get(p.next++));
                }
            }
            for (Frame f : due) {
                show(p, f);
            }
        }
    }

    /** Puts the position at ms; the next frame handed on is the first one at or after it. */
    private static void seekTo(Port p, long ms) {
        p.posMs = ms;
        long first = p.file.get(0).ms();
        p.next = 0;
        while (p.next < p.file.size() && p.file.get(p.next).ms() - first < ms) {
            p.next++;
        }
    }

    /** Keeps a video frame as the picture and reports it; hands audio back. */
    private static void show(Port p, Frame f) {
        Object ref = sdkRef;
        if (f.type == AVPlaySDK.QF_FT_AUDIO) {
            int rate, channels, bits;
            synchronized (p) {
                rate = p.rate;
                channels = p.channels;
                bits = p.bits;
            }
            if (rate == 0 || ref == null) {
                return;
            }
            try {
                if (audioCallBack == null) {
                    Method m = AVPlaySDK.class.getDeclaredMethod("audioPlayCallBack", Object.class, byte[].class,
                            int.class, int.class, int.class, int.class, long.class);
                    m.setAccessible(true);
                    audioCallBack = m;
                }
                audioCallBack.invoke(null, ref, f.data, f.data.length, rate, channels, bits, p.id);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        synchronized (p) {
            p.lastVideo = f.data;
        }
        if (f.type == AVPlaySDK.QF_FT_IFRAME && ref != null) {
            AVPlaySDK.bmpCallBack(ref, WIDTH, HEIGHT, p.id);
        }
    }

    /** Writes one record to the recording, if there is one. */
    private static void write(Port p, char kind, int... values) {
        if (p.record == null) {
            return;
        }
        try {
            p.record.writeByte(kind);
            for (int v : values) {
                p.record.writeInt(v);
            }
        } catch (IOException e) {
            closeRecord(p);
        }
    }

    private static boolean closeRecord(Port p) {
        if (p.record == null) {
            return false;
        }
        try {
            p.record.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            p.record = null;
        }
    }
}
