/*
 * Requests the description of one device property, sending the property code as the command's only
 * parameter. The dataset in the data container is parsed into a DevicePropDesc and handed to the
 * camera under that code.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.DevicePropDesc;

import java.nio.ByteBuffer;

/**
 * GetDevicePropDesc of one property; the description goes to the camera.
 */
public class GetDevicePropDescCommand extends Command {
    private final int property;

    public GetDevicePropDescCommand(PtpCamera camera, int property) {
        super(camera);
        this.property = property;
    }

    @Override
    public void encodeCommand(ByteBuffer outBuffer) {
        encodeCommand(outBuffer, PtpConstants.Operation.GetDevicePropDesc, property);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int length) {
        // Runs only when the device sent data, so a failed request leaves the camera's description
        // unchanged.
        camera.onPropertyDescChanged(property, new DevicePropDesc(buffer, length));
    }
}
