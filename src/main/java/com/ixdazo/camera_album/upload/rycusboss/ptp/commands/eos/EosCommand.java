package com.ixdazo.camera_album.upload.rycusboss.ptp.commands.eos;

import com.ixdazo.camera_album.upload.rycusboss.ptp.EosCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.Command;

/**
 * A Canon EOS vendor operation; its camera is the EosCamera, for the EOS callbacks.
 */
public abstract class EosCommand extends Command {
    protected final EosCamera camera;

    public EosCommand(EosCamera camera) {
        super(camera);
        this.camera = camera;
    }
}
