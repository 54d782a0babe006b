/*
 * Polls the camera for pending events: exec sends the command and tells the camera when the device
 * reports busy, while decodeData walks the returned records, each an 8-byte size-and-type header
 * plus payload, and forwards rating changes and new directory items to camera callbacks.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands.eos;

import com.ixdazo.camera_album.upload.rycusboss.ptp.EosCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;

import java.nio.ByteBuffer;

public class EosEventCheckCommand extends EosCommand {

    public EosEventCheckCommand(EosCamera camera) {
        super(camera);
    }

    @Override
    public void exec(PtpCamera.PtpIO io) {
        io.handleCommand(this);
        // 0x2019: device busy
        if (responseCode == PtpConstants.Response.DeviceBusy) {
            camera.onDeviceBusy(this, false);
        }
    }

    @Override
    public void encodeCommand(ByteBuffer out) {
        // 0x9116: EOS event check
        encodeCommand(out, 37142);
    }

    @Override
    protected void decodeData(ByteBuffer in, int end) {
        // Bounding by both the data end and the buffer limit keeps every record read inside real
        // data.
        int limit = Math.min(end, in.limit());
        while (limit - in.position() >= 8) {
            int start = in.position();
            int size = in.getInt();
            int type = in.getInt();
            // A size below the header or past the remaining bytes stops parsing; at start 100 with
            // limit 120, size 24 breaks.
            if (size < 8 || size > limit - start) {
                break;
            }
            switch (type) {
                case 49544:
                    // The rating needs a 4-byte payload; shorter records are skipped whole.
                    if (size < 12) {
                        skip(in, size - 8);
                        break;
                    }
                    camera.onRatingChange(in.getInt());
                    skip(in, size - 12);
                    break;
                case 49537:
                case 49575:
                    // 18 bytes covers the header, two ints and a short.
                    if (size < 18) {
                        skip(in, size - 8);
                        break;
                    }
                    int parent = in.getInt();
                    int handle = in.getInt();
                    short kind = in.getShort();
                    skip(in, size - 18);
                    // filename is not resolved from the handle
                    camera.onEventDirItemCreated(parent, handle, kind, "TODO");
                    break;
                default:
                    skip(in, size - 8);
                    break;
            }
        }
    }

    /**
     * Zero or negative amounts move nothing.
     */
    private void skip(ByteBuffer in, int amount) {
        for (int i = 0; i < amount; i++) {
            in.get();
        }
    }
}
