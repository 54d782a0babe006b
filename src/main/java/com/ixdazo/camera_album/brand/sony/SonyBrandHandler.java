/*
 * Handles a Sony camera attached over USB. On connection it reads the PTP device info to choose
 * automatic or manual upload, then either wraps the connection in a SonyCamera for PTP use or
 * hands it back for MTP access. In MTP mode it lists storages, object handles and per-photo info
 * with a thumbnail, and downloads full photos either by importing them straight to a file or by
 * reading them into memory, processing them and writing the result. Results reach callers through
 * listener callbacks or, for missing devices and failed big-photo reads, through EventBus events.
 * Thumbnail reads and big-photo reads share one lock, and a volatile flag lets another thread
 * cancel a pending big-photo read.
 */
package com.ixdazo.camera_album.brand.sony;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.util.Log;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.ixdazo.camera_album.brand.BrandHandler;
import com.ixdazo.camera_album.upload.been.StorageInfoBean;
import com.ixdazo.camera_album.upload.been.UploadMode;
import com.ixdazo.camera_album.upload.been.UploadPhotoInfoBeen;
import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.event.CameraStateEvent;
import com.ixdazo.camera_album.upload.event.ReadBigPhotoEvent;
import com.ixdazo.camera_album.upload.event.ReadThumbnailEvent;
import com.ixdazo.camera_album.upload.event.SonyAutoEvent;
import com.ixdazo.camera_album.upload.rycusboss.ptp.Camera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.CameraBrand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpHelper;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpUsbConnection;
import com.ixdazo.camera_album.upload.rycusboss.ptp.SonyCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.DeviceInfo;
import com.ixdazo.camera_album.upload.state.CameraState;
import com.ixdazo.camera_album.upload.state.ReadCameraState;
import com.ixdazo.camera_album.upload.utils.PhotographHomeUtils;
import com.ixdazo.camera_album.utils.log.XLog;
import com.hjq.toast.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Sony品牌处理器
 */
@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
public class SonyBrandHandler implements BrandHandler {

    /**
     * 大图取消标志 (volatile 跨线程可见)
     */
    private volatile boolean mCancelBigPhoto = false;
    /**
     * MTP 串行化锁
     */
    private final Object mtpLock = new Object();

    @Override
    public CameraBrand getBrand() {
        return CameraBrand.SONY;
    }

    @Override
    public PtpCamera createPtpCamera(PtpUsbConnection ptpUsbConnection,
                                     Camera.CameraListener cameraListener) {
        return new SonyCamera(ptpUsbConnection, cameraListener);
    }

    @Override
    public boolean onUsbConnected(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection,
                                  UsbEndpoint usbBulkIn, UsbEndpoint usbBulkOut, UsbEndpoint usbEvent,
                                  Camera.CameraListener cameraListener,
                                  UsbInterface usbInterface, UsbManager usbManager,
                                  PtpCameraCallback defaultCallback) {
        // Without a connection nothing can be queried or claimed, so the caller gets false and
        // neither brand nor upload mode is set.
        if (usbDeviceConnection == null) return false;
        CameraManager.getInstance().setCameraBrand(CameraBrand.SONY);

        // 获取设备信息，检测自动上传能力
        DeviceInfo deviceInfo = PtpHelper.getDeviceInfo(usbDeviceConnection, usbDevice);
        // If the device info can't be read, the upload mode is left as it was and only the branch
        // below decides what happens.
        if (deviceInfo != null) {
            Log.d("SonyBrandHandler", deviceInfo.toString());
            // A vendor extension description containing "ptp", in any letter case, selects
            // automatic upload; any other text selects manual upload, and the posted SonyAutoEvent
            // carries the choice.
            if (deviceInfo.vendorExtensionDesc.toLowerCase().contains("ptp")) {
                EventBus.getDefault().post(new SonyAutoEvent(true, 0));
                CameraManager.getInstance().setUploadMode(UploadMode.AUTO);
            } else {
                EventBus.getDefault().post(new SonyAutoEvent(false, 0));
                CameraManager.getInstance().setUploadMode(UploadMode.MANUAL);
            }
        }

        // 重新claim接口，失败则关闭连接并返回false
        boolean reClaimOk = usbDeviceConnection.claimInterface(usbInterface, true);
        // The interface is claimed again with force set to true. On failure the connection is
        // closed here, so the caller gets false and must not reuse it.
        if (!reClaimOk) {
            XLog.e("Sony: re-claimInterface failed, closing connection");
            usbDeviceConnection.close();
            return false;
        }
        XLog.d("Sony: re-claimInterface OK");

        // After a successful claim there are three outcomes: auto upload builds a PtpUsbConnection
        // over the given endpoints and hands a new SonyCamera to the callback; manual mode with a
        // listener records the model and asks for MTP mode with the still-open connection;
        // otherwise the connection is closed. All three return true.
        if (CameraManager.getInstance().isAutoUpload()) {
            PtpUsbConnection ptpUsbConnection = new PtpUsbConnection(usbDeviceConnection,
                    usbBulkIn, usbBulkOut, usbEvent,
                    usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice);
            PtpCamera camera = new SonyCamera(ptpUsbConnection, cameraListener);
            defaultCallback.onPtpCameraCreated(camera);
        } else if (cameraListener != null) {
            CameraManager.getInstance().setCameraModel(usbDevice.getProductName());
            defaultCallback.onMtpModeRequired(usbDevice, usbDeviceConnection);
        } else {
            usbDeviceConnection.close();
        }
        return true;
    }

