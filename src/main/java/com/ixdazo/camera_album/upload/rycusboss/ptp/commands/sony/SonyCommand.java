/*
 * Base of the Sony vendor operations; its constructor accepts only a SonyCamera, which it passes
 * on to Command.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands.sony;

import com.ixdazo.camera_album.upload.rycusboss.ptp.SonyCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.Command;

/**
 * A Sony vendor operation.
 */
public abstract class SonyCommand extends Command {

    public SonyCommand(SonyCamera camera) {
        super(camera);
    }
}
