/*
 * Converts plain Java objects to and from C-struct bytes by reflection. fields picks the
 * @StructField fields of a class and sorts them by order, and size adds up their byte widths.
 * fromBuffer and toBuffer each walk that same sorted list through a little-endian ByteBuffer, so
 * reading back toBuffer's bytes gives the same values. A byte[] field has no width of its own: the
 * array already held in the object sets it, both for size and for how many bytes are copied.
 */
package com.vs98.PlaySDK;

import com.vs98.Structs.StructClass;
import com.vs98.Structs.StructField;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Copies C structs to and from bytes: the @StructField fields in their order, little-endian, with
 * no padding. Field types: byte, short, int, long and fixed-length byte[] (the array the object
 * holds gives the length).
 */
public class CppStruct {

    /**
     * Header of an audio/video frame (NetDev.VSS.FRAME_INFO_SIZE, 16 bytes).
     */
    @StructClass
    public static final class FrameInfo {
        /** codec: <= 80 video, else audio */
        @StructField(order = 0)
        public short codec_id;
        /** video: low two bits 1 = key frame; audio: stereo, 16-bit and rate bits */
        @StructField(order = 1)
        public byte flags;
        @StructField(order = 2)
        public byte cam_index;
        @StructField(order = 3)
        public byte strm_id;
        @StructField(order = 4)
        public byte[] reserved = new byte[3];
        /**
         * utctime sits at byte offset 8 (after 2 + 1 + 1 + 1 + 3) and timestamp at 12.
         */
        @StructField(order = 5)
        public int utctime;
        @StructField(order = 6)
        public int timestamp;
    }

    /**
     * Only fields declared on the class itself count, not inherited ones; setAccessible lets
     * private ones be used too. The sort is stable, so two fields with the same order keep the
     * order getDeclaredFields returned them in.
     */
    private static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            if (f.isAnnotationPresent(StructField.class)) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        list.sort(Comparator.comparingInt(f -> f.getAnnotation(StructField.class).order()));
        return list;
    }

    /**
     * Sums the widths from the struct's own list: a null byte[] adds 0, and any other field type
     * throws here, before a byte is read or written. FrameInfo comes to 16.
     */
    private static int size(Object struct, List<Field> fields) throws IllegalAccessException {
        int size = 0;
        for (Field f : fields) {
            Class<?> t = f.getType();
            if (t == byte.class) {
                size += 1;
            } else if (t == short.class) {
                size += 2;
            } else if (t == int.class) {
                size += 4;
            } else if (t == long.class) {
                size += 8;
            } else if (t == byte[].class) {
                byte[] b = (byte[]) f.get(struct);
                size += b == null ? 0 : b.length;
            } else {
                throw new IllegalArgumentException("unsupported struct field " + f);
            }
        }
        return size;
    }

    /**
     * @return the struct read from the start of data, or null when data is shorter than it
     */
    public static <T> T fromBuffer(byte[] data, Class<T> type) {
        try {
            // The type needs a reachable no-argument constructor; the new instance also supplies
            // the byte[] arrays whose lengths size and the copy loop use.
            T struct = type.getDeclaredConstructor().newInstance();
            List<Field> fields = fields(type);
            // Only a short array is refused; bytes past the struct's size are ignored, so a header
            // can be read off the front of a longer packet.
            if (data == null || data.length < size(struct, fields)) {
                return null;
            }
            ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            for (Field f : fields) {
                Class<?> t = f.getType();
                if (t == byte.class) {
                    f.setByte(struct, buf.get());
                } else if (t == short.class) {
                    f.setShort(struct, buf.getShort());
                } else if (t == int.class) {
                    f.setInt(struct, buf.getInt());
                } else if (t == long.class) {
                    f.setLong(struct, buf.getLong());
                } else {
                    // Fills the object's own array in place, exactly its length; a null array
                    // takes no bytes, matching size.
                    byte[] b = (byte[]) f.get(struct);
                    if (b != null) {
                        buf.get(b);
                    }
                }
            }
            return struct;
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a missing or unreachable constructor, come out as
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] toBuffer(Object struct) {
        try {
            List<Field> fields = fields(struct.getClass());
            // The buffer is exactly size bytes, so the array returned is filled end to end with no
            // spare room.
            ByteBuffer buf = ByteBuffer.allocate(size(struct, fields)).order(ByteOrder.LITTLE_ENDIAN);
            for (Field f : fields) {
                Class<?> t = f.getType();
                if (t == byte.class) {
                    buf.put(f.getByte(struct));
                } else if (t == short.class) {
                    buf.putShort(f.getShort(struct));
                } else if (t == int.class) {
                    buf.putInt(f.getInt(struct));
                } else if (t == long.class) {
                    buf.putLong(f.getLong(struct));
                } else {
                    byte[] b = (byte[]) f.get(struct);
                    if (b != null) {
                        buf.put(b);
                    }
                }
            }
            // Hands back the buffer's backing array itself.
            return buf.array();
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
