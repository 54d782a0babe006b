/*
 * Handles Panasonic cameras through Android's MTP API. On USB attach it records the brand and asks
 * the caller's callback to switch to MTP mode. It then lists storages (with fallbacks when no card
 * reports an ID), lists JPEG handles, builds thumbnails from the embedded EXIF preview or the
 * device thumbnail, and downloads full images. Thumbnail reads and big-photo downloads share one
 * static lock, so those two paths never overlap on the device. A volatile cancel flag lets another
 * thread abort a big-photo download between steps, and one shared daemon executor polls the chosen
 * storage every second for handles not yet in the manager's local list until the camera detaches.
 */
package com.ixdazo.camera_album.brand.panasonic;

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
import android.text.TextUtils;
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
import com.ixdazo.camera_album.upload.rycusboss.ptp.PanasonicCamera;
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

/**
 * 松下 Panasonic 相机品牌处理器（MTP 模式）。
 */
public class PanasonicBrandHandler implements BrandHandler {

    private static final String TAG = "PanasonicMtp";
    /**
     * Bytes read from the start of each object (64 KiB) when looking for an embedded preview JPEG;
     * extractExifThumbnailBytes scans at most 65000 of them.
     */
    private static final int EXIF_HEADER_SIZE = 65536;
    /** 大图下载缓冲大小（MB） */
    private static final int GETOBJECT_BUFFER_MB = 30;
    private static final int READ_INTERVAL_MS = 400;
    /**
     * Pause before the second of lookBigPhotoMtp's two download attempts.
     */
    private static final int RETRY_DELAY_MS = 600;

    /** MTP 操作互斥锁 */
    private static final Object sMtpLock = new Object();

    /** MTP 存储 ID：0xFFFFFFFF 表示“所有存储”，用于无卡时仍可 getObjectHandles */
    private static final int MTP_STORAGE_ID_ALL = -1;
    /** 默认存储 0x00010001，作为最后的 fallback */
    private static final int MTP_STORAGE_ID_DEFAULT = 0x00010001;

    /** 插卡后新照片轮询间隔（秒） */
    private static final int NEW_PHOTO_POLL_INTERVAL_SEC = 1;
    /**
     * Static, so every handler instance shares this single daemon thread, and poll ticks never run
     * in parallel.
     */
    private static final ScheduledThreadPoolExecutor sPollExecutor =
        new ScheduledThreadPoolExecutor(1,
            new BasicThreadFactory.Builder().namingPattern("PanasonicNewPhotoPoll-%d").daemon(true).build());
    /**
     * The running poll task, or null when none; startNewPhotoPoll replaces it and stopNewPhotoPoll
     * clears it.
     */
    private volatile ScheduledFuture<?> mPollFuture;

    /** 置 true 时读大图循环内检查并退出 */
    private volatile boolean mCancelBigPhoto = false;

    @Override
    public CameraBrand getBrand() {
        return CameraBrand.PANASONIC;
    }

    @Override
    public PtpCamera createPtpCamera(PtpUsbConnection connection, Camera.CameraListener listener) {
        return new PanasonicCamera(connection, listener);
    }

    /**
     * Returns false with no side effects when the connection or listener is missing. Otherwise it
     * sets the manager's brand to Panasonic before calling onMtpModeRequired, so code reached from
     * that callback already sees the brand.
     */
    @Override
    public boolean onUsbConnected(UsbDevice device,
                                  UsbDeviceConnection usbDeviceConnection,
                                  UsbEndpoint usbEndpointIn,
                                  UsbEndpoint usbEndpointOut,
                                  UsbEndpoint usbEndpointInt,
                                  Camera.CameraListener cameraListener,
                                  UsbInterface usbInterface,
                                  UsbManager usbManager,
                                  PtpCameraCallback callback) {
        if (usbDeviceConnection == null || cameraListener == null) {
            return false;
        }
        EventBus.getDefault().post(new SonyAutoEvent(false, 0));
        CameraManager.getInstance().setCameraBrand(CameraBrand.PANASONIC);
        callback.onMtpModeRequired(device, usbDeviceConnection);
        return true;
    }

