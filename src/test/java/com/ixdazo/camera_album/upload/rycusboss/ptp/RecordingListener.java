/*
 * Implements four camera listener interfaces by turning each callback into a line of text on a
 * blocking queue, which tests drain in arrival order with next. Callbacks come from the camera's
 * threads while the test thread waits in poll, so the queue carries the events between them.
 * Formats and ids are written as lowercase hex without 0x. Bitmaps, compress sizes and upload info
 * are not recorded.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.ixdazo.camera_album.entity.CompressSize;
import com.ixdazo.camera_album.upload.been.StorageInfoBean;
import com.ixdazo.camera_album.upload.been.UploadPhotoInfoBeen;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: records every callback of a camera as a line of text, in order.
 */
class RecordingListener implements Camera.CameraListener, Camera.StorageInfoListener,
        Camera.RetrieveImageInfoListener, Camera.RetrieveImageListener {
    /**
     * A blocking queue lets the test thread wait for callbacks made on other threads.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** The next event, or null when none comes within 5 s. */
    String next() throws InterruptedException {
        // Takes the event off the queue; a null on timeout makes an assertEquals fail instead of
        // hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    /** The next event within the time given, or null. */
    String next(long millis) throws InterruptedException {
        return events.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onCameraStarted(Camera camera) {
        events.add("started");
    }

    @Override
    public void onCameraStopped(Camera camera) {
        events.add("stopped");
    }

    @Override
    public void onError(String error) {
        events.add("error " + error);
    }

    @Override
    public boolean onMtpCamera(UsbDevice device, UsbDeviceConnection connection) {
        events.add("mtp");
        // Always answers true.
        return true;
    }

    @Override
    public void onPermissionAuth(int permission) {
        events.add("permission " + permission);
    }

    @Override
    public void onObjectAdded(int handle, int objectFormat) {
        // Written in hex without 0x, so 0x3801 becomes 3801.
        events.add("added " + handle + " " + Integer.toHexString(objectFormat));
    }

    @Override
    public void onRatingChange(int handle) {
        events.add("rating " + handle);
    }

    @Override
    public void onStorageFound(StorageInfoBean storageInfoBean) {
        events.add("storage " + Integer.toHexString(storageInfoBean.getStorageId()) + " " + storageInfoBean.getStorageLabel());
    }

    @Override
    public void onAllStorageFound() {
        events.add("storages done");
    }

    @Override
    public void onImageHandlesRetrieved(int[] handles) {
        // Arrays.toString gives, for example, [1, 2].
        events.add("handles " + java.util.Arrays.toString(handles));
    }

    @Override
    public void onImageInfoRetrieved(int handle, String captureDate, String imageName, int storageId, Bitmap cover, boolean isNewPhoto) {
        // Storage 0x10001 prints as 10001; the cover bitmap is left out.
        events.add("info " + handle + " " + captureDate + " " + imageName + " " + Integer.toHexString(storageId) + " " + isNewPhoto);
    }

    @Override
    public void onImageInfoRetrievedFailed(boolean isNewPhoto) {
        // isNewPhoto is not recorded, so every failure reads the same.
        events.add("info failed");
    }

    @Override
    public void onImageRetrieved(int objectHandle, String filePath, int degree, CompressSize compressSizes, UploadPhotoInfoBeen uploadPhotoInfoBeen) {
        events.add("image " + objectHandle + " " + filePath + " " + degree);
    }

    @Override
    public void onImageRetrievedForLookBigPhoto(int objectHandle, String filePath, int degree, CompressSize compressSizes) {
        // A null path prints as null, and an empty one leaves two spaces, as in "big 43  0".
        events.add("big " + objectHandle + " " + filePath + " " + degree);
    }
}
