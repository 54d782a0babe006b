/*
 * Checks the PTP byte layouts on their own, without starting a camera session. It covers encoding
 * of a command container, decoding of DeviceInfo and ObjectInfo datasets built by
 * FakePtpConnection, and response code names. It also checks how a Sony event check sets the
 * static flags of SonyEventAction. Cameras are built over fresh fakes only because the commands
 * take one.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.GetObjectHandlesCommand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.sony.SonyCheckEventCommand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.sony.SonyEventAction;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.DeviceInfo;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.ObjectInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class PtpDataTest {

    /**
     * Every PTP field is little-endian.
     */
    private static ByteBuffer wrap(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void commandContainerHoldsLengthTypeCodeTransactionAndParameters() {
        ByteBuffer out = wrap(new byte[64]);
        new GetObjectHandlesCommand(new EosCamera(new FakePtpConnection(), null), null, 0x10001, 0x3801, -1)
                .encodeCommand(out);
        // A 12-byte header plus three 4-byte parameters.
        assertEquals(24, out.position());
        // The bytes are length 24, type 1, code 0x1007 low byte first and transaction 0, then
        // 0x00010001, 0x00003801, and -1 as four 0xFF bytes.
        byte[] expected = {24, 0, 0, 0, 1, 0, 0x07, 0x10, 0, 0, 0, 0,
                0x01, 0, 0x01, 0, 0x01, 0x38, 0, 0, -1, -1, -1, -1};
        assertArrayEquals(expected, java.util.Arrays.copyOf(out.array(), 24));
    }

    @Test
    public void datasetsReadUnsignedFieldsAndPtpStrings() {
        byte[] info = FakePtpConnection.deviceInfo("Sony PTP Extensions", new int[]{0x1001, 0x9209},
                new int[]{0xD221, 0x500D}, "Sony Corporation", "ILCE-7M4");
        DeviceInfo deviceInfo = new DeviceInfo(wrap(info), info.length);
        assertEquals("Sony PTP Extensions", deviceInfo.vendorExtensionDesc);
        assertArrayEquals(new int[]{0x1001, 0x9209}, deviceInfo.operationsSupported);
        assertArrayEquals(new int[]{0xD221, 0x500D}, deviceInfo.devicePropertiesSupported);
        assertEquals("ILCE-7M4", deviceInfo.model);
        // The trailing empty string that deviceInfo writes is a single zero byte, which is read
        // back as an empty string.
        assertEquals("", deviceInfo.serialNumber);

        byte[] object = FakePtpConnection.objectInfo(0x10001, 0xB982, 123456, 0x90000001, "A.ARW", "");
        ObjectInfo objectInfo = new ObjectInfo(wrap(object), object.length + 12);
        assertEquals(0xB982, objectInfo.objectFormat);
        // This value is fixed by FakePtpConnection.objectInfo, not taken from the arguments.
        assertEquals(0x3808, objectInfo.thumbFormat);
        assertEquals(123456, objectInfo.objectCompressedSize);
        assertEquals(0x90000001, objectInfo.parentObject);
        assertEquals("A.ARW", objectInfo.filename);
        assertEquals("", objectInfo.captureDate);
        assertEquals("PartialDeletion", PtpConstants.responseToString(0x2012));
        // Codes without a name come back as lowercase hex with a 0x prefix.
        assertEquals("0xa001", PtpConstants.responseToString(0xA001));
    }

    @Test
    public void sonyEventCheckFindsItsFlagsInTheHexDump() {
        // property 0xD221 (UINT8, current value 1) and 0xD215 (UINT16, current value 0x8001)
        byte[] payload = {0x02, 0, 0, 0, 0, 0, 0, 0,
                0x21, (byte) 0xD2, 0x02, 0, 0, 0, 0, 0x01, 0,
                0x15, (byte) 0xD2, 0x04, 0, 0, 0x01, 0, 0, 0x01, (byte) 0x80, 0};
        // Three bytes from offset 8, each written as two lowercase hex digits and a space, the
        // trailing space included.
        assertEquals("21 d2 02 ", PacketUtil.hexDumpDataOnlyToString(payload, 8, 3));
        // Type 2 marks a data container, the same type the fake uses for data replies.
        byte[] container = FakePtpConnection.container(2, 0x9209, 5, payload);
        try {
            new SonyCheckEventCommand(new SonyCamera(new FakePtpConnection(), null)).receivedData(wrap(container), container.length);
            assertFalse(SonyEventAction.notRequest);
            assertTrue(SonyEventAction.readPhoto);
        } finally {
            // The flags are static and shared across tests, so readPhoto is reset in finally even
            // when an assertion fails.
            SonyEventAction.readPhoto = false;
        }
    }
}
