/*
 * Issues a GetStorageIDs request through the SimpleCommand base and, if the camera answers
 * DeviceBusy, reports it through onDeviceBusy with a false flag. Any other response code is left
 * in responseCode for the caller to read.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands.panasonic;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PanasonicCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.SimpleCommand;

public class PanasonicEventCheckCommand extends SimpleCommand {

    public PanasonicEventCheckCommand(PanasonicCamera camera) {
        super(camera, PtpConstants.Operation.GetStorageIDs);
    }

    @Override
    public void exec(PtpCamera.PtpIO io) {
        io.handleCommand(this);

        if (responseCode == PtpConstants.Response.DeviceBusy) {
            camera.onDeviceBusy(this, false);
        }
    }
}
