/*
 * Handles cameras whose USB vendor ID matches 0x04A9 on a PTP-only path. On connection it wraps
 * the endpoints in a PtpUsbConnection, builds an EosCamera, and hands it to the caller's callback.
 * Before that it posts a SonyAutoEvent and marks the CameraManager singleton's brand as EOS. Every
 * MTP hook does nothing or returns false, because usesMtpMode reports false. Connection-state
 * extras carry the product name, the model and isPtp set to true.
 */
package com.ixdazo.camera_album.brand.canon;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;

import com.ixdazo.camera_album.brand.BrandHandler;
import com.ixdazo.camera_album.upload.been.UploadPhotoInfoBeen;
import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.event.SonyAutoEvent;
import com.ixdazo.camera_album.upload.rycusboss.ptp.Camera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.CameraBrand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.EosCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpUsbConnection;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Canon EOS 品牌处理器 —— EOS 相关逻辑集中在此。
 * <p>
 * 品牌差异化点：
 * - PTP 原生模式（非 MTP），相机直接作为 PTP 设备连接
 * - 使用 EosCamera 执行 PTP 操作
 * - 照片列表/图片读取全部走 PTP 协议，不走 MTP
 */
public class CanonBrandHandler implements BrandHandler {

    /**
     * BrandRegistry stores this handler under EOS. Registering another handler for EOS replaces
     * this one.
     */
    @Override
    public CameraBrand getBrand() {
        return CameraBrand.EOS;
    }

    @Override
    public int getVendorId() {
        // getHandlerByVendorId compares this value with a device's vendor ID. The first handler in
        // registration order with a matching ID wins.
        return 0x04A9;
    }

    @Override
    public boolean usesMtpMode() {
        // false sends callers down the PTP path instead of the MTP hooks below.
        return false;
    }

    @Override
    public boolean allowNullBitmapInPhotoInfo() {
        // Photo info handled for this brand must carry a bitmap.
        return false;
    }

    // ---- PTP 模式 ----

    @Override
    public PtpCamera createPtpCamera(PtpUsbConnection ptpUsbConnection, Camera.CameraListener cameraListener) {
        // Unlike onUsbConnected, this posts no event and sets no brand.
        return new EosCamera(ptpUsbConnection, cameraListener);
    }

    @Override
    public boolean onUsbConnected(
            UsbDevice usbDevice,
            UsbDeviceConnection usbConnection,
            UsbEndpoint inEndpoint,
            UsbEndpoint outEndpoint,
            UsbEndpoint interruptEndpoint,
            Camera.CameraListener cameraListener,
            UsbInterface usbInterface,
            UsbManager usbManager,
            PtpCameraCallback ptpCallback
    ) {
        // A null connection is reported as not handled, and nothing is posted or set.
        if (usbConnection == null) return false;
        // The event goes out before the brand is set and the camera is built, so subscribers
        // receive it before onPtpCameraCreated runs.
        EventBus.getDefault().post(new SonyAutoEvent(false,0));
        CameraManager.getInstance().setCameraBrand(CameraBrand.EOS);
        // Only the in and out endpoints and the device IDs are used. interruptEndpoint,
        // usbInterface and usbManager go unused here.
        ptpCallback.onPtpCameraCreated(new EosCamera(
                new PtpUsbConnection(usbConnection, inEndpoint, outEndpoint, usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice),
                cameraListener
        ));
        return true;
    }

    // ---- MTP 模式（Canon 不支持） ----

    @Override
    public boolean onMtpDeviceOpened(MtpDevice mtpDevice, UsbDevice usbDevice) {
        // false tells the caller to use its default MTP logic.
        return false;
    }

    @Override
    public void onUsbDetached(CameraManager cameraManager) {
        // Canon PTP 无特殊断开处理
    }

    @Override
    public void retrieveStorageMtp(MtpDevice mtpDevice, Camera.StorageInfoListener listener, CameraManager cameraManager) {
        // Canon 不走 MTP，空实现
    }

    @Override
    public void retrieveImageHandlesMtp(MtpDevice mtpDevice, int storageId, int format, Camera.StorageInfoListener listener) {}

    @Override
    public void retrieveImageInfoMtp(MtpDevice mtpDevice, int handle, boolean isNewPhoto, Camera.RetrieveImageInfoListener listener, CameraManager cameraManager) {}

    @Override
    public void retrieveImageMtp(MtpDevice mtpDevice, int handle, UploadPhotoInfoBeen photoInfo, Camera.RetrieveImageListener listener, CameraManager cameraManager) {}

    @Override
    public void lookBigPhotoMtp(MtpDevice mtpDevice, int handle, Camera.RetrieveImageListener listener, CameraManager cameraManager) {}

    /**
     * No polling is ever started, so stopNewPhotoPoll has nothing to stop.
     */
    @Override
    public void startNewPhotoPoll(MtpDevice mtpDevice, int storageId, Camera.CameraListener cameraListener, CameraManager cameraManager) {}

    @Override
    public void stopNewPhotoPoll() {}

    @Override
    public void appendConnectionStateExtras(Map<String, Object> state, CameraManager cameraManager) {
        // The values come straight from the shared CameraManager at the time the broadcast state
        // is built.
        state.put("cameraProductName", cameraManager.getCameraProductName());
        state.put("cameraModel", cameraManager.getCameraModel());
        state.put("isPtp", true);
    }
}
