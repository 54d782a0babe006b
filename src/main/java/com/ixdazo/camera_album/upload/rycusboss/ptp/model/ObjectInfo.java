package com.ixdazo.camera_album.upload.rycusboss.ptp.model;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PacketUtil;

import java.nio.ByteBuffer;

/**
 * The ObjectInfo dataset (ISO 15740, 5.5.2), the data of GetObjectInfo.
 */
public class ObjectInfo {
    public int storageId;
    public int objectFormat;
    public int objectCompressedSize;
    public int thumbFormat;
    public int parentObject;
    public String filename;
    /**
     * As the camera sends it, "YYYYMMDDThhmmss" with optional tenths and time zone.
     */
    public String captureDate;
    /**
     * Not part of the dataset: the EXIF rotation in degrees, or -1 while unknown, filled in by the
     * reader of the picture.
     */
    public int orientation;

    /**
     * Reads the dataset from the buffer's position (a little-endian buffer, past the container
     * header); length is the container's length.
     */
    public ObjectInfo(ByteBuffer b, int length) {
        storageId = b.getInt();
        objectFormat = b.getShort() & 0xFFFF;
        b.getShort(); // protection status
        objectCompressedSize = b.getInt();
        thumbFormat = b.getShort() & 0xFFFF;
        // thumb compressed size, thumb width and height, image width, height and bit depth
        b.position(b.position() + 6 * 4);
        parentObject = b.getInt();
        // association type, association description, sequence number
        b.position(b.position() + 2 + 4 + 4);
        filename = PacketUtil.readString(b);
        captureDate = PacketUtil.readString(b);
    }
}