    @Override
    public boolean onMtpDeviceOpened(MtpDevice mtpDevice, UsbDevice usbDevice) {
        // Only a device that reports storage ids shows the success toast and sets the product
        // name; the method returns true either way.
        if (mtpDevice.getStorageIds() != null) {
            ToastUtils.show("索尼相机连接成功");
            CameraManager.getInstance().setCameraProductName("索尼");
        }
        return true;
    }

    @Override
    public void retrieveStorageMtp(MtpDevice mtpDevice,
                                   Camera.StorageInfoListener listener,
                                   CameraManager manager) {
        XLog.i("读取MTP索尼相机存储卡");
        if (mtpDevice == null) {
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
            return;
        }
        try {
            // Storages are labelled by one-based position, because ++i both advances the loop and
            // numbers the label: two ids give 卡1 and 卡2.
            int[] ss = mtpDevice.getStorageIds();
            if (ss != null && ss.length > 0) {
                int i = 0;
                while (i < ss.length) {
                    MtpStorageInfo info = mtpDevice.getStorageInfo(ss[i]);
                    listener.onStorageFound(new StorageInfoBean(info.getStorageId(), "卡" + ++i));
                }
            }
        } catch (NullPointerException nullException) {
            // A failure ends the loop, so storages reported before it stay reported; both catch
            // branches post the same no-storage event.
            EventBus.getDefault().post(
                    new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_NO_STORAGE_SONY, 0));
        } catch (Exception e) {
            EventBus.getDefault().post(
                    new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_NO_STORAGE_SONY, 0));
        }
        // Runs after success and after a caught failure alike, so the listener always gets the end
        // signal, even when the id array was null or empty.
        listener.onAllStorageFound();
    }

    @Override
    public void retrieveImageHandlesMtp(MtpDevice mtpDevice,
                                        int storageId, int format,
                                        Camera.StorageInfoListener listener) {
        if (mtpDevice != null) {
            // The handle array goes to the listener unfiltered. With no device, a generic
            // CAMERA_NOT_FOUND event is posted instead of the Sony-specific one.
            int[] items = mtpDevice.getObjectHandles(storageId, format, 0);
            listener.onImageHandlesRetrieved(items);
        } else {
            EventBus.getDefault().post(
                    new CameraStateEvent(CameraState.CAMERA_NOT_FOUND));
        }
    }

    @Override
    public void retrieveImageInfoMtp(MtpDevice mtpDevice,
                                     int handle,
                                     boolean isNewPhoto,
                                     Camera.RetrieveImageInfoListener listener,
                                     CameraManager manager) {
        // A null device returns silently: no listener call, no event, and the handle stays in the
        // retrieve list.
        if (mtpDevice == null) return;
        // Shares mtpLock with lookBigPhotoMtp, so thumbnail reads and full-size reads never run at
        // the same time on this handler.
        synchronized (mtpLock) {
            try {
                MtpObjectInfo mtpObjectInfo = mtpDevice.getObjectInfo(handle);
                if (mtpObjectInfo != null) {
                    byte[] data = mtpDevice.getThumbnail(handle);
                    Bitmap thumb = ImageUtils.bytes2Bitmap(data);
                    // A null bitmap covers both missing and undecodable thumbnail data. The
                    // fallback may also return null, and that null is passed on as
                    // allowNullBitmapInPhotoInfo permits.
                    if (thumb == null) {
                        // 嵌入式缩略图缺失，从原图EXIF部分提取
                        thumb = extractExifThumbnailMtp(mtpDevice, handle,
                                mtpObjectInfo.getName(), manager);
                    }

                    String time = TimeUtils.millis2String(mtpObjectInfo.getDateCreated());
                    listener.onImageInfoRetrieved(handle, time, mtpObjectInfo.getName(),
                            mtpObjectInfo.getStorageId(), thumb, isNewPhoto);
                } else {
                    // When the object info is missing or any step throws, the handle is dropped
                    // from the manager's retrieve list and the listener is not called for it.
                    manager.getRetrieveHandleList().remove(handle);
                }
            } catch (Exception e) {
                manager.getRetrieveHandleList().remove(handle);
            }
        }
    }

    /**
     * 从Sony原图EXIF区域提取缩略图（无嵌入式缩略图时的降级路径）
     */
    private Bitmap extractExifThumbnailMtp(MtpDevice mtpDevice, int handle,
                                           String fileName, CameraManager manager) {
        try {
            // Only the first 64 KiB is read, so the embedded preview must end within it; otherwise
            // no end marker is found and null comes back.
            final int chunkSize = 64 * 1024;
            byte[] partial = new byte[chunkSize];
            long bytesRead = mtpDevice.getPartialObject(handle, 0, chunkSize, partial);
            // A read of 20 bytes or fewer counts as no data, matching the minimum length in
            // extractExifThumbnailBytes.
            if (bytesRead <= 20) return null;

            // The min keeps the scan inside the buffer even if the reported byte count exceeds it.
            byte[] thumbBytes = extractExifThumbnailBytes(partial, (int) Math.min(bytesRead, chunkSize));
            if (thumbBytes == null) return null;

            // 缓存到preview目录
            String previewPath = manager.getFilePathPhotoPreview();
            File previewDir = new File(previewPath);
            // The mkdirs result is ignored. If the directory can't be made, the write below throws
            // and the catch returns null, even though the bytes were extracted.
            if (!previewDir.exists()) previewDir.mkdirs();
            String thumbName = "exif_" + fileName;
            // The camera-supplied name is used for the cache file only when it is a single plain
            // name; otherwise caching is skipped but the bitmap is still decoded and returned.
            if (isPlainFileName(thumbName)) {
                File thumbFile = new File(previewPath + thumbName);
                try (FileOutputStream out = new FileOutputStream(thumbFile)) {
                    out.write(thumbBytes);
                }
            }
            // Decodes the re-encoded JPEG bytes from extractExifThumbnailBytes, the same bytes
            // that were cached.
            return BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
        } catch (Exception e) {
            Log.d("SonyBrandHandler", "extractExifThumbnailMtp failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 判断相机返回的文件名是否为单一文件名（不含目录分隔符或上级目录引用）
     */
    private static boolean isPlainFileName(String name) {
        // For example, "DSC00012.JPG" passes while "", "..", "a/b.jpg" or "../x.jpg" fail.
        // Checking both '/' and File.separatorChar rejects the platform separator as well when it
        // differs.
        return name != null && !name.isEmpty()
                && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * 从JPEG数据中搜索嵌入的JPEG缩略图（EXIF SOI标记）
     * 原图通常是SOI...EOI，缩略图在EXIF段中，查找第二个SOI（索引>1）
     */
    private byte[] extractExifThumbnailBytes(byte[] data, int length) {
        // The buffer must start with the bytes FF D8, the JPEG start-of-image marker, or it is not
        // scanned at all.
        if (length < 20) return null;
        if ((data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) return null;

        int searchStart = 2;
        // The scan is capped at 65000 and at length - 1, so data[i + 1] stays in bounds. A full
        // 65536-byte read gives min(65535, 65000) = 65000.
        int maxSearch = Math.min(length - 1, 65000);
        // 候选段过短或无法解码时，从其EOI之后继续查找下一个SOI
        while (searchStart < maxSearch - 4) {
            int firstSoi = -1;
            // On the first pass searchStart is 2, so the start marker at index 0 is skipped and
            // only a later one is taken.
            for (int i = searchStart; i < maxSearch; i++) {
                if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8) {
                    firstSoi = i;
                    break;
                }
            }
            if (firstSoi < 0) return null;

            int eoi = -1;
            for (int i = firstSoi + 2; i < maxSearch; i++) {
                if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD9) {
                    eoi = i + 2;
                    break;
                }
            }
            // With no end marker inside the window, the method gives up rather than return an
            // open-ended segment.
            if (eoi < 0) return null;

            int thumbLen = eoi - firstSoi;
            // Trace: a start marker at 500 and FF D9 at 9000 give eoi 9002 and thumbLen 8502,
            // which passes the 100-byte minimum and is decoded. A shorter or undecodable segment
            // moves searchStart to its eoi, and the loop tries the next start marker.
            if (thumbLen >= 100) {
                byte[] thumb = new byte[thumbLen];
                System.arraycopy(data, firstSoi, thumb, 0, thumbLen);

                Bitmap bmp = BitmapFactory.decodeByteArray(thumb, 0, thumbLen);
                if (bmp != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The decoded bitmap is re-encoded as JPEG at quality 85 and recycled at once,
                    // since only the bytes are returned.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                    bmp.recycle();
                    return bos.toByteArray();
                }
            }
            searchStart = eoi;
        }
        return null;
    }

    @Override
    public void retrieveImageMtp(MtpDevice mtpDevice,
                                 int handle,
                                 UploadPhotoInfoBeen uploadPhotoInfoBeen,
                                 Camera.RetrieveImageListener listener,
                                 CameraManager manager) {
        // Without compression the file is imported straight to disk by retrieveImageMtpRaw; the
        // rest of this method reads the photo into memory and processes it first.
        if (!manager.needCompress()) {
            retrieveImageMtpRaw(mtpDevice, handle, uploadPhotoInfoBeen, listener, manager);
            return;
        }
        if (mtpDevice == null) {
            EventBus.getDefault().post(
                    new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
            return;
        }

        // A missing device or missing object info posts a Sony not-found event instead of calling
        // the listener; every later failure calls the listener with an empty path.
        MtpObjectInfo mtpObjectInfo = mtpDevice.getObjectInfo(handle);
        if (mtpObjectInfo == null) {
            EventBus.getDefault().post(
                    new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
            return;
        }

        String originName = mtpObjectInfo.getName();
        if (!isPlainFileName(originName)) {
            listener.onImageRetrieved(handle, "", 0, manager.getQuality(), uploadPhotoInfoBeen);
            return;
        }
        String fullName = manager.getFilePathPhoto() + originName;
        // The whole photo is held in memory, and a read whose length differs from the reported
        // size is treated as a failure.
        int size = mtpObjectInfo.getCompressedSize();
        byte[] fileContent = mtpDevice.getObject(handle, size);

        if (fileContent == null || fileContent.length != size) {
            listener.onImageRetrieved(handle, "", 0, manager.getQuality(), uploadPhotoInfoBeen);
            return;
        }

        byte[] processed = PhotographHomeUtils.preserveOriginalWithRotation(fileContent);
        if (processed == null || processed.length == 0) {
            listener.onImageRetrieved(handle, "", 0, manager.getQuality(), uploadPhotoInfoBeen);
            return;
        }

        File checkFile = new File(manager.getFilePathPhoto());
        if (!checkFile.exists()) {
            checkFile.mkdirs();
        }

        // On a write failure the file is deleted, so no incomplete photo is left under the final
        // name.
        try (FileOutputStream fos = new FileOutputStream(fullName)) {
            fos.write(processed);
        } catch (Exception e) {
            new File(fullName).delete();
            listener.onImageRetrieved(handle, "", 0, manager.getQuality(), uploadPhotoInfoBeen);
            return;
        }
        // The third argument is 0 on every path of this method; the quality always comes from the
        // manager.
        listener.onImageRetrieved(handle, fullName, 0, manager.getQuality(), uploadPhotoInfoBeen);
    }

    private void retrieveImageMtpRaw(MtpDevice mtpDevice,
                                     int handle,
                                     UploadPhotoInfoBeen uploadPhotoInfoBeen,
                                     Camera.RetrieveImageListener listener,
                                     CameraManager manager) {
        if (mtpDevice != null) {
            MtpObjectInfo mtpObjectInfo = mtpDevice.getObjectInfo(handle);
            if (mtpObjectInfo != null) {
                if (!isPlainFileName(mtpObjectInfo.getName())) {
                    listener.onImageRetrieved(handle, "", 0,
                            manager.getQuality(), uploadPhotoInfoBeen);
                    return;
                }
                String dstPath = manager.getFilePathPhoto() + mtpObjectInfo.getName();
                File file = new File(dstPath);
                // importFile writes directly to dstPath. When it returns false, any file at that
                // path is deleted and the listener gets an empty path.
                boolean finished = mtpDevice.importFile(handle, dstPath);
                if (finished) {
                    listener.onImageRetrieved(handle, dstPath, 0,
                            manager.getQuality(), uploadPhotoInfoBeen);
                } else {
                    file.delete();
                    listener.onImageRetrieved(handle, "", 0,
                            manager.getQuality(), uploadPhotoInfoBeen);
                }
                return;
            }
        }
        // Reached only when the device or its object info is null, so no listener call is made in
        // that case.
        EventBus.getDefault().post(
                new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
    }

    @Override
    public void cancelBigPhotoDownload() {
        // Only raises the flag; the next lookBigPhotoMtp check clears it and posts an empty
        // ReadBigPhotoEvent instead of downloading.
        mCancelBigPhoto = true;
        Log.d("SonyMTP", "cancelBigPhotoDownload requested");
    }

    @Override
    public void lookBigPhotoMtp(MtpDevice mtpDevice,
                                int handle,
                                Camera.RetrieveImageListener listener,
                                CameraManager manager) {
        // A null device also clears any pending cancel, so a cancel request is consumed by exactly
        // one call.
        if (mtpDevice == null || mCancelBigPhoto) {
            mCancelBigPhoto = false;
            EventBus.getDefault().post(new ReadBigPhotoEvent(handle, null, 0));
            return;
        }
        synchronized (mtpLock) {
            // Checked again after taking the lock, because a cancel may arrive while this thread
            // waits for a thumbnail read to release mtpLock.
            if (mCancelBigPhoto) {
                mCancelBigPhoto = false;
                EventBus.getDefault().post(new ReadBigPhotoEvent(handle, null, 0));
                return;
            }
            try {
                // Every failure below posts ReadBigPhotoEvent with a null path and 0 for this
                // handle, while success goes to the listener's look-big-photo callback instead.
                MtpObjectInfo mtpObjectInfo = mtpDevice.getObjectInfo(handle);
                if (mtpObjectInfo == null) {
                    Log.w("SonyMTP", "lookBigPhotoMtp: mtpObjectInfo为空, handle=" + handle);
                    EventBus.getDefault().post(new ReadBigPhotoEvent(handle, null, 0));
                    return;
                }

                String originName = mtpObjectInfo.getName();
                if (!isPlainFileName(originName)) {
                    Log.w("SonyMTP", "lookBigPhotoMtp: 文件名无效, handle=" + handle);
                    EventBus.getDefault().post(new ReadBigPhotoEvent(handle, null, 0));
                    return;
                }
                String fullName = manager.getFilePathPhoto() + originName;
                int size = mtpObjectInfo.getCompressedSize();
                byte[] fileContent = mtpDevice.getObject(handle, size);

                if (fileContent == null || fileContent.length != size) {
                    Log.w("SonyMTP", "lookBigPhotoMtp: 大图下载/处理失败, handle=" + handle);
                    EventBus.getDefault().post(new ReadBigPhotoEvent(handle, null, 0));
                    return;
                }

                byte[] processed = PhotographHomeUtils.preserveOriginalWithRotation(fileContent);
                if (processed == null || processed.length <= 0) {
                    Log.w("SonyMTP", "lookBigPhotoMtp: 大图下载/处理失败, handle=" + handle);
                    EventBus.getDefault().post(new ReadBigPhotoEvent(handle, null, 0));
                    return;
                }

                // Makes sure the target file exists before writeToFile fills it with the processed
                // bytes.
                FileUtils.createOrExistsFile(fullName);
                PhotographHomeUtils.writeToFile(processed, new File(fullName));
                listener.onImageRetrievedForLookBigPhoto(handle, fullName, 0, manager.getQuality());
            } catch (OutOfMemoryError e) {
                Log.e("SonyMTP", "lookBigPhotoMtp OOM, handle=" + handle, e);
                System.gc();
                EventBus.getDefault().post(new ReadBigPhotoEvent(handle, null, 0));
            } catch (Exception e) {
                Log.e("SonyMTP", "lookBigPhotoMtp 异常, handle=" + handle, e);
                EventBus.getDefault().post(new ReadBigPhotoEvent(handle, null, 0));
            }
        }
    }

    @Override
    public void onUsbDetached(CameraManager cameraManager) {
        // Sony no-op
    }

    @Override
    public void startNewPhotoPoll(MtpDevice mtpDevice, int storageId,
                                  Camera.CameraListener cameraListener,
                                  CameraManager cameraManager) {
        // Sony no-op
    }

    // Clears any cancel request left unconsumed, so it can't drop the next big-photo view.
    @Override
    public void stopNewPhotoPoll() {
        mCancelBigPhoto = false;
    }

    @Override
    public boolean allowNullBitmapInPhotoInfo() {
        // True because retrieveImageInfoMtp may pass a null thumbnail when both the camera
        // thumbnail and the EXIF fallback fail.
        return true;
    }

    @Override
    public void appendConnectionStateExtras(Map<String, Object> extras, CameraManager manager) {
        // Sony has no extra connection state
    }

    @Override
    public boolean usesMtpMode() {
        // True, matching the MTP path that onUsbConnected requests when auto upload is off.
        return true;
    }

    @Override
    public int getVendorId() {
        return 1356;
    }
}
