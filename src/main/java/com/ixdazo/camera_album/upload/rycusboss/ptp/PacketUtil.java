package com.ixdazo.camera_album.upload.rycusboss.ptp;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Reading PTP datasets (ISO 15740, little-endian) and dumping packets as text.
 */
public class PacketUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Each byte as two lowercase hex digits followed by one space, e.g. {0x21, (byte) 0xD2} gives
     * "21 d2 ". Callers search this text for byte patterns.
     */
    public static String hexDumpDataOnlyToString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 3);
        for (int i = offset; i < offset + length; i++) {
            sb.append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]).append(' ');
        }
        return sb.toString();
    }

    public static void logHexdump(String tag, byte[] data, int length) {
        Log.d(tag, hexDumpDataOnlyToString(data, 0, length));
    }

    /**
     * A PTP string: a count of UTF-16 characters including the terminating null, then the
     * characters. A count of 0 is the empty string.
     */
    public static String readString(ByteBuffer b) {
        int count = b.get() & 0xFF;
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            char c = b.getChar();
            if (c != 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A PTP array of UINT16: a 32-bit element count, then the elements.
     */
    public static int[] readU16Array(ByteBuffer b) {
        int[] values = new int[b.getInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = b.getShort() & 0xFFFF;
        }
        return values;
    }

    /**
     * A PTP array of UINT32 (storage ids, object handles): a 32-bit element count, then the
     * elements.
     */
    public static int[] readU32Array(ByteBuffer b) {
        int[] values = new int[b.getInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = b.getInt();
        }
        return values;
    }
}
