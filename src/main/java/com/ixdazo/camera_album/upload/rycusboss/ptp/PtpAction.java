package com.ixdazo.camera_album.upload.rycusboss.ptp;

/**
 * One unit of work for a {@link PtpCamera}'s queue: a single command or a sequence of them, run on
 * the camera's worker thread.
 */
public interface PtpAction {
    void exec(PtpCamera.PtpIO io);

    /**
     * Clears what a run left behind, so that the action can be queued again.
     */
    void reset();
}
