package com.ixdazo.camera_album.upload.rycusboss.ptp;

import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.SimpleCommand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.eos.CanonInitialScanAction;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.eos.EosEventCheckCommand;
import com.hjq.toast.ToastUtils;

/**
 * Canon EOS over PTP. After the session opens the camera is put into remote and event mode, so
 * that the event check (EOS GetEvent) reports new and changed objects; the photo list comes from a
 * scan of the storage's folder tree.
 */
public class EosCamera extends PtpCamera {
    private static final int EOS_SET_REMOTE_MODE = 0x9114;
    private static final int EOS_SET_EVENT_MODE = 0x9115;

    public EosCamera(PtpUsbConnection connection, Camera.CameraListener listener) {
        super(connection, listener, true);
    }

    @Override
    public void onSessionOpened() {
        queue.add(new SimpleCommand(this, EOS_SET_REMOTE_MODE, 1));
        queue.add(new SimpleCommand(this, EOS_SET_EVENT_MODE, 1));
        ToastUtils.show("佳能相机连接成功");
        CameraManager.getInstance().setCameraProductName("佳能");
        if (deviceInfo != null) {
            CameraManager.getInstance().setCameraModel(deviceInfo.model);
        }
        super.onSessionOpened();
    }

    @Override
    public void retrieveImageHandles(Camera.StorageInfoListener storageListener, int storageId, int objectFormat, int associationHandle) {
        queue.add(new CanonInitialScanAction(this, storageListener, storageId));
    }

    @Override
    protected void queueEventCheck() {
        queue.add(new EosEventCheckCommand(this));
    }

    public void onRatingChange(int handle) {
        listener.onRatingChange(handle);
    }

    /**
     * A new object on the card; the kind is its object format.
     */
    public void onEventDirItemCreated(int parent, int handle, short kind, String filename) {
        listener.onObjectAdded(handle, kind & 0xFFFF);
    }
}
