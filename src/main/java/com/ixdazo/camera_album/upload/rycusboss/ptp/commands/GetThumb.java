/*
 * Fetches the thumbnail of one object handle and decodes the image bytes of the data container
 * into a Bitmap.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;

import java.nio.ByteBuffer;

/**
 * GetThumb of one object, decoded into a bitmap (null when absent or undecodable).
 */
public class GetThumb extends Command {
    private final int objectHandle;
    private Bitmap bitmap;

    public GetThumb(PtpCamera camera, int objectHandle) {
        super(camera);
        this.objectHandle = objectHandle;
    }

    @Override
    public void encodeCommand(ByteBuffer outBuffer) {
        encodeCommand(outBuffer, PtpConstants.Operation.GetThumb, objectHandle);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int length) {
        // The image starts after the 12-byte header, so a 5012-byte container gives 5000 bytes to
        // decode. decodeByteArray returns null for bytes it cannot decode.
        bitmap = BitmapFactory.decodeByteArray(buffer.array(), 12, length - 12);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
