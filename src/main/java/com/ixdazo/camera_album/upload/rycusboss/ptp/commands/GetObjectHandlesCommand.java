/*
 * Lists the object handles of one storage. encodeCommand sends the storage id, format filter and
 * association as three parameters, and decodeData stores the handle array the device returns. exec
 * runs the whole transaction before passing that array to the listener, if there is one.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands;

import com.ixdazo.camera_album.upload.rycusboss.ptp.Camera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PacketUtil;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;

import java.nio.ByteBuffer;

/**
 * GetObjectHandles of one storage, filtered by object format (0 for all) and by parent
 * association (0 for objects anywhere). With a listener, the handles go to it, empty when the
 * operation failed.
 */
public class GetObjectHandlesCommand extends Command {
    private final Camera.StorageInfoListener listener;
    private final int storageId;
    private final int objectFormat;
    private final int associationHandle;
    /**
     * Starts empty, so an operation that fails or returns no data still hands the listener an
     * empty array rather than null.
     */
    private int[] objectHandles = new int[0];

    public GetObjectHandlesCommand(PtpCamera camera, Camera.StorageInfoListener listener, int storageId,
                                   int objectFormat, int associationHandle) {
        super(camera);
        this.listener = listener;
        this.storageId = storageId;
        this.objectFormat = objectFormat;
        this.associationHandle = associationHandle;
    }

    @Override
    public void encodeCommand(ByteBuffer outBuffer) {
        encodeCommand(outBuffer, PtpConstants.Operation.GetObjectHandles, storageId, objectFormat, associationHandle);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int length) {
        // Reads the array from the position just after the 12-byte header.
        objectHandles = PacketUtil.readU32Array(buffer);
    }

    @Override
    public void exec(PtpCamera.PtpIO io) {
        io.handleCommand(this);
        if (listener != null) {
            listener.onImageHandlesRetrieved(objectHandles);
        }
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getObjectHandles() {
        return objectHandles;
    }
}
