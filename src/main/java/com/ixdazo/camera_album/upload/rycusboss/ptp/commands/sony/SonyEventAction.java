/*
 * Drives one event-poll cycle. SonyCheckEventCommand first sets the static notRequest and
 * readPhoto flags; exec then stops, fetches the newest photo at handle -16383, or reads only the
 * object at handle -16382. A photo fetch first tries GetPartialObject to get a quick
 * embedded-thumbnail preview and caches in a static whether that worked. It then runs the full
 * GetObject and passes along whether a preview was already sent. The flags and the support cache
 * are static, so every instance shares them and they persist across polls.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands.sony;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpAction;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;
import com.ixdazo.camera_album.upload.rycusboss.ptp.SonyCamera;
import com.ixdazo.camera_album.utils.log.XLog;

public class SonyEventAction implements PtpAction {

    /**
     * Written by SonyCheckEventCommand.decodeData on every poll; when true, exec returns right
     * after the check.
     */
    public static boolean notRequest;
    public static boolean readPhoto = false;

    final SonyCamera camera;

    public static volatile int count = 0;

    /**
     * Whether the camera supports GetPartialObject.
     * Null until the first attempt, so the partial mode is tried at least once.
     */
    private static Boolean partialObjectSupported = null;

    public SonyEventAction(SonyCamera camera) {
        this.camera = camera;
    }

    @Override
    public void exec(PtpCamera.PtpIO io) {
        SonyCheckEventCommand checkEventCommand = new SonyCheckEventCommand(camera);
        io.handleCommand(checkEventCommand);

        if (checkEventCommand.getResponseCode() == PtpConstants.Response.OK) {
            if (notRequest) {
                return;
            }

            if (readPhoto) {

                //最新照片
                SonyGetObjectInfoCommand getObjectInfoCommand = new SonyGetObjectInfoCommand(camera, -16383);
                io.handleCommand(getObjectInfoCommand);

                if (getObjectInfoCommand.getResponseCode() == PtpConstants.Response.OK) {

                    long startTime = System.currentTimeMillis();
                    boolean previewSent = false;

                    // The partial fetch is tried while support is unknown (null) or true. After
                    // one non-OK reply or exception the static stays false, and later photos go
                    // straight to GetObject.
                    if (!Boolean.FALSE.equals(partialObjectSupported)) {

                        try {
                            SonyGetPartialObjectCommand partialObjectCommand = new SonyGetPartialObjectCommand(
                                    camera,
                                    -16383,
                                    getObjectInfoCommand.getObjectInfo().filename
                            );
                            io.handleCommand(partialObjectCommand);

                            if (partialObjectCommand.getResponseCode() == PtpConstants.Response.OK) {
                                partialObjectSupported = true;
                                // A preview counts as sent only when the partial command saved a
                                // thumbnail file. An OK reply with no thumbnail still leaves
                                // previewSent false, so GetObject makes its own preview.
                                previewSent = (partialObjectCommand.getThumbnailPath() != null);
                            } else {
                                partialObjectSupported = false;
                            }

                        } catch (Exception e) {
                            partialObjectSupported = false;
                        }
                    }

                    long phase1Time = System.currentTimeMillis() - startTime;
                    XLog.d("⏱ GetPartialObject: " + phase1Time + "ms, previewSent=" + previewSent + ", file=" + getObjectInfoCommand.getObjectInfo().filename);

                    long phase2Start = System.currentTimeMillis();
                    SonyGetObjectCommand getObjectCommand = new SonyGetObjectCommand(
                            camera,
                            -16383,
                            getObjectInfoCommand.getObjectInfo()
                    );
                    // Passing previewSent keeps GetObject from posting a second preview for the
                    // same photo.
                    getObjectCommand.setPreviewAlreadySent(previewSent);
                    io.handleCommand(getObjectCommand);

                    long phase2End = System.currentTimeMillis();
                    long phase2Time = phase2End - phase2Start;
                    XLog.d("⏱ GetObject 完整传输: " + phase2Time + "ms, 总管线: " + (phase2End - startTime) + "ms");

                    if (getObjectCommand.getResponseCode() == PtpConstants.Response.OK) {

                        // readPhoto is cleared only after the full transfer answers OK. After a
                        // failed transfer it stays true, and the next poll that reaches this
                        // branch fetches the photo again.
                        readPhoto = false;

                        // After the photo, the -16382 object is also fetched. Its GetObject is
                        // given null info, and SonyGetObjectCommand.decodeData returns early for
                        // any handle other than -16383, so its payload is not saved.
                        SonyGetObjectInfoCommand getObjectInfoCommand2 = new SonyGetObjectInfoCommand(camera, -16382);
                        io.handleCommand(getObjectInfoCommand2);
                        if (getObjectInfoCommand2.getResponseCode() == PtpConstants.Response.OK) {
                            SonyGetObjectCommand getObjectCommand2 = new SonyGetObjectCommand(camera, -16382, null);
                            io.handleCommand(getObjectCommand2);
                            getObjectCommand2.getResponseCode();
                        }
                    }
                }
            } else {
                // When a request is pending but readPhoto is false, only the -16382 object is
                // read, and its payload is dropped in the same way.
                SonyGetObjectInfoCommand getObjectInfoCommand = new SonyGetObjectInfoCommand(camera, -16382);
                io.handleCommand(getObjectInfoCommand);
                if (getObjectInfoCommand.getResponseCode() == PtpConstants.Response.OK) {
                    SonyGetObjectCommand getObjectCommand = new SonyGetObjectCommand(camera, -16382, null);
                    io.handleCommand(getObjectCommand);
                    getObjectCommand.getResponseCode();
                }
            }
        }
    }

    @Override
    public void reset() {
    }
}