    /**
     * Sets the display name and model, using a fixed label as the model when the device reports no
     * product name; always returns true.
     */
    @Override
    public boolean onMtpDeviceOpened(MtpDevice device, UsbDevice usbDevice) {
        ToastUtils.show("松下相机连接成功");
        CameraManager.getInstance().setCameraProductName("松下");
        CameraManager.getInstance().setCameraModel(
                usbDevice.getProductName() != null ? usbDevice.getProductName() : "松下相机");
        return true;
    }

    @Override
    public void onUsbDetached(CameraManager cameraManager) {
        ToastUtils.show("松下相机已断开");
        // Stops polling so the executor no longer queries a device that is gone.
        stopNewPhotoPoll();
    }

    /**
     * Reports each storage ID the device lists, labelled 卡1, 卡2 and so on in list order. It falls
     * back to tryStorageFallback when the list is null or empty or any read throws.
     * onAllStorageFound follows on every path except the missing-device return.
     */
    @Override
    public void retrieveStorageMtp(MtpDevice mtpDevice, Camera.StorageInfoListener listener, CameraManager cameraManager) {
        XLog.i("读取松下相机存储卡");
        if (mtpDevice == null) {
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
            return;
        }
        try {
            int[] storageIds = mtpDevice.getStorageIds();
            if (storageIds != null && storageIds.length > 0) {
                for (int i = 0; i < storageIds.length; i++) {
                    listener.onStorageFound(new StorageInfoBean(mtpDevice.getStorageInfo(storageIds[i]).getStorageId(), "卡" + (i + 1)));
                }
            } else {
                tryStorageFallback(mtpDevice, listener, cameraManager);
            }
        } catch (NullPointerException e) {
            tryStorageFallback(mtpDevice, listener, cameraManager);
        } catch (Exception e) {
            XLog.d("Panasonic getStorageIds exception: " + e.getMessage());
            tryStorageFallback(mtpDevice, listener, cameraManager);
        }
        listener.onAllStorageFound();
    }

