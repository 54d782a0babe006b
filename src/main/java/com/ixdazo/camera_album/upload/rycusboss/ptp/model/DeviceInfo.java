package com.ixdazo.camera_album.upload.rycusboss.ptp.model;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PacketUtil;

import java.nio.ByteBuffer;

/**
 * The DeviceInfo dataset (ISO 15740, 5.5.1), the data of GetDeviceInfo.
 */
public class DeviceInfo {
    public int standardVersion;
    public int vendorExtensionId;
    public int vendorExtensionVersion;
    public String vendorExtensionDesc;
    public int functionalMode;
    public int[] operationsSupported;
    public int[] devicePropertiesSupported;
    public String manufacture;
    public String model;
    public String deviceVersion;
    public String serialNumber;

    /**
     * Reads the dataset from the buffer's position (a little-endian buffer, past the container
     * header); length is the dataset's size. A dataset cut short throws BufferUnderflowException.
     */
    public DeviceInfo(ByteBuffer b, int length) {
        standardVersion = b.getShort() & 0xFFFF;
        vendorExtensionId = b.getInt();
        vendorExtensionVersion = b.getShort() & 0xFFFF;
        vendorExtensionDesc = PacketUtil.readString(b);
        functionalMode = b.getShort() & 0xFFFF;
        operationsSupported = PacketUtil.readU16Array(b);
        PacketUtil.readU16Array(b); // events supported
        devicePropertiesSupported = PacketUtil.readU16Array(b);
        PacketUtil.readU16Array(b); // capture formats
        PacketUtil.readU16Array(b); // image formats
        manufacture = PacketUtil.readString(b);
        model = PacketUtil.readString(b);
        deviceVersion = PacketUtil.readString(b);
        serialNumber = PacketUtil.readString(b);
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "manufacture='" + manufacture + '\'' +
                ", model='" + model + '\'' +
                ", deviceVersion='" + deviceVersion + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", vendorExtensionDesc='" + vendorExtensionDesc + '\'' +
                '}';
    }
}
