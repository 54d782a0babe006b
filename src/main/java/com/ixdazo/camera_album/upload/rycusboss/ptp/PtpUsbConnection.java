package com.ixdazo.camera_album.upload.rycusboss.ptp;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * A camera's PTP pipes on an open USB connection: bulk out for commands, bulk in for data and
 * responses, and (Sony) the interrupt endpoint the camera signals events on. A bulk in transfer
 * returns what the device sent, never more than the rest of one container. Of the camera's
 * identity only the vendor id is kept.
 */
public class PtpUsbConnection {
    private final UsbDeviceConnection connection;
    private final UsbEndpoint bulkIn;
    private final UsbEndpoint bulkOut;
    private final UsbEndpoint eventIn;
    private final int vendorId;

    public PtpUsbConnection(UsbDeviceConnection connection, UsbEndpoint bulkIn, UsbEndpoint bulkOut,
                            int vendorId, int productId, UsbDevice device) {
        this(connection, bulkIn, bulkOut, null, vendorId, productId, device);
    }

    public PtpUsbConnection(UsbDeviceConnection connection, UsbEndpoint bulkIn, UsbEndpoint bulkOut,
                            UsbEndpoint eventIn, int vendorId, int productId, UsbDevice device) {
        this.connection = connection;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
        this.eventIn = eventIn;
        this.vendorId = vendorId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getMaxPacketInSize() {
        return bulkIn.getMaxPacketSize();
    }

    public int getMaxPacketOutSize() {
        return bulkOut.getMaxPacketSize();
    }

    /**
     * The number of bytes sent, or a negative value on failure.
     */
    public int bulkTransferOut(byte[] buffer, int length, int timeout) {
        return connection.bulkTransfer(bulkOut, buffer, length, timeout);
    }

    /**
     * The number of bytes read into the start of the buffer, or a negative value on failure.
     */
    public int bulkTransferIn(byte[] buffer, int length, int timeout) {
        return connection.bulkTransfer(bulkIn, buffer, length, timeout);
    }

    /**
     * Reads the event endpoint; -1 when the connection has none.
     */
    public int bulkSonyTransferIn(byte[] buffer, int length, int timeout) {
        return eventIn == null ? -1 : connection.bulkTransfer(eventIn, buffer, length, timeout);
    }

    public void close() {
        connection.close();
    }
}
