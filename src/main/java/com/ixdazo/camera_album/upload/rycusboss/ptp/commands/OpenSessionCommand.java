package com.ixdazo.camera_album.upload.rycusboss.ptp.commands;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;

import java.nio.ByteBuffer;

/**
 * OpenSession with session id 1. It goes out with transaction id 0, and the session's operations
 * are numbered from 1 after it.
 */
public class OpenSessionCommand extends Command {
    private static final int SESSION_ID = 1;

    public OpenSessionCommand(PtpCamera camera) {
        super(camera);
    }

    @Override
    public void encodeCommand(ByteBuffer outBuffer) {
        encodeCommand(outBuffer, PtpConstants.Operation.OpenSession, SESSION_ID);
    }
}
