// Stand-in for Android's MTP client (android.mtp.MtpDevice, native in Android and unshadowed in Robolectric): its calls are answered by the stand-in camera the device belongs to.
package com.garvenor.host.camera;

import android.hardware.usb.UsbDeviceConnection;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Each call asks the camera that is plugged in as this device; once it is unplugged the calls fail
 * as they do on a phone (null, false, or an IOException).
 */
@Implements(MtpDevice.class)
public class ShadowStandInMtpDevice {
    @RealObject
    private MtpDevice real;
    private boolean open;

    private StandInCamera camera() {
        return open ? StandInCamera.of(ReflectionHelpers.getField(real, "mDevice")) : null;
    }

    @Resetter
    public static void reset() {
        StandInCamera.reset();
    }

    @Implementation
    protected boolean open(UsbDeviceConnection connection) {
        open = true;
        open = camera() != null;
        return open;
    }

    @Implementation
    protected void close() {
        // Android's close also closes the connection given to open; this stub only marks the
        // device closed.
        open = false;
    }

    @Implementation
    protected int[] getStorageIds() {
        StandInCamera camera = camera();
        return camera == null ? null : camera.storageIds();
    }

    @Implementation
    protected MtpStorageInfo getStorageInfo(int storageId) {
        StandInCamera camera = camera();
        return camera == null ? null : camera.storageInfo(storageId);
    }

    @Implementation
    protected int[] getObjectHandles(int storageId, int format, int objectHandle) {
        StandInCamera camera = camera();
        return camera == null ? null : camera.objectHandles(storageId, format, objectHandle);
    }

    @Implementation
    protected MtpObjectInfo getObjectInfo(int objectHandle) {
        StandInCamera camera = camera();
        return camera == null ? null : camera.objectInfo(objectHandle);
    }

    @Implementation
    protected byte[] getThumbnail(int objectHandle) {
        StandInCamera camera = camera();
        return camera == null ? null : camera.thumbnail(objectHandle);
    }

    @Implementation
    protected long getPartialObject(int objectHandle, long offset, long size, byte[] buffer) throws IOException {
        StandInCamera camera = camera();
        if (camera == null) {
            throw new IOException("Failed to read data.");
        }
        return camera.partialObject(objectHandle, offset, size, buffer);
    }

    @Implementation
    protected byte[] getObject(int objectHandle, int objectSize) {
        StandInCamera camera = camera();
        return camera == null ? null : camera.object(objectHandle, objectSize);
    }

    @Implementation
    protected boolean importFile(int objectHandle, String destPath) {
        StandInCamera camera = camera();
        return camera != null && camera.importFile(objectHandle, new File(destPath));
    }

    @Implementation
    protected boolean importFile(int objectHandle, ParcelFileDescriptor descriptor) {
        StandInCamera camera = camera();
        byte[] bytes = camera == null ? null : camera.fileBytes(objectHandle);
        if (bytes == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
