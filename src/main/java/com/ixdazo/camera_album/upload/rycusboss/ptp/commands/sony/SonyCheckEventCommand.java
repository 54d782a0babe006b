/*
 * Sends vendor operation 0x9209 and scans the returned data, rendered as a hex-dump string, to set
 * the two static flags that SonyEventAction reads right after this command. exec runs the command
 * and passes a DeviceBusy response to onDeviceBusy with false.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands.sony;

import com.ixdazo.camera_album.upload.rycusboss.ptp.PacketUtil;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;
import com.ixdazo.camera_album.upload.rycusboss.ptp.SonyCamera;

import java.nio.ByteBuffer;

public class SonyCheckEventCommand extends SonyCommand {

    public SonyCheckEventCommand(SonyCamera camera) {
        super(camera);
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int responseLen) {
        // 在十六进制转储中查找属性 0xD221（是否请求）和 0xD215（新照片标志）
        String str = PacketUtil.hexDumpDataOnlyToString(buffer.array(), 0, responseLen);


        if (str.split("21 d2 02 00 ").length > 1) {
            // The value read is the fourth space-separated byte after the marker. For example, "21
            // d2 02 00 aa bb cc 01" splits into aa, bb, cc, 01, so requestValue is 01 and
            // notRequest becomes false. A missing marker also sets notRequest to true.
            String requestValue = str.split("21 d2 02 00 ")[1].split(" ")[3];
            if (requestValue.equals("01")) {
                SonyEventAction.notRequest = false;
            } else {
                SonyEventAction.notRequest = true;
            }
        } else {
            SonyEventAction.notRequest = true;
        }
        String[] photoParts = str.split("15 d2 04 00 00 01 00 00 ");
        if (photoParts.length > 1) {
            String[] photoValues = photoParts[1].split(" ");
            // readPhoto is only ever set to true here. SonyEventAction clears it after a full
            // transfer succeeds.
            if (photoValues.length > 1 && photoValues[1].equals("80")) {
                SonyEventAction.readPhoto = true;
            }
        }
    }


    @Override
    public void encodeCommand(ByteBuffer outBuffer) {
        encodeCommand(outBuffer, 0x9209);
    }


    @Override
    public void exec(PtpCamera.PtpIO io) {
        io.handleCommand(this);

        if (responseCode == PtpConstants.Response.DeviceBusy) {
            camera.onDeviceBusy(this, false);
        }
    }

}
