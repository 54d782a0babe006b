/*
 * Drives a Sony camera over a PTP USB connection on top of PtpCamera. openSession queues a
 * SonyOpenSessionAction. Once the session is open, the class announces the connection through a
 * toast, CameraManager and EventBus, then queues property-description requests. Event polling runs
 * on its own thread, started by queueSonyEventCheck, and reads bulk packets while the volatile
 * startEvent flag holds. queueEventCheck queues a SonyEventAction only after that loop has bumped
 * SonyEventAction.count past 2. onSessionClosed clears the flag and resets SonyEventAction's
 * static fields.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp;

import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.event.CameraStateEvent;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.GetDevicePropDescCommand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.sony.SonyEventAction;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.sony.SonyOpenSessionAction;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.DevicePropDesc;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.LiveViewData;
import com.ixdazo.camera_album.upload.state.CameraState;
import com.hjq.toast.ToastUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class SonyCamera extends PtpCamera {
    /**
     * 记录是否监听事件
     */
    private volatile boolean startEvent = true;

    /**
     * Replaced as a whole by onOperationCodesReceived; hasSupportForOperation reads it directly.
     */
    private Set<Integer> supportedOperations;

    /**
     * Kept here so the polling thread can call bulkSonyTransferIn and the packet-size getters on
     * the connection.
     */
    private PtpUsbConnection ptpUsbConnection;

    public SonyCamera(PtpUsbConnection connection, Camera.CameraListener callback) {
        super(connection, callback, false);
        this.ptpUsbConnection = connection;
    }

    @Override
    public boolean hasSupportForOperation(int opCode) {
        return supportedOperations.contains(opCode);
    }


    @Override
    protected boolean isBulbCurrentShutterSpeed() {
        return false;
    }

    /**
     * 监听到拍摄新的照片
     */
    public void onEventObjectAdded(int objectHandle) {

    }

    @Override
    public void onPropertyDescChanged(int propertyCode, DevicePropDesc newDesc) {
        super.onPropertyDescChanged(propertyCode, newDesc);
    }

    @Override
    public void onDeviceBusy(PtpAction action, boolean requeue) {
        super.onDeviceBusy(action, requeue);
    }

    @Override
    public void onPropertyChanged(int propertyCode, int byteWidth, int index) {
        super.onPropertyChanged(propertyCode, byteWidth, index);
    }

    @Override
    public void onSessionClosed() {
        super.onSessionClosed();
        // 关闭监听
        startEvent = false;
        // These fields are static and shared by every instance, so they are reset here so that the
        // next session starts from a clean state.
        SonyEventAction.readPhoto = false;
        SonyEventAction.notRequest = false;
        SonyEventAction.count = 0;
    }

    @Override
    public void onSessionOpened() {
        super.onSessionOpened();
        ToastUtils.show("索尼相机即拍即传开启成功");
        CameraManager.getInstance().setCameraProductName("索尼");
        EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_CONNECT_SUCCESS_SONY));
        // Merges device-reported codes with vendorPropCodes; the HashSet drops duplicates, and
        // because vendorPropCodes is empty, only device codes contribute.
        Set<Integer> propertyCodes = new HashSet<>();
        // 保留，万一索尼相机能获取这个属性描述，此时就能取到绑定属性支持
        if (this.deviceInfo != null && this.deviceInfo.devicePropertiesSupported != null) {
            for (int i = 0; i < this.deviceInfo.devicePropertiesSupported.length; i++) {
                propertyCodes.add(this.deviceInfo.devicePropertiesSupported[i]);
            }
        }
        for (int i = 0; i < this.vendorPropCodes.length; i++) {
            propertyCodes.add(this.vendorPropCodes[i]);
        }
        onPropertyCodesReceived(propertyCodes);
    }

    private void onPropertyCodesReceived(Set<Integer> values) {
        // When 20493 is listed, its description request is queued ahead of all the others.
        boolean askShutterSpeed = values.contains(20493);
        if (askShutterSpeed) {
            queue.add(new GetDevicePropDescCommand(this, 20493));
        }

        // Mappings must be registered before the loop below, because that loop only requests codes
        // that are already mapped or internal.
        addPropertyMapping(2, 20487);
        addPropertyMapping(3, 20495);
        addPropertyMapping(4, 20485);
        addPropertyMapping(5, 20494);
        addPropertyMapping(6, 20481);
        addPropertyMapping(9, 20490);
        addPropertyMapping(11, 20491);
        addPropertyMapping(12, 20508);
        addPropertyMapping(16, 20496);

        for (Integer value : values) {
            // For example, 20487 was just mapped to 2, so if the camera lists it, a
            // GetDevicePropDescCommand is queued; a code that is neither mapped nor internal is
            // skipped.
            boolean isHandledProperty = ptpToVirtualProperty.containsKey(value) || ptpInternalProperties.contains(value);
            if (isHandledProperty) {
                queue.add(new GetDevicePropDescCommand(this, value));
            }
        }

    }

    @Override
    public boolean isSettingPropertyPossible(int propertyCode) {
        return false;
    }

    @Override
    public void setLiveViewAfArea(float xPercent, float yPercent) {

    }

    @Override
    public List<FocusPoint> getFocusPoints() {
        return null;
    }

    @Override
    public void focus() {
    }

    @Override
    public void driveLens(int currentFocusPosition, int focusPosition) {

    }

    @Override
    public void setLiveView(boolean liveViewEnabled) {

    }

    /**
     * 获取取景框实时信息
     */
    @Override
    public void getLiveViewPicture(LiveViewData liveViewData) {

    }

    @Override
    public Integer getVendorId() {
        // Returns a fixed USB vendor id.
        return 1356;
    }

    @Override
    protected void openSession() {
        queue.add(new SonyOpenSessionAction(this));
    }

    @Override
    protected void queueEventCheck() {
        // Polling must have run at least three passes since the last reset. After
        // queueSonyEventCheck sets count to 0, the third pass makes it 3, and only then is an
        // action queued.
        if (SonyEventAction.count > 2) {
            queue.add(new SonyEventAction(this));
        }
    }

    @Override
    public void queueSonyEventCheck() {
        startEvent = true;
        SonyEventAction.count = 0;
        new Thread(){
            @Override
            public void run() {
                while (startEvent) {
                    // A fresh buffer is built on each pass. It is sized to the larger of the in
                    // and out packet sizes, but the read is capped at the in size, with 500 as the
                    // timeout.
                    int maxPacketSize = ptpUsbConnection.getMaxPacketInSize();

                    final ByteBuffer data = ByteBuffer.allocate(Math.max(ptpUsbConnection.getMaxPacketInSize(), ptpUsbConnection.getMaxPacketOutSize()));
                    // PTP data is little-endian.
                    data.order(ByteOrder.LITTLE_ENDIAN);
                    data.position(0);

                    int length = ptpUsbConnection.bulkSonyTransferIn(data.array(), maxPacketSize, 500);
                    if (length > 0) {
                        // Logs the packet and reads its first two bytes as hex text joined without
                        // a space.
                        PacketUtil.logHexdump("SonyInfo", data.array(), 16);
                        final String code = PacketUtil.hexDumpDataOnlyToString(data.array(), 0, 2);
                        final String sonyEventCode = code.split(" ")[0] + code.split(" ")[1];
                    }
                    // Incremented on every pass, including empty or timed-out reads, so count
                    // tracks attempts rather than events.
                    SonyEventAction.count++;
                }
            }
        }.start();
    }

    @Override
    protected void onOperationCodesReceived(Set<Integer> values) {
        this.supportedOperations = values;
    }

    private final int[] vendorPropCodes = new int[0];

}
