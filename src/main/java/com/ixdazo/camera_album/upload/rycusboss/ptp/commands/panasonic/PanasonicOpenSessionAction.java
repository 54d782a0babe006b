/*
 * Opens a PTP session for a PanasonicCamera by running an OpenSessionCommand synchronously through
 * the given I/O. Both OK and SessionAlreadyOpen count as success: each shows a toast, records the
 * product name in CameraManager and calls onSessionOpened. Any other response is reported through
 * onPtpError, using the readable name of the response code.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands.panasonic;

import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PanasonicCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpAction;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.OpenSessionCommand;
import com.hjq.toast.ToastUtils;

public class PanasonicOpenSessionAction implements PtpAction {
    private final PanasonicCamera camera;

    public PanasonicOpenSessionAction(PanasonicCamera camera) {
        this.camera = camera;
    }

    @Override
    public void exec(PtpCamera.PtpIO io) {
        OpenSessionCommand cmd = new OpenSessionCommand(camera);
        io.handleCommand(cmd);

        if (cmd.getResponseCode() == PtpConstants.Response.OK) {
            ToastUtils.show("松下相机连接成功");
            CameraManager.getInstance().setCameraProductName("松下");
            camera.onSessionOpened();
        } else if (cmd.getResponseCode() == PtpConstants.Response.SessionAlreadyOpen) {
            ToastUtils.show("松下相机连接成功");
            CameraManager.getInstance().setCameraProductName("松下");
            camera.onSessionOpened();

        } else {
            camera.onPtpError(String.format("Couldn't open session! Open session command failed with error code " +
                    "\"%s\"", PtpConstants.responseToString(cmd.getResponseCode())));
        }
    }

    /**
     * There is nothing to clear, because exec creates a new command on every call.
     */
    @Override
    public void reset() {
    }
}
