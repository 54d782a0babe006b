package com.ixdazo.camera_album.upload.rycusboss.ptp.model;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PacketUtil;

import java.nio.ByteBuffer;

/**
 * The DevicePropDesc dataset (ISO 15740, 5.5.3), the data of GetDevicePropDesc. Integer values up
 * to 32 bits are kept; strings, wider integers and arrays read as 0.
 */
public class DevicePropDesc {
    public int code;
    public int datatype;
    public boolean readOnly;
    public int factoryDefault;
    public int currentValue;
    /**
     * The allowed values: minimum, maximum and step for a range, the list for an enumeration,
     * empty for neither.
     */
    public int[] description;

    public DevicePropDesc(ByteBuffer b, int length) {
        code = b.getShort() & 0xFFFF;
        datatype = b.getShort() & 0xFFFF;
        readOnly = b.get() == 0;
        factoryDefault = readValue(b, datatype);
        currentValue = readValue(b, datatype);
        int form = b.get();
        int count = form == 1 ? 3 : form == 2 ? b.getShort() & 0xFFFF : 0;
        description = new int[count];
        for (int i = 0; i < count; i++) {
            description[i] = readValue(b, datatype);
        }
    }

    private static int readValue(ByteBuffer b, int datatype) {
        switch (datatype) {
            case 0x0001:
                return b.get();
            case 0x0002:
                return b.get() & 0xFF;
            case 0x0003:
                return b.getShort();
            case 0x0004:
                return b.getShort() & 0xFFFF;
            case 0x0005:
            case 0x0006:
                return b.getInt();
            case 0x0007:
            case 0x0008:
                b.getLong();
                return 0;
            case 0x0009:
            case 0x000A:
                b.position(b.position() + 16);
                return 0;
            case 0xFFFF:
                PacketUtil.readString(b);
                return 0;
            default:
                if ((datatype & 0x4000) != 0) {
                    // an array: a 32-bit count, then elements of the base type
                    int count = b.getInt();
                    for (int i = 0; i < count; i++) {
                        readValue(b, datatype & 0x0FFF);
                    }
                }
                return 0;
        }
    }
}
