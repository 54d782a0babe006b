package com.ixdazo.camera_album.upload.rycusboss.ptp.commands;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;

import java.nio.ByteBuffer;

/**
 * An operation given by its code and parameters alone; any data the device answers with is
 * dropped.
 */
public class SimpleCommand extends Command {
    private final int operation;
    private final int[] params;

    public SimpleCommand(PtpCamera camera, int operation, int... params) {
        super(camera);
        this.operation = operation;
        this.params = params;
    }

    @Override
    public void encodeCommand(ByteBuffer outBuffer) {
        encodeCommand(outBuffer, operation, params);
    }
}
