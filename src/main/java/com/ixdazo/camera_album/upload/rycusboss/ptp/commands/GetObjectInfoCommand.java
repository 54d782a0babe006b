/*
 * Fetches the ObjectInfo dataset of one object handle, which is sent as the command's only
 * parameter, and parses it from the data container.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.ObjectInfo;

import java.nio.ByteBuffer;

/**
 * GetObjectInfo of one object; getObjectInfo stays null unless the device sent the dataset.
 */
public class GetObjectInfoCommand extends Command {
    private final int objectHandle;
    private ObjectInfo objectInfo;

    public GetObjectInfoCommand(PtpCamera camera, int objectHandle) {
        super(camera);
        this.objectHandle = objectHandle;
    }

    @Override
    public void encodeCommand(ByteBuffer outBuffer) {
        encodeCommand(outBuffer, PtpConstants.Operation.GetObjectInfo, objectHandle);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int length) {
        // Parsing starts just after the 12-byte header, and length is the whole container's size.
        objectInfo = new ObjectInfo(buffer, length);
    }

    /**
     * Null when no data arrived, for example after an error response.
     */
    public ObjectInfo getObjectInfo() {
        return objectInfo;
    }
}
