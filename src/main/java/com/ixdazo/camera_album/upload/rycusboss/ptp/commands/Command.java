package com.ixdazo.camera_album.upload.rycusboss.ptp.commands;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpAction;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;

import java.nio.ByteBuffer;

/**
 * One PTP operation (ISO 15740): the command container it sends, the data container the device may
 * answer with, and the response container that ends it. Containers are little-endian: length (4
 * bytes), type (2), code (2), transaction id (4), then parameters or data.
 */
public abstract class Command implements PtpAction {
    protected final PtpCamera camera;
    protected int responseCode;

    public Command(PtpCamera camera) {
        this.camera = camera;
    }

    /**
     * Writes this operation's command container at the buffer's position.
     */
    public abstract void encodeCommand(ByteBuffer outBuffer);

    /**
     * Receives the data phase: the whole data container from byte 0 of the buffer's array,
     * positioned after the 12-byte header; length is the container's length, header included.
     * Without an override the data is dropped.
     */
    protected void decodeData(ByteBuffer buffer, int length) {
    }

    @Override
    public void exec(PtpCamera.PtpIO io) {
        io.handleCommand(this);
    }

    @Override
    public void reset() {
        responseCode = 0;
    }

    /**
     * The response code, or 0 while none has arrived (also after a failed transfer).
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Writes a command container: its length (12 bytes and 4 per parameter), type Command, the
     * operation code, the transaction id the camera gives this operation, then the parameters.
     */
    protected void encodeCommand(ByteBuffer b, int code, int... params) {
        b.putInt(12 + 4 * params.length);
        b.putShort((short) PtpConstants.Type.Command);
        b.putShort((short) code);
        b.putInt(camera.currentTransactionId());
        for (int param : params) {
            b.putInt(param);
        }
    }

    /**
     * Hands a received data container to {@link #decodeData}.
     */
    public void receivedData(ByteBuffer container, int length) {
        container.position(12);
        decodeData(container, length);
    }

    /**
     * Takes the response code from a received response container.
     */
    public void receivedResponse(ByteBuffer container) {
        responseCode = container.getShort(6) & 0xFFFF;
    }
}
