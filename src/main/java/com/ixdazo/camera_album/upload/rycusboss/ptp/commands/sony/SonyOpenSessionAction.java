/*
 * Runs the Sony connection sequence as one action: OpenSession, then four handshake operations in
 * a fixed order, each checked before the next is sent. Any failure reports onPtpError and stops
 * the sequence. Only full success opens the session on the camera and queues the event check.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands.sony;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpAction;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;
import com.ixdazo.camera_album.upload.rycusboss.ptp.SonyCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.OpenSessionCommand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.SimpleCommand;

/**
 * Opens the session, then the Sony PC-remote connection: SDIO connect phases 1 and 2, the extended
 * device info (protocol version 200), phase 3. Only then does the camera answer the event checks,
 * whose reading of the event endpoint starts here.
 */
public class SonyOpenSessionAction implements PtpAction {
    private static final int SDIO_CONNECT = 0x9201;
    private static final int SDIO_GET_EXT_DEVICE_INFO = 0x9202;
    /**
     * Sent as the single parameter of the extended device info request.
     */
    private static final int SDIO_PROTOCOL_VERSION = 200;

    private final SonyCamera camera;

    public SonyOpenSessionAction(SonyCamera camera) {
        this.camera = camera;
    }

    @Override
    public void exec(PtpCamera.PtpIO io) {
        OpenSessionCommand openSession = new OpenSessionCommand(camera);
        io.handleCommand(openSession);
        int code = openSession.getResponseCode();
        // SessionAlreadyOpen is accepted as well, so a session left open on the camera does not
        // stop the handshake.
        if (code != PtpConstants.Response.OK && code != PtpConstants.Response.SessionAlreadyOpen) {
            camera.onPtpError(String.format("Couldn't open session! Open session command failed with error code " +
                    "\"%s\"", PtpConstants.responseToString(code)));
            return;
        }
        // The first parameter of each connect is its phase: 1, 2, and then 3 after the extended
        // device info.
        SimpleCommand[] handshake = {
                new SimpleCommand(camera, SDIO_CONNECT, 1, 0, 0),
                new SimpleCommand(camera, SDIO_CONNECT, 2, 0, 0),
                new SimpleCommand(camera, SDIO_GET_EXT_DEVICE_INFO, SDIO_PROTOCOL_VERSION),
                new SimpleCommand(camera, SDIO_CONNECT, 3, 0, 0)
        };
        for (SimpleCommand command : handshake) {
            io.handleCommand(command);
            // A response code of 0, from a failed transfer, is also not OK; it prints as "0x0".
            if (command.getResponseCode() != PtpConstants.Response.OK) {
                camera.onPtpError("Sony PC remote connection failed: "
                        + PtpConstants.responseToString(command.getResponseCode()));
                return;
            }
        }
        camera.onSessionOpened();
        camera.queueSonyEventCheck();
    }

    @Override
    public void reset() {
    }
}
