/*
 * Connects a USB camera whose brand is read through Android's MtpDevice rather than a PTP session,
 * and serves storages, thumbnails, full images and newly taken photos from it. On connect it
 * records the brand and asks the callback to open the device in MTP mode, so no PtpCamera is ever
 * built. Storage discovery feeds handle listing, which feeds per-handle info and image downloads.
 * A static lock keeps object-info reads and big-photo download attempts from interleaving on the
 * device. A single daemon thread polls for new JPEGs, and its state (emitted handles, highest
 * known handle) is reset on both start and stop.
 */
package com.ixdazo.camera_album.brand.nikon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.ixdazo.camera_album.brand.BrandHandler;
import com.ixdazo.camera_album.entity.UploadPhoto;
import com.ixdazo.camera_album.upload.been.StorageInfoBean;
import com.ixdazo.camera_album.upload.been.UploadPhotoInfoBeen;
import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.event.CameraStateEvent;
import com.ixdazo.camera_album.upload.event.ReadBigPhotoEvent;
import com.ixdazo.camera_album.upload.event.SonyAutoEvent;
import com.ixdazo.camera_album.upload.rycusboss.ptp.Camera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.CameraBrand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpUsbConnection;
import com.ixdazo.camera_album.upload.state.CameraState;
import com.ixdazo.camera_album.upload.utils.PhotographHomeUtils;
import com.ixdazo.camera_album.utils.log.XLog;
import com.hjq.toast.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.greenrobot.eventbus.EventBus;

public class NikonBrandHandler implements BrandHandler {

    private static final String TAG = "NikonMtp";
    /**
     * Number of leading bytes read from an object when searching for an embedded thumbnail, 64
     * KiB.
     */
    private static final int EXIF_HEADER_SIZE = 65536;

    /**
     * Used as both the initial delay and the fixed delay between poll passes.
     */
    private static final long NEW_PHOTO_POLL_INTERVAL_MS = 500;
    private static final int NEW_PHOTO_POLL_INTERVAL_SEC = 1;
    /**
     * This is -1 as an int, the MTP storage ID meaning all storages; it is used both for probing
     * and as a pseudo storage ID.
     */
    private static final int MTP_STORAGE_ID_ALL = 0xFFFFFFFF;
    /**
     * Size of the one in-memory buffer used by doDownloadToFile's first strategy: 30 * 1024 * 1024
     * = 31457280 bytes.
     */
    private static final int GETOBJECT_BUFFER_MB = 30;
    /**
     * Pause before the second big-photo download attempt.
     */
    private static final int RETRY_DELAY_MS = 600;

    /**
     * Static, so the lock is shared by every instance; it is held for a whole object-info read and
     * for each big-photo download attempt.
     */
    private static final Object sMtpLock = new Object();

