/*
 * Requests GetObjectInfo for the handle given at construction and parses the reply into an
 * ObjectInfo, which getObjectInfo returns. The result stays null until a reply is decoded, and
 * reset clears it again. DeviceBusy is passed to onDeviceBusy with true.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands.sony;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.Command;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.ObjectInfo;

import java.nio.ByteBuffer;

public class SonyGetObjectInfoCommand extends Command {

    private final String TAG = "SonyGetObjectInfoCommand";
    private final int outObjectHandle;
    private ObjectInfo inObjectInfo;

    public SonyGetObjectInfoCommand(PtpCamera camera, int objectHandle) {
        super(camera);

        outObjectHandle = objectHandle;
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int length) {
        // The whole buffer and its length go to the ObjectInfo constructor, which does the field
        // parsing.
        inObjectInfo = new ObjectInfo(buffer, length);

    }

    @Override
    public void encodeCommand(ByteBuffer outBuffer) {
        encodeCommand(outBuffer, PtpConstants.Operation.GetObjectInfo, outObjectHandle);
    }

    @Override
    public void exec(PtpCamera.PtpIO io) {
        io.handleCommand(this);

        if (responseCode == PtpConstants.Response.DeviceBusy) {
            camera.onDeviceBusy(this, true);
        }
    }

    @Override
    public void reset() {
        super.reset();
        inObjectInfo = null;
    }

    public ObjectInfo getObjectInfo() {
        return inObjectInfo;
    }
}
