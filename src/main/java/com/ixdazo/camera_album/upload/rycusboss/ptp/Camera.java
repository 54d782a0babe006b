package com.ixdazo.camera_album.upload.rycusboss.ptp;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.ixdazo.camera_album.entity.CompressSize;
import com.ixdazo.camera_album.upload.been.StorageInfoBean;
import com.ixdazo.camera_album.upload.been.UploadPhotoInfoBeen;

/**
 * A connected camera that reads its storage and photos in the background; each request answers
 * through the listener it is given.
 */
public interface Camera {

    /**
     * The connection's life and the camera's own events.
     */
    interface CameraListener {
        /**
         * The camera is ready; null when it was opened over MTP (see onMtpCamera).
         */
        void onCameraStarted(Camera camera);

        void onCameraStopped(Camera camera);

        /**
         * A failed connection or transfer; USB failures say "Error in USB communication".
         */
        void onError(String error);

        /**
         * A camera served over MTP: opens it on the connection, false when that failed.
         */
        boolean onMtpCamera(UsbDevice device, UsbDeviceConnection connection);

        /**
         * 1: the user refused the USB permission.
         */
        void onPermissionAuth(int permission);

        void onObjectAdded(int handle, int objectFormat);

        /**
         * The camera changed an object: the value is that object's handle.
         */
        void onRatingChange(int handle);
    }

    interface StorageInfoListener {
        void onStorageFound(StorageInfoBean storageInfoBean);

        void onAllStorageFound();

        void onImageHandlesRetrieved(int[] handles);
    }

    interface RetrieveImageInfoListener {
        void onImageInfoRetrieved(int handle, String captureDate, String imageName, int storageId, Bitmap cover, boolean isNewPhoto);

        void onImageInfoRetrievedFailed(boolean isNewPhoto);
    }

    interface RetrieveImageListener {
        /**
         * An empty path means the download failed.
         */
        void onImageRetrieved(int objectHandle, String filePath, int degree, CompressSize compressSizes, UploadPhotoInfoBeen uploadPhotoInfoBeen);

        void onImageRetrievedForLookBigPhoto(int objectHandle, String filePath, int degree, CompressSize compressSizes);
    }

    /**
     * Every storage goes to onStorageFound, then onAllStorageFound.
     */
    void retrieveStorage(StorageInfoListener listener);

    /**
     * The handles of one storage's objects of a format, under a parent association (0: anywhere).
     */
    void retrieveImageHandles(StorageInfoListener listener, int storageId, int objectFormat, int associationHandle);

    /**
     * Name, capture date and thumbnail of one photo.
     */
    void retrieveImageInfo(RetrieveImageInfoListener listener, int objectHandle, boolean isNewPhoto);

    /**
     * Downloads a photo for upload, compressed when the manager asks for it.
     */
    void retrieveImage(RetrieveImageListener listener, int objectHandle, int sampleSize, CompressSize quality, UploadPhotoInfoBeen uploadPhotoInfoBeen);

    /**
     * Downloads a photo as the camera holds it, for viewing.
     */
    void retrieveImageForLookBigPhoto(RetrieveImageListener listener, int objectHandle, int sampleSize, CompressSize quality);
}
