package com.ixdazo.camera_album.upload.rycusboss.ptp.commands;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;
import com.ixdazo.camera_album.upload.utils.PhotographHomeUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads the head of a JPEG object with GetPartialObject, where its EXIF segment lies, and takes
 * the picture's rotation from it.
 */
public class GetObjectExifCommand extends Command {
    private static final int EXIF_HEAD_BYTES = 65536;

    private final int objectHandle;
    /**
     * Rotation in degrees (0, 90, 180 or 270).
     */
    public int objectOrientation;

    public GetObjectExifCommand(PtpCamera camera, int objectHandle) {
        super(camera);
        this.objectHandle = objectHandle;
    }

    @Override
    public void encodeCommand(ByteBuffer outBuffer) {
        encodeCommand(outBuffer, PtpConstants.Operation.GetPartialObject, objectHandle, 0, EXIF_HEAD_BYTES);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int length) {
        objectOrientation = PhotographHomeUtils.getJpegOrientationFromBytes(Arrays.copyOfRange(buffer.array(), 12, length));
    }
}
