package com.ixdazo.camera_album.upload.rycusboss.ptp.commands;

import android.graphics.Bitmap;
import android.mtp.MtpConstants;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpAction;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.ObjectInfo;

/**
 * Composition of other commands: fetches object info, thumbnail and EXIF
 * orientation of a picture and hands the result to the camera.
 */
public class RetrievePictureAction implements PtpAction {
    private final PtpCamera camera;
    private final int objectHandle;
    private final int sampleSize;

    public RetrievePictureAction(PtpCamera camera, int objectHandle, int sampleSize) {
        this.camera = camera;
        this.objectHandle = objectHandle;
        this.sampleSize = sampleSize;
    }

    @Override
    public void exec(PtpCamera.PtpIO io) {
        // get the objectinfo as reference
        GetObjectInfoCommand cmdObjectInfo = new GetObjectInfoCommand(camera, objectHandle);
        // A non-OK response or null info means no callback at all, so the picture is never
        // reported.
        io.handleCommand(cmdObjectInfo);

        // 0x2001: response OK
        if (cmdObjectInfo.getResponseCode() == PtpConstants.Response.OK) {
            ObjectInfo objectInfo = cmdObjectInfo.getObjectInfo();
            if (objectInfo != null) {
                Bitmap thumbnail = null;

                // 0x3808 (JFIF) or 0x3801 (EXIF/JPEG) thumbnails
                if (objectInfo.thumbFormat == MtpConstants.FORMAT_JFIF
                        || objectInfo.thumbFormat == MtpConstants.FORMAT_EXIF_JPEG) {
                    // get the thumb, if it exist ..
                    GetThumb cmdThumb = new GetThumb(camera, objectHandle);
                    io.handleCommand(cmdThumb);

                    // A failed thumbnail request is not fatal; the picture is still reported, just
                    // with a null bitmap.
                    if (cmdThumb.getResponseCode() == PtpConstants.Response.OK) {
                        // we have a thumb available !
                        thumbnail = cmdThumb.getBitmap();
                    }
                }

                // get the object orientation from the EXIF data of the picture
                GetObjectExifCommand cmdOri = new GetObjectExifCommand(camera, objectHandle);
                io.handleCommand(cmdOri);

                // A failed EXIF read must not drop the picture, so orientation falls back to -1,
                // which marks it unknown.
                if (cmdOri.getResponseCode() != PtpConstants.Response.OK) {
                    cmdOri.objectOrientation = -1;
                }

                objectInfo.orientation = cmdOri.objectOrientation;

                // The bitmap is null unless the thumb format is JFIF or EXIF/JPEG and GetThumb
                // answered OK; the last argument is always null here.
                camera.onPictureReceived(objectHandle, objectInfo, thumbnail, null);
            }
        }
    }

    @Override
    public void reset() {
    }
}