    /** 无存储卡时 getStorageIds 可能返回 null/空或抛异常，用虚拟存储 ID 尝试 */
    private void tryStorageFallback(MtpDevice mtpDevice, Camera.StorageInfoListener listener, CameraManager cameraManager) {
        // Skips every probe when the manager already holds at least one storage entry.
        if (mtpDevice == null || cameraManager.getStorageInfoList().size() > 0) {
            return;
        }
        // First probe: JPEG handles across all storages; any hit registers the all-storages ID as
        // the only card.
        try {
            // 14337 = 0x3801，EXIF/JPEG 对象格式
            int[] handles = mtpDevice.getObjectHandles(MTP_STORAGE_ID_ALL, MtpConstants.FORMAT_EXIF_JPEG, 0);
            if (handles != null && handles.length > 0) {
                listener.onStorageFound(new StorageInfoBean(MTP_STORAGE_ID_ALL, "卡1"));
                XLog.d("Panasonic fallback: use MTP_STORAGE_ID_ALL(0xFFFFFFFF)");
                return;
            }
        } catch (Exception ignored) {
        }
        try {
            // Second probe, used when the JPEG-only query returns nothing or throws: objects of
            // any format (0) across all storages.
            int[] handles = mtpDevice.getObjectHandles(MTP_STORAGE_ID_ALL, 0, 0);
            if (handles != null && handles.length > 0) {
                listener.onStorageFound(new StorageInfoBean(MTP_STORAGE_ID_ALL, "卡1"));
                XLog.d("Panasonic fallback: use MTP_STORAGE_ID_ALL with format=0");
                return;
            }
        } catch (Exception ignored) {
        }
        // Last probe: the default storage ID is reported only if the device returns info for it;
        // if all three probes fail, no storage is reported.
        try {
            MtpStorageInfo info = mtpDevice.getStorageInfo(MTP_STORAGE_ID_DEFAULT);
            if (info != null) {
                listener.onStorageFound(new StorageInfoBean(info.getStorageId(), "卡1"));
                XLog.d("Panasonic fallback: use MTP_STORAGE_ID_DEFAULT(0x00010001)");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes the device's handle list straight to the listener, even when it is null; a missing
     * device posts CAMERA_NOT_FOUND instead.
     */
    @Override
    public void retrieveImageHandlesMtp(MtpDevice mtpDevice, int storageId, int objectFormat, Camera.StorageInfoListener listener) {
        if (mtpDevice != null) {
            int[] handles = mtpDevice.getObjectHandles(storageId, objectFormat, 0);
            listener.onImageHandlesRetrieved(handles);
        } else {
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND));
        }
    }

    /**
     * Builds the list entry for one handle. The name comes from the handle, not the device, and
     * the creation time is the current clock time. The thumbnail may be null, which
     * allowNullBitmapInPhotoInfo permits.
     */
    @Override
    public void retrieveImageInfoMtp(MtpDevice mtpDevice, int imageHandle, boolean isNewPhoto,
                                     Camera.RetrieveImageInfoListener listener, CameraManager cameraManager) {
        if (mtpDevice == null) {
            return;
        }
        String imageName = "IMG_" + imageHandle + ".JPG";
        // Existing photos pause 50 ms before their thumbnail read, but newly detected ones do not.
        // An interrupt during the pause restores the flag and returns without calling the
        // listener.
        if (!isNewPhoto) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        Bitmap thumbnailBitmap = null;
        // Held across both thumbnail strategies so no big-photo download runs between them. The
        // embedded EXIF preview is tried first, and the device thumbnail only when that yields
        // nothing.
        synchronized (sMtpLock) {
            thumbnailBitmap = extractExifThumbnailMtp(mtpDevice, imageHandle, imageName, cameraManager);
            if (thumbnailBitmap == null) {
                try {
                    byte[] thumbnailData = mtpDevice.getThumbnail(imageHandle);
                    if (thumbnailData != null && thumbnailData.length > 0) {
                        thumbnailBitmap = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getThumbnail failed handle=" + imageHandle + ": " + e.getMessage());
                }
            }
        }

        if (thumbnailBitmap != null) {
            Log.d(TAG, "thumbnail ok handle=" + imageHandle);
        } else {
            Log.d(TAG, "no thumbnail handle=" + imageHandle + " (will show placeholder)");
        }

        String createTime = TimeUtils.millis2String(System.currentTimeMillis());
        listener.onImageInfoRetrieved(imageHandle, createTime, imageName, -1, thumbnailBitmap, isNewPhoto);
    }

    /**
     * Reads up to EXIF_HEADER_SIZE bytes from offset 0, pulls out the embedded preview, caches it
     * as exif_<name> in the preview directory and returns it decoded. Any failure, including a
     * read of 20 bytes or fewer, returns null so the caller can try getThumbnail.
     */
    private Bitmap extractExifThumbnailMtp(MtpDevice device, int handle, String imageName, CameraManager cameraManager) {
        try {
            byte[] buffer = new byte[EXIF_HEADER_SIZE];
            long readSize = device.getPartialObject(handle, 0L, buffer.length, buffer);
            if (readSize <= 20) {
                return null;
            }
            // The byte count is clamped to the buffer length before narrowing to int.
            byte[] jpegData = extractExifThumbnailBytes(buffer, (int) Math.min(readSize, buffer.length));
            if (jpegData == null) {
                return null;
            }
            String previewPath = cameraManager.getFilePathPhotoPreview();
            File previewDir = new File(previewPath);
            if (!previewDir.exists()) {
                previewDir.mkdirs();
            }
            File thumbFile = new File(previewPath + "exif_" + imageName);
            try (FileOutputStream fos = new FileOutputStream(thumbFile)) {
                fos.write(jpegData);
            }
            return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        } catch (Exception e) {
            Log.d(TAG, "extractExifThumbnailMtp failed handle=" + handle + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Finds an embedded JPEG in the file's header bytes. Starting after the file's own SOI at
     * offset 0, it finds the next FF D8, then the first FF D9 after it. A segment of at least 100
     * bytes that decodes is re-encoded at quality 85 and returned; otherwise the search resumes
     * after that EOI. Example: SOI at 600 and FF D9 at 8598 give an end of 8600 and a size of
     * 8000.
     */
    private byte[] extractExifThumbnailBytes(byte[] headerData, int dataSize) {
        if (dataSize < 20) {
            return null;
        }
        // Data that does not start with FF D8 is not a JPEG and yields null.
        if ((headerData[0] & 0xFF) != 0xFF || (headerData[1] & 0xFF) != 0xD8) {
            return null;
        }
        // Capped one below dataSize so reading headerData[i + 1] stays in range; a full 65536-byte
        // read gives a cap of 65000.
        int maxSearchSize = Math.min(dataSize - 1, 65000);
        int searchStart = 2;
        // 跳过过小或无法解码的片段，继续向后查找下一个 SOI
        while (searchStart < maxSearchSize - 4) {
            int firstSoiPos = -1;
            for (int i = searchStart; i < maxSearchSize; i++) {
                if ((headerData[i] & 0xFF) == 0xFF && (headerData[i + 1] & 0xFF) == 0xD8) {
                    firstSoiPos = i;
                    break;
                }
            }
            // A missing SOI, or a missing EOI after it, ends the search with null instead of
            // trying again.
            if (firstSoiPos < 0) {
                return null;
            }
            int firstEoiPos = -1;
            for (int i = firstSoiPos + 2; i < maxSearchSize; i++) {
                if ((headerData[i] & 0xFF) == 0xFF && (headerData[i + 1] & 0xFF) == 0xD9) {
                    firstEoiPos = i + 2;
                    break;
                }
            }
            if (firstEoiPos < 0) {
                return null;
            }
            int size = firstEoiPos - firstSoiPos;
            if (size >= 100) {
                byte[] jpegData = new byte[size];
                System.arraycopy(headerData, firstSoiPos, jpegData, 0, size);
                Bitmap testBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
                if (testBitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    testBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    testBitmap.recycle();
                    return baos.toByteArray();
                }
            }
            // The next pass starts right after the rejected segment's EOI.
            searchStart = firstEoiPos;
        }
        return null;
    }

    /**
     * With compression off, this delegates to retrieveImageMtpRaw. Otherwise it reads the whole
     * object into memory and accepts it only if the byte count equals the reported compressed
     * size, then writes it through preserveOriginalWithRotation. If the in-memory read fails, it
     * imports straight to disk and normalises rotation there. Each failure reports an empty path
     * to the listener.
     */
    @Override
    public void retrieveImageMtp(MtpDevice mtpDevice, int handle, UploadPhotoInfoBeen photoInfoBeen,
                                 Camera.RetrieveImageListener listener, CameraManager cameraManager) {
        if (!cameraManager.needCompress()) {
            retrieveImageMtpRaw(mtpDevice, handle, photoInfoBeen, listener, cameraManager);
            return;
        }

        if (mtpDevice == null) {
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
            return;
        }
        MtpObjectInfo objInfo = mtpDevice.getObjectInfo(handle);
        // The local name comes from the device's reported name, or IMG_<handle>.JPG when the info
        // or name is unusable.
        String fileName = localFileName(objInfo != null ? objInfo.getName() : null, handle);
        String targetPath = cameraManager.getFilePathPhoto() + fileName;

        byte[] imageBytes = null;
        if (objInfo != null) {
            byte[] raw = mtpDevice.getObject(handle, objInfo.getCompressedSize());
            if (raw != null && raw.length == objInfo.getCompressedSize()) {
                imageBytes = raw;
            }
        }

        // Reached only when the in-memory read failed. A successful importFile ends the method
        // here, and a failed one falls through to the empty-path report below.
        if (imageBytes == null) {
            File dir = new File(cameraManager.getFilePathPhoto());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (mtpDevice.importFile(handle, targetPath)) {
                PhotographHomeUtils.normalizeFileRotation(targetPath);
                listener.onImageRetrieved(handle, targetPath, 0, cameraManager.getQuality(), photoInfoBeen);
                return;
            }
        }

        if (imageBytes == null) {
            listener.onImageRetrieved(handle, "", 0, cameraManager.getQuality(), photoInfoBeen);
            return;
        }

        // A null or empty result from the rotation step counts as a failed download.
        byte[] finalWriteData = PhotographHomeUtils.preserveOriginalWithRotation(imageBytes);
        if (finalWriteData == null || finalWriteData.length == 0) {
            listener.onImageRetrieved(handle, "", 0, cameraManager.getQuality(), photoInfoBeen);
            return;
        }

        File dir = new File(cameraManager.getFilePathPhoto());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(targetPath)) {
            fos.write(finalWriteData);
        } catch (Exception e) {
            // A partly written file is deleted before the empty-path report.
            new File(targetPath).delete();
            listener.onImageRetrieved(handle, "", 0, cameraManager.getQuality(), photoInfoBeen);
            return;
        }

        listener.onImageRetrieved(handle, targetPath, 0, cameraManager.getQuality(), photoInfoBeen);
    }

    /**
     * Imports the object to disk unchanged, with no rotation step. A failed import deletes any
     * partial file and reports an empty path. A missing device or object info posts
     * CAMERA_NOT_FOUND_SONY and calls no listener.
     */
    private void retrieveImageMtpRaw(MtpDevice mtpDevice, int handle, UploadPhotoInfoBeen photoInfoBeen,
                                     Camera.RetrieveImageListener listener, CameraManager cameraManager) {
        if (mtpDevice != null) {
            MtpObjectInfo mtpObjectInfo = mtpDevice.getObjectInfo(handle);
            if (mtpObjectInfo != null) {
                String targetPath = cameraManager.getFilePathPhoto() + localFileName(mtpObjectInfo.getName(), handle);
                File targetFile = new File(targetPath);
                if (mtpDevice.importFile(handle, targetPath)) {
                    listener.onImageRetrieved(handle, targetPath, 0, cameraManager.getQuality(), photoInfoBeen);
                } else {
                    targetFile.delete();
                    listener.onImageRetrieved(handle, "", 0, cameraManager.getQuality(), photoInfoBeen);
                }
                return;
            }
        }
        EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
    }

    /** 取设备上报文件名的最后一段作为本地文件名，无效时按句柄命名 */
    private static String localFileName(String name, int handle) {
        // getName keeps only the last path segment, so DCIM/P1.JPG becomes P1.JPG; empty, . and ..
        // fall back to the handle-based name.
        String baseName = (name == null) ? "" : new File(name).getName();
        if (baseName.isEmpty() || ".".equals(baseName) || "..".equals(baseName)) {
            return "IMG_" + handle + ".JPG";
        }
        return baseName;
    }

    @Override
    public void cancelBigPhotoDownload() {
        // Only sets the flag; lookBigPhotoMtp sees it at its next check, and the next
        // lookBigPhotoMtp call clears it.
        mCancelBigPhoto = true;
        Log.d(TAG, "cancelBigPhotoDownload requested");
    }

    /**
     * Shows one full image. A cached, non-empty file recorded for the handle is returned with its
     * EXIF rotation. Otherwise up to two download attempts run under sMtpLock, the second after
     * RETRY_DELAY_MS. Every cancel, interrupt or exhausted attempt posts an empty
     * ReadBigPhotoEvent.
     */
    @Override
    public void lookBigPhotoMtp(MtpDevice mtpDevice, int objectHandle, Camera.RetrieveImageListener listener, CameraManager cameraManager) {
        // Cleared first so a cancel from an earlier view does not abort this one.
        mCancelBigPhoto = false;
        if (mtpDevice == null) {
            EventBus.getDefault().post(new ReadBigPhotoEvent(0, null, 0));
            return;
        }
        UploadPhoto uploadPhoto = cameraManager.getPhotoInfos().get(objectHandle);
        if (uploadPhoto != null && !TextUtils.isEmpty(uploadPhoto.getImagePath())) {
            File cachedFile = new File(uploadPhoto.getImagePath());
            if (cachedFile.exists() && cachedFile.length() > 0) {
                listener.onImageRetrievedForLookBigPhoto(objectHandle, uploadPhoto.getImagePath(),
                        ImageUtils.getRotateDegree(uploadPhoto.getImagePath()), cameraManager.getQuality());
                return;
            }
        }

        // This download name is always derived from the handle, whereas retrieveImageMtp uses the
        // device's reported name.
        String fileName = "IMG_" + objectHandle + ".JPG";
        String targetPath = cameraManager.getFilePathPhoto() + fileName;
        for (int retry = 0; retry < 2; retry++) {
            if (mCancelBigPhoto) {
                Log.d(TAG, "lookBigPhotoMtp cancelled before attempt " + retry);
                EventBus.getDefault().post(new ReadBigPhotoEvent(0, null, 0));
                return;
            }
            if (retry > 0) {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (mCancelBigPhoto) {
                Log.d(TAG, "lookBigPhotoMtp cancelled after sleep");
                EventBus.getDefault().post(new ReadBigPhotoEvent(0, null, 0));
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (mCancelBigPhoto) {
                Log.d(TAG, "lookBigPhotoMtp cancelled before lock");
                EventBus.getDefault().post(new ReadBigPhotoEvent(0, null, 0));
                return;
            }
            synchronized (sMtpLock) {
                if (mCancelBigPhoto) {
                    Log.d(TAG, "lookBigPhotoMtp cancelled inside lock");
                    EventBus.getDefault().post(new ReadBigPhotoEvent(0, null, 0));
                    return;
                }
                // A true result that leaves an empty file falls through to the next attempt.
                if (doDownloadToFile(mtpDevice, objectHandle, targetPath, cameraManager)) {
                    if (mCancelBigPhoto) {
                        Log.d(TAG, "lookBigPhotoMtp cancelled after download");
                        new File(targetPath).delete();
                        EventBus.getDefault().post(new ReadBigPhotoEvent(0, null, 0));
                        return;
                    }
                    File f = new File(targetPath);
                    if (f.exists() && f.length() > 0) {
                        // Rotation is normalised on disk, so the listener gets 0 degrees here,
                        // unlike the cached path, which passes the file's EXIF rotation. The path
                        // is stored on the photo record so the next view hits the cache.
                        PhotographHomeUtils.normalizeFileRotation(targetPath);
                        if (cameraManager.getPhotoInfos().containsKey(objectHandle)) {
                            cameraManager.getPhotoInfos().get(objectHandle).setImagePath(targetPath);
                        }
                        listener.onImageRetrievedForLookBigPhoto(objectHandle, targetPath, 0, cameraManager.getQuality());
                        return;
                    }
                }
            }
        }
        EventBus.getDefault().post(new ReadBigPhotoEvent(0, null, 0));
    }

    /**
     * Tries four ways to write the object to targetPath and stops at the first that leaves a
     * non-empty file. They are, in order: one partial read into a 30 MB buffer (31,457,280 bytes),
     * importFile to a file descriptor, importFile by path, and getObject with the reported
     * compressed size. Output from a failed step is truncated or deleted before the next one.
     */
    private boolean doDownloadToFile(MtpDevice mtpDevice, int objectHandle, String targetPath, CameraManager cameraManager) {
        if (mtpDevice == null) {
            return false;
        }
        File targetFile = new File(targetPath);
        File parentDir = targetFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        byte[] buffer = new byte[GETOBJECT_BUFFER_MB * 1024 * 1024];
        try {
            // Requests up to 0xFFFFFFFF bytes; the result counts only if it is positive and fits
            // in the buffer.
            long readSize = mtpDevice.getPartialObject(objectHandle, 0, 0xFFFFFFFFL, buffer);
            if (readSize > 0 && readSize <= buffer.length) {
                try (FileOutputStream fos = new FileOutputStream(targetPath)) {
                    fos.write(buffer, 0, (int) readSize);
                }
                if (targetFile.exists() && targetFile.length() > 0) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "getPartialObject failed: " + e.getMessage());
        }
        try {
            // Opened write-only, created and truncated, so leftovers from the first step are
            // cleared; finally closes the descriptor whether or not the import succeeds.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(targetFile,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            try {
                if (mtpDevice.importFile(objectHandle, pfd) && targetFile.exists() && targetFile.length() > 0) {
                    return true;
                }
            } finally {
                if (pfd != null) {
                    pfd.close();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "importFile(fd) failed: " + e.getMessage());
        }
        if (targetFile.exists()) {
            targetFile.delete();
        }
        try {
            if (mtpDevice.importFile(objectHandle, targetPath) && targetFile.exists() && targetFile.length() > 0) {
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "importFile(path) failed: " + e.getMessage());
        }
        if (targetFile.exists()) {
            targetFile.delete();
        }
        try {
            // A null object info throws here and is caught like any other failure.
            byte[] data = mtpDevice.getObject(objectHandle, mtpDevice.getObjectInfo(objectHandle).getCompressedSize());
            if (data != null && data.length > 0) {
                try (FileOutputStream fos = new FileOutputStream(targetPath)) {
                    fos.write(data);
                }
                if (targetFile.exists() && targetFile.length() > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getObject failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Restarts polling by cancelling any earlier task first, and schedules nothing without a
     * device or a known storage. Each tick, starting one second after the call, lists JPEG handles
     * on storageId and reports every handle missing from the manager's local list. A handle keeps
     * being reported on each tick until it appears in that list.
     */
    @Override
    public void startNewPhotoPoll(MtpDevice mtpDevice, int storageId, Camera.CameraListener listener, CameraManager cameraManager) {
        stopNewPhotoPoll();
        if (mtpDevice == null || cameraManager.getStorageInfoList().isEmpty()) {
            return;
        }
        mPollFuture = sPollExecutor.scheduleWithFixedDelay(() -> {
            // Ticks do nothing while another brand is selected on the manager, though the task
            // stays scheduled.
            if (mtpDevice == null || cameraManager.getCameraBrand() != CameraBrand.PANASONIC) {
                return;
            }
            try {
                // 14337 = 0x3801，EXIF/JPEG 对象格式
                int[] handles = mtpDevice.getObjectHandles(storageId, MtpConstants.FORMAT_EXIF_JPEG, 0);
                if (handles == null || handles.length == 0) {
                    return;
                }
                // Copied into a set once per tick for constant-time lookups while scanning the
                // handles.
                Set<Integer> localSet = new HashSet<>(cameraManager.getLocalHandleList());
                for (int h : handles) {
                    if (!localSet.contains(h)) {
                        Log.d(TAG, "new photo detected handle=" + h);
                        listener.onObjectAdded(h, MtpConstants.FORMAT_EXIF_JPEG);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "poll new photo failed: " + e.getMessage());
            }
        }, NEW_PHOTO_POLL_INTERVAL_SEC, NEW_PHOTO_POLL_INTERVAL_SEC, TimeUnit.SECONDS);
        Log.d(TAG, "new photo poll started");
    }

    @Override
    public void stopNewPhotoPoll() {
        if (mPollFuture != null) {
            // cancel(false) lets a tick that is already running finish, and no later ticks run.
            mPollFuture.cancel(false);
            mPollFuture = null;
            Log.d(TAG, "new photo poll stopped");
        }
    }

    @Override
    public void appendConnectionStateExtras(Map<String, Object> connectionState, CameraManager cameraManager) {
        connectionState.put("cameraProductName", cameraManager.getCameraProductName());
        connectionState.put("cameraModel", cameraManager.getCameraModel());
        // Reported as not PTP, matching usesMtpMode.
        connectionState.put("isPtp", false);
    }

    /**
     * True because retrieveImageInfoMtp can pass a null thumbnail when neither source yields one.
     */
    @Override
    public boolean allowNullBitmapInPhotoInfo() {
        return true;
    }

    @Override
    public int getVendorId() {
        return 0x4DA;
    }

    @Override
    public boolean usesMtpMode() {
        return true;
    }
}
