// Stand-in for the USB link to the stand-in camera (android.hardware.usb.UsbDeviceConnection, whose Robolectric shadow answers no transfer): claims and bulk transfers reach the camera plugged in as the connection's device.
package com.garvenor.host.camera;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Once the camera is unplugged, claims fail and transfers return -1, as on a phone.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowStandInUsbConnection {
    @RealObject
    private UsbDeviceConnection real;

    private StandInCamera camera() {
        return StandInCamera.of(ReflectionHelpers.getField(real, "mDevice"));
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return camera() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return camera() != null;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StandInCamera camera = camera();
        return camera == null ? -1 : camera.transfer(endpoint, buffer, offset, length, timeout);
    }
}
