/*
 * Runs EosCamera and SonyCamera against a FakePtpConnection and reads their callbacks, in order,
 * from a RecordingListener. setUp initialises the CameraManager singleton, which the tests read
 * for the camera model and the photo directory. It also scripts the device-info reply that start
 * reads first. The tests cover transaction numbering through a session, and decoding of object
 * info and of an object that spans several reads. They also check that a failed session or a lost
 * device ends with one error and a closed connection.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class PtpCameraTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own fake device and
     * listener.
     */
    private final FakePtpConnection device = new FakePtpConnection();
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        CameraManager.getInstance().init(RuntimeEnvironment.getApplication());
        // This is the reply to operation 0x1001, the first one sent (see sent.get(0)); its model
        // string is what getCameraModel returns after start.
        device.data.put(0x1001, FakePtpConnection.deviceInfo("", new int[]{0x1001, 0x9116},
                new int[0], "Canon Inc.", "Canon EOS R6"));
    }

    @Test
    public void sessionNumbersItsTransactionsAndClosesOnShutdown() throws Exception {
        EosCamera camera = new EosCamera(device, listener);
        camera.start();
        assertEquals("started", listener.next());
        assertEquals("Canon EOS R6", CameraManager.getInstance().getCameraModel());
        // the remote and event modes are queued behind the session's start
        for (long end = System.currentTimeMillis() + 5000; device.sent.size() < 4 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }

        camera.shutdown();
        assertEquals("stopped", listener.next());
        assertTrue(device.closed);
        // GetDeviceInfo outside the session and OpenSession both carry 0; the session counts from 1.
        assertArrayEquals(new int[]{0x1001, 0}, device.sent.get(0));
        assertArrayEquals(new int[]{0x1002, 0, 1}, device.sent.get(1));
        // Each record is {code, transaction id, parameters}; both mode operations carry parameter
        // 1.
        assertArrayEquals(new int[]{0x9114, 1, 1}, device.sent.get(2));
        assertArrayEquals(new int[]{0x9115, 2, 1}, device.sent.get(3));
        int[] last = device.sent.get(device.sent.size() - 1);
        assertEquals(0x1003, last[0]);
        // Records from index 2 on carry ids 1, 2 and so on, so record k has id k - 1 and the last
        // one has size - 2: with six records, the final 0x1003 is numbered 4, which shows no id
        // was skipped.
        assertEquals(device.sent.size() - 2, last[1]);
    }

    @Test
    public void pictureInfoAndBigPhotoDecodeTheirDataContainers() throws Exception {
        byte[] jpeg = new byte[40000];
        // A fixed seed keeps the payload the same on every run.
        new Random(7).nextBytes(jpeg);
        // This reply is given for any handle; the compact date comes back reformatted in the info
        // event.
        device.data.put(0x1008, FakePtpConnection.objectInfo(0x10001, 0x3801, jpeg.length, 0,
                "DCIM/IMG_0001.JPG", "20240102T030405"));
        device.data.put(0x1009, jpeg);
        EosCamera camera = new EosCamera(device, listener);
        camera.start();
        assertEquals("started", listener.next());

        camera.retrieveImageInfo(listener, 42, true);
        // The date goes from 20240102T030405 to 2024-01-02 03:04:05, and RecordingListener prints
        // the storage id in hex.
        assertEquals("info 42 2024-01-02 03:04:05 DCIM/IMG_0001.JPG 10001 true", listener.next());
        // a JFIF thumb format asks for the thumb, then the head of the file for its EXIF
        assertTrue(device.sent.stream().anyMatch(s -> s[0] == 0x100A && s[2] == 42));
        // The parameters here are handle 42, offset 0 and at most 65536 bytes.
        assertTrue(device.sent.stream().anyMatch(s -> s[0] == 0x101B && s[2] == 42 && s[3] == 0 && s[4] == 65536));

        // the object arrives in three bulk transfers; the file keeps the camera's bytes and name
        camera.retrieveImageForLookBigPhoto(listener, 42, 6, null);
        // The saved name drops the DCIM/ folder from the object's filename.
        File saved = new File(CameraManager.getInstance().getFilePathPhoto(), "IMG_0001.JPG");
        assertEquals("big 42 " + saved.getAbsolutePath() + " 0", listener.next());
        assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));

        // From here on, the 0x1008 request gets a non-OK response; the listener then gets an empty
        // path, hence the two spaces in the expected text.
        device.responses.put(0x1008, 0x2019);
        camera.retrieveImageForLookBigPhoto(listener, 43, 6, null);
        assertEquals("big 43  0", listener.next());
        camera.shutdown();
    }

    @Test
    public void failuresEndTheCameraWithOneError() throws Exception {
        // OpenSession fails; the error text names response 0x2005 as OperationNotSupported.
        device.responses.put(0x1002, 0x2005);
        new EosCamera(device, listener).start();
        assertEquals("error Couldn't open session: OperationNotSupported", listener.next());
        // Nothing else arrives within 1.5 s: there is one error and no stopped event.
        assertNull(listener.next(1500));
        assertTrue(device.closed);

        FakePtpConnection unplugged = new FakePtpConnection();
        // The same scripted replies let this camera start normally before the device fails.
        unplugged.data.putAll(device.data);
        RecordingListener events = new RecordingListener();
        new EosCamera(unplugged, events).start();
        assertEquals("started", events.next());
        // Every read returns -1 from now on.
        unplugged.failIn = true;
        // the next event check finds the device gone
        assertTrue(events.next().startsWith("error Error in USB communication"));
        assertNull(events.next(1500));
        assertTrue(unplugged.closed);
    }

    @Test
    public void sonySessionOpensWithMoreThan127Properties() throws Exception {
        byte[] info = FakePtpConnection.deviceInfo("Sony PTP Extensions", new int[]{0x1001},
                IntStream.range(0, 200).map(i -> 0xD200 + i).toArray(), "Sony Corporation", "ILCE-7M4");
        SonyCamera camera = new SonyCamera(device, listener);
        // deviceInfo is set by hand and onSessionOpened is called directly, so no GetDeviceInfo or
        // OpenSession is exchanged; the 200 property codes, 0xD200 to 0xD2C7, exceed 127.
        camera.deviceInfo = new DeviceInfo(ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN), info.length);
        camera.onSessionOpened();
        assertEquals("started", listener.next());
    }
}
