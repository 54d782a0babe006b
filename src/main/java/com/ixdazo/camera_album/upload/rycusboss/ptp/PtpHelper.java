/*
 * Asks a USB camera for its PTP DeviceInfo dataset and turns the reply into a DeviceInfo object.
 * The overload that takes a UsbManager opens a connection, hands it to the connection-based
 * overload, then closes it. That overload finds the Still Image interface and its bulk IN and OUT
 * endpoints, claims the interface, and sends a 12-byte GetDeviceInfo command container. It then
 * reads the data phase and tries to read the response container. parseDeviceInfo checks the
 * 12-byte header of the data phase and passes the rest to DeviceInfo. Failures are logged and
 * return null, and once the interface is claimed it is released before every return.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.ixdazo.camera_album.upload.rycusboss.ptp.model.DeviceInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PtpHelper {
    private static final String TAG = "PtpHelper";
    
    // PTP Container Types
    private static final int PTP_CONTAINER_TYPE_COMMAND = 0x0001;
    /**
     * parseDeviceInfo compares the data-phase header against this type but only logs a warning on
     * a mismatch.
     */
    private static final int PTP_CONTAINER_TYPE_DATA = 0x0002;
    private static final int PTP_CONTAINER_TYPE_RESPONSE = 0x0003;
    
    // PTP Operation Codes
    private static final int PTP_OP_GET_DEVICE_INFO = 0x1001;
    
    // PTP Response Codes
    private static final int PTP_RC_OK = 0x2001;
    
    // USB endpoint timeout
    private static final int USB_TIMEOUT = 5000;
    
    /**
     * Renders bytes as uppercase two-digit hex separated by single spaces, e.g. {0x0C, 0x01}
     * becomes "0C 01", and trim drops the trailing space. Formatter prints a negative byte as its
     * unsigned value, so (byte) -1 gives FF.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    // Opens the device, queries its DeviceInfo and closes the connection again
    public static DeviceInfo getDeviceInfo(UsbManager usbManager, UsbDevice usbDevice) {
        // openDevice gives null when the device cannot be opened, e.g. without USB permission, and
        // the caller then gets null, just as for a PTP failure.
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            Log.e(TAG, "Failed to open device. Check USB permissions.");
            return null;
        }
        // The PTP exchange in the overload catches its own transfer and parse exceptions and
        // returns null, so close is still reached in those cases.
        DeviceInfo deviceInfo = getDeviceInfo(connection, usbDevice);
        connection.close();
        return deviceInfo;
    }

    // Performs the actual PTP communication on an already opened connection
    public static DeviceInfo getDeviceInfo(UsbDeviceConnection connection, UsbDevice usbDevice) {
        UsbInterface ptpInterface = null;
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;

        // Find the first PTP interface (Still Image class)
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface iface = usbDevice.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                ptpInterface = iface;
                // Collect its bulk endpoints
                for (int j = 0; j < iface.getEndpointCount(); j++) {
                    UsbEndpoint ep = iface.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        // If an interface has several bulk endpoints in one direction, the last
                        // one seen is kept.
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            epIn = ep;
                        } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            epOut = ep;
                        }
                    }
                }
                // The break limits the search to the first Still Image interface. If that
                // interface lacks a bulk IN or OUT endpoint, later interfaces are not tried and
                // the check below returns null.
                break;
            }
        }

        if (ptpInterface == null || epIn == null || epOut == null) {
            Log.e(TAG, "No suitable USB interface or endpoints found.");
            return null;
        }

        Log.d(TAG, "Device opened successfully. Attempting to claim interface...");
        
        // Force claim the interface
        boolean claimed = connection.claimInterface(ptpInterface, true);
        // The true flag lets Android detach a kernel driver bound to the interface. A false result
        // means nothing was claimed, so there is nothing to release.
        if (!claimed) {
            Log.e(TAG, "Failed to claim interface. Interface may be in use.");
            return null;
        }

        Log.d(TAG, "Interface claimed successfully. Endpoints - IN: " + epIn.getAddress() + 
              ", OUT: " + epOut.getAddress());
        Log.d(TAG, "Max packet sizes - IN: " + epIn.getMaxPacketSize() + 
              ", OUT: " + epOut.getMaxPacketSize());

        // Every exit from this block releases the claimed interface, including the exception path,
        // so a later call on the same connection can claim it again.
        try {
            // 1. Build the command container (12 bytes, no parameters)
            ByteBuffer out = ByteBuffer.allocate(12);
            // PTP containers are little-endian, so the four fields below encode as 0C 00 00 00 |
            // 01 00 | 01 10 | 01 00 00 00.
            out.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            out.putInt(12);  // Length: 12 bytes for command without parameters
            out.putShort((short) PTP_CONTAINER_TYPE_COMMAND);  // Type: Command (0x0001)
            out.putShort((short) PTP_OP_GET_DEVICE_INFO);  // Code: GetDeviceInfo (0x1001)
            out.putInt(1);  // Transaction ID (start with 1)
            // No parameters for GetDeviceInfo command

            byte[] commandBytes = out.array();
            Log.d(TAG, "Sending GetDeviceInfo command. Command bytes: " + bytesToHex(commandBytes));

            // 2. Send the command
            Log.d(TAG, "OUT endpoint address: 0x" + Integer.toHexString(epOut.getAddress()) + 
                  ", max packet size: " + epOut.getMaxPacketSize());
            int sent = connection.bulkTransfer(epOut, commandBytes, commandBytes.length, USB_TIMEOUT);
            Log.d(TAG, "bulkTransfer result: " + sent + " (expected: " + commandBytes.length + ")");
            
            // bulkTransfer returns the byte count written or a negative value on failure, and a
            // count of 0 is treated as a failure as well.
            if (sent <= 0) {
                Log.e(TAG, "Failed to send GetDeviceInfo command. Error code: " + sent);
                // Only the -1 result gets the list of likely causes. Other non-positive results
                // get just the error line above.
                if (sent == -1) {
                    Log.e(TAG, "USB transfer failed. Possible causes:");
                    Log.e(TAG, "  1. Device disconnected");
                    Log.e(TAG, "  2. USB permissions not granted");
                    Log.e(TAG, "  3. Device in wrong mode (try switching to PTP/MTP mode)");
                    Log.e(TAG, "  4. Interface not properly claimed");
                    Log.e(TAG, "  5. Endpoint configuration issue");
                }
                connection.releaseInterface(ptpInterface);
                return null;
            }
            Log.d(TAG, "Command sent successfully. Bytes sent: " + sent);

            // 3. Read the DeviceInfo data phase
            byte[] responseBytes = new byte[4096];  // Maximum expected response size
            // The data container is read with one bulk transfer into the 4096-byte buffer. The
            // returned count, not the buffer length, bounds what parseDeviceInfo reads.
            int received = connection.bulkTransfer(epIn, responseBytes, responseBytes.length, USB_TIMEOUT);
            if (received <= 0) {
                Log.e(TAG, "Failed to receive DeviceInfo data.");
                connection.releaseInterface(ptpInterface);
                return null;
            }
            
            Log.d(TAG, "Received DeviceInfo data length: " + received);
            
            // Try to read the response container (optional)
            byte[] resp = new byte[12]; // Just the header
            // The response container follows the data phase on the same IN endpoint. Its result
            // only affects logging, so a timeout or error here does not stop the parse.
            int respReceived = connection.bulkTransfer(epIn, resp, resp.length, USB_TIMEOUT);
            if (respReceived > 0) {
                ByteBuffer respBuf = ByteBuffer.wrap(resp);
                respBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN);
                // A container header holds a 4-byte length and a 2-byte type before the code, so
                // position 6 lands on the response code. For example, bytes 01 20 read as 0x2001,
                // which is OK.
                respBuf.position(6);
                short responseCode = respBuf.getShort();
                Log.d(TAG, "PTP Response code: 0x" + Integer.toHexString(responseCode));
                
                if (responseCode != PTP_RC_OK) {
                    Log.w(TAG, "PTP command returned non-OK response: 0x" + Integer.toHexString(responseCode));
                }
            }

            // Process the received data
            DeviceInfo deviceInfo = parseDeviceInfo(responseBytes, received);
            connection.releaseInterface(ptpInterface);
            return deviceInfo;
        } catch (Exception e) {
            Log.e(TAG, "Exception in getDeviceInfo: " + e.getMessage(), e);
            try {
                // Wrapped so that a failing release cannot replace the null result with a new
                // exception.
                connection.releaseInterface(ptpInterface);
            } catch (Exception ignored) {
                // Release failures are irrelevant at this point
            }
            return null;
        }
    }

    /**
     * wrap with a length sets the buffer limit to the received byte count. Any read past it throws
     * BufferUnderflowException, which the catch below turns into null.
     */
    private static DeviceInfo parseDeviceInfo(byte[] data, int length) {
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
        buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        
        // Parse PTP container header to verify and skip it
        try {
            // The header reads below need 4 + 2 + 2 + 4 = 12 bytes, so a shorter read is rejected
            // before any of them.
            if (length < 12) {
                Log.e(TAG, "Buffer too small for PTP header");
                return null;
            }
            
            int containerLength = buffer.getInt();
            short containerType = buffer.getShort();
            short operation = buffer.getShort();
            int transactionId = buffer.getInt();
            
            Log.d(TAG, "PTP Header - Length: " + containerLength + 
                  ", Type: " + containerType + 
                  ", OpCode: 0x" + Integer.toHexString(operation) +
                  ", TransID: " + transactionId);
            
            // Verify this is a data container
            if (containerType != PTP_CONTAINER_TYPE_DATA) {
                // A container of another type is still parsed as DeviceInfo; this mismatch only
                // produces a warning.
                Log.w(TAG, "Expected data container type (" + PTP_CONTAINER_TYPE_DATA + 
                      "), got " + containerType);
            }
            
            // Verify this is GetDeviceInfo response
            if (operation != PTP_OP_GET_DEVICE_INFO) {
                // In a data container the code field repeats the operation code, so 0x1001 is
                // expected. A mismatch again only logs and parsing continues.
                Log.w(TAG, "Expected GetDeviceInfo operation (0x" + 
                      Integer.toHexString(PTP_OP_GET_DEVICE_INFO) + "), got 0x" + 
                      Integer.toHexString(operation));
            }
            
            // Now we're at the DeviceInfo dataset (after 12-byte header)
            buffer.position(12);
            
            // Parse the DeviceInfo dataset
            DeviceInfo deviceInfo = new DeviceInfo(buffer, length - 12);
            
            // DeviceInfo was given the buffer positioned at offset 12 and the dataset size, e.g.
            // 300 received bytes leave 288. The fields logged below are the ones its constructor
            // read.
            Log.d(TAG, "PTP DeviceInfo parsed successfully:");
            Log.d(TAG, "  Standard Version: 0x" + Integer.toHexString(deviceInfo.standardVersion));
            Log.d(TAG, "  Vendor Extension ID: 0x" + Integer.toHexString(deviceInfo.vendorExtensionId));
            Log.d(TAG, "  Vendor Extension Version: 0x" + Integer.toHexString(deviceInfo.vendorExtensionVersion));
            Log.d(TAG, "  Vendor Extension Desc: '" + deviceInfo.vendorExtensionDesc + "'");
            Log.d(TAG, "  Functional Mode: 0x" + Integer.toHexString(deviceInfo.functionalMode));
            Log.d(TAG, "  Manufacturer: '" + deviceInfo.manufacture + "'");
            Log.d(TAG, "  Model: '" + deviceInfo.model + "'");
            Log.d(TAG, "  Device Version: '" + deviceInfo.deviceVersion + "'");
            Log.d(TAG, "  Serial Number: '" + deviceInfo.serialNumber + "'");
            
            // Check if this is a Sony camera
            if (deviceInfo.manufacture != null && deviceInfo.manufacture.toLowerCase().contains("sony")) {
                Log.i(TAG, "Sony device detected: " + deviceInfo.model);
            }
            
            return deviceInfo;
        } catch (Exception e) {
            // Any exception from the header reads or from the DeviceInfo constructor ends here
            // with null, the same result as a buffer that is too short.
            Log.e(TAG, "Error parsing DeviceInfo: " + e.getMessage(), e);
            return null;
        }
    }
}
