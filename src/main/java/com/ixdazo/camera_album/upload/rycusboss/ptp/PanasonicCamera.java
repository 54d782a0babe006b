package com.ixdazo.camera_album.upload.rycusboss.ptp;

import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.panasonic.PanasonicEventCheckCommand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.panasonic.PanasonicOpenSessionAction;

/**
 * Panasonic over PTP: its own session opening, and a storage query as the idle check.
 */
public class PanasonicCamera extends PtpCamera {

    public PanasonicCamera(PtpUsbConnection connection, Camera.CameraListener listener) {
        super(connection, listener, true);
    }

    @Override
    protected void openSession() {
        queue.add(new PanasonicOpenSessionAction(this));
    }

    @Override
    protected void queueEventCheck() {
        queue.add(new PanasonicEventCheckCommand(this));
    }
}
