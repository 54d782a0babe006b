package com.ixdazo.camera_album.brand;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;

import com.ixdazo.camera_album.upload.been.UploadPhotoInfoBeen;
import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.rycusboss.ptp.Camera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.CameraBrand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpUsbConnection;

import java.util.Map;

/**
 * 品牌适配接口 —— 每个相机品牌实现此接口，处理该品牌的 PTP/MTP 连接、
 * 照片读取、轮询等差异化逻辑。
 * <p>
 * 通过 {@link BrandRegistry} 路由到正确的 handler。
 */
public interface BrandHandler {

    /** PTP 相机连接过程中需要回调的跨文件操作 */
    interface PtpCameraCallback {
        /**
         * Canon's handler builds its EosCamera inside onUsbConnected and hands it over through
         * this method.
         */
        void onPtpCameraCreated(PtpCamera ptpCamera);

        /** 需要切换到 MTP 模式时回调 */
        void onMtpModeRequired(UsbDevice device, UsbDeviceConnection usbConnection);
    }

    // ---- 标识 ----

    /** 品牌枚举标识 */
    CameraBrand getBrand();

    /** USB Vendor ID，用于 {@link BrandRegistry#getHandlerByVendorId(int)} 路由 */
    int getVendorId();

    /** 是否使用 MTP 模式 */
    boolean usesMtpMode();

    // ---- PTP 模式 ----

    /** 创建品牌专属的 PTP 相机实例 */
    PtpCamera createPtpCamera(PtpUsbConnection ptpUsbConnection, Camera.CameraListener cameraListener);

    /**
     * 处理 PTP USB 连接事件。
     *
     * @return 是否已处理该连接
     */
    boolean onUsbConnected(
            UsbDevice usbDevice,
            UsbDeviceConnection usbConnection,
            UsbEndpoint inEndpoint,
            UsbEndpoint outEndpoint,
            UsbEndpoint interruptEndpoint,
            Camera.CameraListener cameraListener,
            UsbInterface usbInterface,
            UsbManager usbManager,
            PtpCameraCallback ptpCallback
    );

    /** 构建品牌专属的 EventBus 广播参数 */
    void appendConnectionStateExtras(Map<String, Object> state, com.ixdazo.camera_album.upload.camera.CameraManager cameraManager);

    /** 是否允许 photoInfo.bitmap 为 null */
    boolean allowNullBitmapInPhotoInfo();

    // ---- MTP 模式 ----

    /**
     * MTP 设备打开后的初始化。
     *
     * @return true=已处理，false=使用默认逻辑
     */
    boolean onMtpDeviceOpened(MtpDevice mtpDevice, UsbDevice usbDevice);

    /**
     * MTP 首次读取完成后回调 —— 允许品牌在 mtpDevice 被清除前做最后处理。
     *
     * @return 后续使用的 MtpDevice，默认返回原设备
     */
    default MtpDevice onInitialReadComplete(MtpDevice mtpDevice) {
        // Returning the argument keeps the same device after the first read. Override this only to
        // hand back a different one.
        return mtpDevice;
    }

    /** MTP 模式下的 USB 断开处理 */
    void onUsbDetached(com.ixdazo.camera_album.upload.camera.CameraManager cameraManager);

    // ---- MTP 操作委托 ----

    /** 获取 MTP 存储信息 */
    void retrieveStorageMtp(MtpDevice mtpDevice, Camera.StorageInfoListener listener, com.ixdazo.camera_album.upload.camera.CameraManager cameraManager);

    /** 获取 MTP 图片句柄列表 */
    void retrieveImageHandlesMtp(MtpDevice mtpDevice, int storageId, int format, Camera.StorageInfoListener listener);

    /** 获取 MTP 图片信息 */
    void retrieveImageInfoMtp(MtpDevice mtpDevice, int handle, boolean isNewPhoto, Camera.RetrieveImageInfoListener listener, com.ixdazo.camera_album.upload.camera.CameraManager cameraManager);

    /** 获取 MTP 图片数据 */
    void retrieveImageMtp(MtpDevice mtpDevice, int handle, UploadPhotoInfoBeen photoInfo, Camera.RetrieveImageListener listener, com.ixdazo.camera_album.upload.camera.CameraManager cameraManager);

    /** 获取 MTP 大图（原始分辨率） */
    void lookBigPhotoMtp(MtpDevice mtpDevice, int handle, Camera.RetrieveImageListener listener, com.ixdazo.camera_album.upload.camera.CameraManager cameraManager);

    /** 取消大图下载 */
    default void cancelBigPhotoDownload() {
        // 默认不支持取消，子类按需覆盖
    }

    /** 启动新照片轮询 */
    void startNewPhotoPoll(MtpDevice mtpDevice, int storageId, Camera.CameraListener cameraListener, com.ixdazo.camera_album.upload.camera.CameraManager cameraManager);

    /** 停止新照片轮询 */
    void stopNewPhotoPoll();
}