    /**
     * One daemon thread, so the poll cannot keep the process alive, and with fixed-delay
     * scheduling its passes never overlap.
     */
    private static final ScheduledThreadPoolExecutor sPollExecutor =
            new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder()
                    .namingPattern("NikonNewPhotoPoll-%d").daemon(true).build());

    /**
     * Volatile because cancelBigPhotoDownload sets it from another thread while lookBigPhotoMtp
     * checks it between steps.
     */
    private volatile boolean mCancelBigPhoto = false;
    /**
     * Handles already reported by the poll; every access synchronizes on the set itself, and that
     * monitor also covers resets of mMaxKnownHandle.
     */
    private final Set<Integer> mEmittedHandles = new HashSet<>();
    /**
     * Only handles above this value are treated as new by the poll; it is seeded from the
     * manager's local handle list.
     */
    private volatile int mMaxKnownHandle = 0;
    /**
     * The scheduled poll task, or null when no poll is running.
     */
    private volatile ScheduledFuture<?> mPollFuture;

    @Override
    public CameraBrand getBrand() {
        return CameraBrand.NIKON;
    }

    @Override
    public int getVendorId() {
        return 0x04B0;
    }

    @Override
    public boolean usesMtpMode() {
        return true;
    }

    @Override
    public boolean onUsbConnected(UsbDevice device, UsbDeviceConnection usbConnection,
                                  UsbEndpoint epIn, UsbEndpoint epOut, UsbEndpoint intEp,
                                  Camera.CameraListener cameraListener, UsbInterface usbIntfPtp,
                                  UsbManager usbManager, PtpCameraCallback callback) {
        // The device is taken over only when both a connection and a listener are present; the PTP
        // endpoints and interface are not used in this mode.
        if (usbConnection != null && cameraListener != null) {
            EventBus.getDefault().post(new SonyAutoEvent(false, 0));
            CameraManager.getInstance().setCameraBrand(CameraBrand.NIKON);
            // The callback is handed the device and connection to open it via MTP, which is why
            // createPtpCamera returns null.
            callback.onMtpModeRequired(device, usbConnection);
            return true;
        }
        return false;
    }

    @Override
    public PtpCamera createPtpCamera(PtpUsbConnection connection, Camera.CameraListener listener) {
        return null;
    }

    @Override
    public boolean allowNullBitmapInPhotoInfo() {
        // Both thumbnail paths in retrieveImageInfoMtp can fail, so photo info may carry a null
        // bitmap.
        return true;
    }

    @Override
    public boolean onMtpDeviceOpened(MtpDevice mtpDevice, UsbDevice usbDevice) {
        ToastUtils.show("尼康相机连接成功");
        CameraManager.getInstance().setCameraProductName("尼康");
        // The model falls back to a fixed label when the USB product name is null.
        CameraManager.getInstance().setCameraModel(
                usbDevice.getProductName() != null ? usbDevice.getProductName() : "尼康相机");
        return true;
    }

    @Override
    public void onUsbDetached(CameraManager cameraManager) {
        // Stopping the poll also clears the emitted-handle set and the known maximum.
        stopNewPhotoPoll();
    }

    @Override
    public void retrieveStorageMtp(MtpDevice mtpDevice, Camera.StorageInfoListener storageInfoListener,
                                   CameraManager cameraManager) {
        XLog.i("读取尼康MTP相机存储卡");
        // Without a device, the not-found state is posted and onAllStorageFound is not called.
        if (mtpDevice == null) {
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
            return;
        }
        int storageCount = 0;
        try {
            // Each reported storage ID becomes one StorageInfoBean labelled by its 1-based
            // position; if getStorageInfo throws or returns null, the raw ID is used instead. For
            // example, two IDs give labels ending in 1 and 2.
            int[] storageIds = mtpDevice.getStorageIds();
            if (storageIds != null && storageIds.length > 0) {
                for (int i = 0; i < storageIds.length; i++) {
                    int storageId;
                    try {
                        MtpStorageInfo info = mtpDevice.getStorageInfo(storageIds[i]);
                        storageId = (info != null) ? info.getStorageId() : storageIds[i];
                    } catch (Exception e) {
                        storageId = storageIds[i];
                        XLog.d("Nikon getStorageInfo(" + storageIds[i] + ") exception, fallback to id: " + e.getMessage());
                    }
                    storageInfoListener.onStorageFound(new StorageInfoBean(storageId, "卡" + (i + 1)));
                    storageCount++;
                }
            }
        } catch (Exception e) {
            // Storages found before the exception still count, so the fallback only runs when none
            // were reported.
            XLog.d("Nikon getStorageIds exception: " + e.getMessage());
        }
        // The fallback is tried only when this pass found nothing and the manager holds no
        // storages from earlier.
        if (storageCount == 0) {
            if (cameraManager.getStorageInfoList().isEmpty()) {
                tryStorageFallback(mtpDevice, storageInfoListener, cameraManager);
            }
        }
        // Reached on every path with a device, after any fallback, so the listener learns that
        // discovery finished even when zero storages were found.
        storageInfoListener.onAllStorageFound();
    }

    /**
     * Probes the all-storages ID, first for EXIF JPEG objects, then with format 0. If either probe
     * returns at least one handle, it registers that ID as a single pseudo storage labelled as the
     * first card. Exceptions are swallowed, so the caller may end with no storage at all.
     */
    private void tryStorageFallback(MtpDevice mtpDevice, Camera.StorageInfoListener storageInfoListener,
                                    CameraManager cameraManager) {
        if (mtpDevice == null || cameraManager.getStorageInfoList().size() > 0) {
            return;
        }
        try {
            int[] handles = mtpDevice.getObjectHandles(MTP_STORAGE_ID_ALL, MtpConstants.FORMAT_EXIF_JPEG, 0);
            if (handles != null && handles.length > 0) {
                storageInfoListener.onStorageFound(new StorageInfoBean(MTP_STORAGE_ID_ALL, "卡1"));
                XLog.d("Nikon fallback: use MTP_STORAGE_ID_ALL(0xFFFFFFFF)");
                // Returning here keeps the second probe from registering the same pseudo storage
                // twice.
                return;
            }
        } catch (Exception ignored) {
        }
        try {
            int[] handles = mtpDevice.getObjectHandles(MTP_STORAGE_ID_ALL, 0, 0);
            if (handles != null && handles.length > 0) {
                storageInfoListener.onStorageFound(new StorageInfoBean(MTP_STORAGE_ID_ALL, "卡1"));
                XLog.d("Nikon fallback: use MTP_STORAGE_ID_ALL with format=0");
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void retrieveImageHandlesMtp(MtpDevice mtpDevice, int storageId, int format,
                                        Camera.StorageInfoListener storageInfoListener) {
        if (mtpDevice != null) {
            // The handle array is passed to the listener as returned, which may be null.
            storageInfoListener.onImageHandlesRetrieved(
                    mtpDevice.getObjectHandles(storageId, format, 0));
        } else {
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND));
        }
    }

    @Override
    public void retrieveImageInfoMtp(MtpDevice mtpDevice, int handle, boolean isNewPhoto,
                                     Camera.RetrieveImageInfoListener imageInfoListener,
                                     CameraManager cameraManager) {
        if (mtpDevice == null) return;
        // Holding the static lock for the whole sequence keeps these reads from interleaving with
        // big-photo downloads on the same device.
        synchronized (sMtpLock) {
            try {
                MtpObjectInfo objInfo = mtpDevice.getObjectInfo(handle);
                if (objInfo == null) {
                    // When the device has no info for the handle, remove is called on the
                    // manager's retrieve list with the handle, and the listener is not called.
                    cameraManager.getRetrieveHandleList().remove(handle);
                    return;
                }

                Bitmap thumb = null;
                try {
                    // The device-supplied thumbnail is preferred; failures are only logged, so the
                    // EXIF search below still runs.
                    byte[] thumbBytes = mtpDevice.getThumbnail(handle);
                    if (thumbBytes != null && thumbBytes.length > 0) {
                        thumb = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getThumbnail failed handle=" + handle + ": " + e.getMessage());
                }

                if (thumb == null) {
                    thumb = extractExifThumbnailMtp(mtpDevice, handle, objInfo.getName(), cameraManager);
                }

                // getDateCreated is in milliseconds and is formatted by TimeUtils' default
                // pattern.
                imageInfoListener.onImageInfoRetrieved(handle,
                        TimeUtils.millis2String(objInfo.getDateCreated()),
                        objInfo.getName(), objInfo.getStorageId(), thumb, isNewPhoto);
            } catch (Exception e) {
                Log.d(TAG, "retrieveImageInfoMtp failed handle=" + handle + ": " + e.getMessage());
                // Any failure reading info ends the same way as a missing info: remove is called
                // with the handle and no listener call is made.
                cameraManager.getRetrieveHandleList().remove(handle);
            }
        }
    }

    /**
     * Reads up to the first 64 KiB of the object, extracts an embedded JPEG from it, writes those
     * bytes to the preview cache as "exif_" plus the local file name, and decodes them. A read of
     * 20 bytes or fewer, a failed extraction, or any exception gives null. The cache directory
     * string is joined by plain concatenation, so it must end with a separator.
     */
    private Bitmap extractExifThumbnailMtp(MtpDevice mtpDevice, int handle, String fileName,
                                           CameraManager cameraManager) {
        try {
            byte[] header = new byte[EXIF_HEADER_SIZE];
            long bytesRead = mtpDevice.getPartialObject(handle, 0, EXIF_HEADER_SIZE, header);
            if (bytesRead <= 20) return null;

            byte[] thumbBytes = extractExifThumbnailBytes(header, (int) Math.min(bytesRead, EXIF_HEADER_SIZE));
            if (thumbBytes == null) return null;

            String cacheDir = cameraManager.getFilePathPhotoPreview();
            File dir = new File(cacheDir);
            if (!dir.exists()) dir.mkdirs();
            File thumbFile = new File(cacheDir + "exif_" + localFileName(fileName, handle));
            try (FileOutputStream out = new FileOutputStream(thumbFile)) {
                out.write(thumbBytes);
            }
            return BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
        } catch (Exception e) {
            Log.d(TAG, "extractExifThumbnailMtp failed handle=" + handle + ": " + e.getMessage());
            return null;
        }
    }

    // Reduces a device-reported object name to a single file name inside the target folder.
    private static String localFileName(String name, int handle) {
        // new File(name).getName() keeps only the part after the last separator, so
        // "DCIM/100/DSC_0001.JPG" becomes "DSC_0001.JPG" and "../x.jpg" becomes "x.jpg". An empty,
        // "." or ".." result becomes "IMG_<handle>.JPG"; handle 42 gives "IMG_42.JPG".
        String base = name == null ? "" : new File(name).getName();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return "IMG_" + handle + ".JPG";
        }
        return base;
    }

    // Looks for an embedded JPEG (SOI..EOI) inside the file header and re-encodes the first decodable one.
    private byte[] extractExifThumbnailBytes(byte[] data, int dataLen) {
        if (dataLen < 20) return null;
        // The outer data must itself start with the FF D8 marker, and the search begins at offset
        // 2 so that marker is not found again.
        if ((data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) return null;

        // The limit stays below dataLen so that data[i + 1] is always within the bytes actually
        // read.
        int searchLimit = Math.min(dataLen - 1, 65000);
        int searchStart = 2;
        // Each pass finds the next FF D8, then the first FF D9 after it. The candidate runs from
        // the start marker through the end marker. For example, a start at 1000 with FF D9 at 9000
        // gives eoiEnd 9002 and a length of 8002.
        while (searchStart < searchLimit - 4) {
            int soiStart = -1;
            for (int i = searchStart; i < searchLimit; i++) {
                if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8) {
                    soiStart = i;
                    break;
                }
            }
            if (soiStart < 0) break;

            int eoiEnd = -1;
            for (int i = soiStart + 2; i < searchLimit; i++) {
                if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD9) {
                    eoiEnd = i + 2;
                    break;
                }
            }
            // Without an end marker before the limit there is no complete candidate, so the search
            // stops.
            if (eoiEnd < 0) break;

            int thumbLen = eoiEnd - soiStart;
            // Candidates under 100 bytes, or ones BitmapFactory cannot decode, are skipped, and
            // the search resumes right after their end marker.
            if (thumbLen >= 100) {
                byte[] thumb = new byte[thumbLen];
                System.arraycopy(data, soiStart, thumb, 0, thumbLen);
                Bitmap decoded = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
                if (decoded != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The result is re-encoded at JPEG quality 85 rather than returned as the raw
                    // slice, and the decoded bitmap is recycled once compressed.
                    decoded.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    decoded.recycle();
                    return baos.toByteArray();
                }
            }
            searchStart = eoiEnd;
        }
        return null;
    }

    @Override
    public void retrieveImageMtp(MtpDevice mtpDevice, int handle, UploadPhotoInfoBeen infoBeen,
                                 Camera.RetrieveImageListener imageListener, CameraManager cameraManager) {
        // When compression is off, the object is imported straight to a file with no in-memory
        // pass.
        if (!cameraManager.needCompress()) {
            retrieveImageMtpRaw(mtpDevice, handle, infoBeen, imageListener, cameraManager);
            return;
        }
        int degree = 0;
        // After the device and info checks, every path calls onImageRetrieved exactly once, with
        // an empty path on failure. The degree passed is always 0.
        if (mtpDevice == null) {
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
            return;
        }
        MtpObjectInfo objInfo = mtpDevice.getObjectInfo(handle);
        if (objInfo == null) {
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
            return;
        }
        String fileName = localFileName(objInfo.getName(), handle);
        String filePath = cameraManager.getFilePathPhoto() + fileName;
        // The whole object is read into memory using the size the device reports.
        byte[] photoData = mtpDevice.getObject(handle, objInfo.getCompressedSize());
        // A null or short read falls back to importFile straight to the path, then normalizes
        // rotation on the saved file.
        if (photoData == null || photoData.length != objInfo.getCompressedSize()) {
            File dir = new File(cameraManager.getFilePathPhoto());
            if (!dir.exists()) dir.mkdirs();
            if (mtpDevice.importFile(handle, filePath)) {
                PhotographHomeUtils.normalizeFileRotation(filePath);
                imageListener.onImageRetrieved(handle, filePath, degree, cameraManager.getQuality(), infoBeen);
            } else {
                imageListener.onImageRetrieved(handle, "", degree, cameraManager.getQuality(), infoBeen);
            }
            return;
        }
        // The bytes returned by preserveOriginalWithRotation are what gets written, not the raw
        // download.
        byte[] resultData = PhotographHomeUtils.preserveOriginalWithRotation(photoData);
        if (resultData == null || resultData.length == 0) {
            imageListener.onImageRetrieved(handle, "", degree, cameraManager.getQuality(), infoBeen);
            return;
        }
        File savePath = new File(cameraManager.getFilePathPhoto());
        if (!savePath.exists()) savePath.mkdirs();
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            fos.write(resultData);
        } catch (Exception e) {
            // The partially written file is deleted so that a truncated image is not left at the
            // photo path.
            new File(filePath).delete();
            imageListener.onImageRetrieved(handle, "", degree, cameraManager.getQuality(), infoBeen);
            return;
        }
        imageListener.onImageRetrieved(handle, filePath, degree, cameraManager.getQuality(), infoBeen);
    }

    /**
     * Imports the object straight to the photo path; on failure it deletes whatever was written
     * and reports an empty path. Unlike the other path, no rotation normalization is applied here.
     */
    private void retrieveImageMtpRaw(MtpDevice mtpDevice, int handle, UploadPhotoInfoBeen infoBeen,
                                      Camera.RetrieveImageListener imageListener, CameraManager cameraManager) {
        int degree = 0;
        if (mtpDevice == null) {
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
            return;
        }
        MtpObjectInfo objInfo = mtpDevice.getObjectInfo(handle);
        if (objInfo == null) {
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
            return;
        }
        String filePath = cameraManager.getFilePathPhoto() + localFileName(objInfo.getName(), handle);
        File savePath = new File(filePath);
        if (mtpDevice.importFile(handle, filePath)) {
            imageListener.onImageRetrieved(handle, filePath, degree, cameraManager.getQuality(), infoBeen);
        } else {
            savePath.delete();
            imageListener.onImageRetrieved(handle, "", degree, cameraManager.getQuality(), infoBeen);
        }
    }

    @Override
    public void cancelBigPhotoDownload() {
        // Only sets the flag. lookBigPhotoMtp checks it before each attempt, after taking the
        // lock, and after a download completes; a transfer already in progress is not interrupted.
        mCancelBigPhoto = true;
        Log.d(TAG, "cancelBigPhotoDownload requested");
    }

    /**
     * Reuses a cached, non-empty image for the handle if one exists, reporting its rotation from
     * getRotateDegree. Otherwise it makes up to two download attempts, 600 ms apart, each under
     * the static lock. On success it normalizes rotation, stores the path on the photo info, and
     * reports degree 0. Failure, cancellation or interruption posts a ReadBigPhotoEvent with zero
     * and null values.
     */
    @Override
    public void lookBigPhotoMtp(MtpDevice mtpDevice, int handle,
                                Camera.RetrieveImageListener imageListener, CameraManager cameraManager) {
        // Cleared at the start of each call, so a cancel issued before this line does not abort
        // this request.
        mCancelBigPhoto = false;
        if (mtpDevice == null) {
            EventBus.getDefault().post(new ReadBigPhotoEvent(0, null, 0));
            return;
        }

        UploadPhoto cached = cameraManager.getPhotoInfos().get(handle);
        if (cached != null && cached.getImagePath() != null && !cached.getImagePath().isEmpty()) {
            File f = new File(cached.getImagePath());
            if (f.exists() && f.length() > 0) {
                imageListener.onImageRetrievedForLookBigPhoto(handle, cached.getImagePath(),
                        ImageUtils.getRotateDegree(cached.getImagePath()), cameraManager.getQuality());
                return;
            }
        }

        MtpObjectInfo objInfo = mtpDevice.getObjectInfo(handle);
        // If the device returns no info, a name built from the handle is used.
        String fileName = objInfo != null ? localFileName(objInfo.getName(), handle) : ("IMG_" + handle + ".JPG");
        String filePath = cameraManager.getFilePathPhoto() + fileName;

        final int MAX_RETRY = 2;
        for (int attempt = 0; attempt < MAX_RETRY; attempt++) {
            if (mCancelBigPhoto) {
                EventBus.getDefault().post(new ReadBigPhotoEvent(0, null, 0));
                return;
            }
            if (attempt > 0) {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the loop is left, which ends at the
                    // failure event below.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            synchronized (sMtpLock) {
                if (mCancelBigPhoto) {
                    EventBus.getDefault().post(new ReadBigPhotoEvent(0, null, 0));
                    return;
                }

                if (doDownloadToFile(mtpDevice, handle, filePath)) {
                    if (mCancelBigPhoto) {
                        // A cancel that arrived during the transfer discards the finished file.
                        new File(filePath).delete();
                        EventBus.getDefault().post(new ReadBigPhotoEvent(0, null, 0));
                        return;
                    }
                    File f = new File(filePath);
                    if (f.exists() && f.length() > 0) {
                        PhotographHomeUtils.normalizeFileRotation(filePath);
                        // Only an existing photo-info entry gets the new path; the listener is
                        // still told about handles that have none.
                        if (cameraManager.getPhotoInfos().containsKey(handle)) {
                            cameraManager.getPhotoInfos().get(handle).setImagePath(filePath);
                        }
                        imageListener.onImageRetrievedForLookBigPhoto(handle, filePath, 0,
                                cameraManager.getQuality());
                        return;
                    }
                }
            }
        }

        EventBus.getDefault().post(new ReadBigPhotoEvent(0, null, 0));
    }

    /**
     * Tries three strategies in order, each counted as a success only if the file then exists and
     * is non-empty. First is a partial read into the 30 MiB buffer, then written out. Second is
     * importFile into a descriptor opened with create and truncate. Third deletes any leftover
     * file and calls importFile by path. Returns false if all three fail.
     */
    private boolean doDownloadToFile(MtpDevice mtpDevice, int handle, String filePath) {
        if (mtpDevice == null) return false;
        File saveFile = new File(filePath);
        File parentDir = saveFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        final int bufferSize = GETOBJECT_BUFFER_MB * 1024 * 1024;
        byte[] buffer = new byte[bufferSize];
        try {
            // Asks for the object from offset 0 with the largest unsigned 32-bit size. Only a
            // positive count no larger than the buffer is written, which also keeps the int cast
            // exact.
            long bytesRead = mtpDevice.getPartialObject(handle, 0, 0xFFFFFFFFL, buffer);
            if (bytesRead > 0 && bytesRead <= bufferSize) {
                try (FileOutputStream fos = new FileOutputStream(filePath)) {
                    fos.write(buffer, 0, (int) bytesRead);
                }
                if (saveFile.exists() && saveFile.length() > 0) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "getPartialObject failed: " + e.getMessage());
        }

        try {
            // MODE_TRUNCATE discards any bytes left by the first strategy before the import
            // writes.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(saveFile,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE);
            try {
                if (mtpDevice.importFile(handle, pfd)) {
                    if (saveFile.exists() && saveFile.length() > 0) {
                        return true;
                    }
                }
            } finally {
                // The descriptor is closed whether the import succeeded, failed or threw.
                if (pfd != null) pfd.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "importFile(fd) failed: " + e.getMessage());
        }

        if (saveFile.exists()) {
            // Removes a leftover from the descriptor import so the path import starts from no
            // file.
            saveFile.delete();
        }
        try {
            if (mtpDevice.importFile(handle, filePath)) {
                if (saveFile.exists() && saveFile.length() > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "importFile(path) failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Stops any earlier poll, then seeds the maximum from the highest handle in the local handle
     * list so that existing photos are not reported. Every 500 ms it lists EXIF JPEG handles on
     * the storage, reports each unseen handle above the previous maximum through onObjectAdded,
     * then raises the maximum. For example, with local handles {5, 9} and a listing [5, 9, 12,
     * 11], handles 12 and 11 are reported and the maximum becomes 12. A later listing that adds 13
     * reports only 13.
     */
    @Override
    public void startNewPhotoPoll(MtpDevice mtpDevice, int storageId,
                                  Camera.CameraListener cameraListener, CameraManager cameraManager) {
        stopNewPhotoPoll();
        // With no device or no discovered storage, nothing is scheduled; the state was already
        // cleared by the stopNewPhotoPoll call above.
        if (mtpDevice == null || cameraManager.getStorageInfoList().isEmpty()) return;

        synchronized (mEmittedHandles) {
            mEmittedHandles.clear();
            mMaxKnownHandle = 0;
            for (Integer existingHandle : cameraManager.getLocalHandleList()) {
                if (existingHandle != null && existingHandle > mMaxKnownHandle) {
                    mMaxKnownHandle = existingHandle;
                }
            }
        }

        mPollFuture = sPollExecutor.scheduleWithFixedDelay(() -> {
            // Each pass does nothing once the manager's brand is no longer CameraBrand.NIKON.
            if (mtpDevice == null || cameraManager.getCameraBrand() != CameraBrand.NIKON) return;
            try {
                int[] allHandles = mtpDevice.getObjectHandles(storageId, MtpConstants.FORMAT_EXIF_JPEG, 0);
                if (allHandles == null || allHandles.length == 0) return;

                // The maximum is snapshotted once per pass, so every handle in the same listing is
                // compared against the same baseline whatever the listing order.
                int prevMax = mMaxKnownHandle;
                int newMax = prevMax;

                for (int h : allHandles) {
                    if (h > prevMax) {
                        boolean isNew;
                        // The set is guarded because stopNewPhotoPoll clears it from another
                        // thread.
                        synchronized (mEmittedHandles) {
                            isNew = mEmittedHandles.add(h);
                        }
                        if (isNew) {
                            Log.d(TAG, "new photo detected handle=" + h);
                            cameraListener.onObjectAdded(h, MtpConstants.FORMAT_EXIF_JPEG);
                            if (h > newMax) newMax = h;
                        }
                    }
                }

                if (newMax > prevMax) {
                    mMaxKnownHandle = newMax;
                }
            } catch (Exception e) {
                // Exceptions are caught here because a periodic task that throws would have all
                // its later runs suppressed by the executor.
                Log.d(TAG, "poll new photo failed: " + e.getMessage());
            }
        }, NEW_PHOTO_POLL_INTERVAL_MS, NEW_PHOTO_POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);

        Log.d(TAG, "new photo poll started (interval=" + NEW_PHOTO_POLL_INTERVAL_MS
                + "ms, baseMaxHandle=" + mMaxKnownHandle + ")");
    }

    @Override
    public void stopNewPhotoPoll() {
        if (mPollFuture != null) {
            // cancel(false) stops future passes without interrupting a pass already running.
            mPollFuture.cancel(false);
            mPollFuture = null;
            Log.d(TAG, "new photo poll stopped");
        }
        synchronized (mEmittedHandles) {
            // Clearing here means a later start rebuilds its baseline from the local handle list.
            mEmittedHandles.clear();
            mMaxKnownHandle = 0;
        }
    }

    @Override
    public void appendConnectionStateExtras(Map<String, Object> extras, CameraManager cameraManager) {
        extras.put("cameraProductName", cameraManager.getCameraProductName());
        extras.put("cameraModel", cameraManager.getCameraModel());
        // Reported as not PTP because this brand is driven through MtpDevice.
        extras.put("isPtp", false);
    }
}
