/*
 * Drives MainActivity under Robolectric through the Dart helper, which calls the Flutter engine's
 * method channels and records replies, events and notifications as printed lines that the tests
 * read back. Each test gets a fresh media store and activity. Teardown stops the FTP server so
 * that port 2121 is free for the next test. The cases cover the upload-guard notification, the
 * device id and navigation-mode channels, and the FTP server's start, stop, failed start and idle
 * timeout. They also use an Apache Commons Net client to upload into the served folder and check
 * the event channel that reports new images from that folder.
 */
package com.garvenor.cloud_sharing1;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.garvenor.host.Dart;
import com.garvenor.host.HostMediaStore;
import com.garvenor.host.HostServices;

import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's jobs from its start: MainActivity with the Flutter stand-in, driven as Dart drives it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the channel name for the FTP methods; the upload event channel is this name plus
     * ".event".
     */
    private static final String FTP = "com.garvenor.cloud_sharing/ftp";
    /**
     * A short byte array that is uploaded and then compared byte for byte with the file the server
     * wrote.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private Application application;
    private HostMediaStore media;
    private ActivityController<MainActivity> activity;
    private Dart dart;

    @Before
    public void start() {
        application = RuntimeEnvironment.getApplication();
        media = HostMediaStore.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Dart wraps the activity's engine, so it can only be made after the activity has been set
        // up.
        dart = new Dart(activity.get().getFlutterEngine(), new PrintStream(System.out));
    }

    @After
    public void stop() {
        // Stops the server before the activity goes down, so port 2121 is free for the next test.
        dart.call(FTP, "stopFtpServer", null);
        activity.pause().stop().destroy();
    }

    private String last() {
        List<String> lines = dart.lines();
        return lines.get(lines.size() - 1);
    }

    /**
     * The reply line holds a JSON string literal whose content is itself JSON. Everything from the
     * first double quote is read as a string by JSONTokener, then parsed again as an object.
     */
    private JSONObject ftpReply(String line) throws Exception {
        String json = line.substring(line.indexOf('"'));
        return new JSONObject((String) new org.json.JSONTokener(json).nextValue());
    }

    private JSONObject startFtp() throws Exception {
        dart.call(FTP, "startFtpServer", "127.0.0.1");
        return ftpReply(last());
    }

    private FTPClient login(JSONObject server) throws Exception {
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", server.getInt("port"));
        assertTrue(client.login(server.getString("username"), server.getString("password")));
        // Passive mode has the client open the data connections. Binary mode keeps the uploaded
        // bytes unchanged for the byte comparison.
        client.enterLocalPassiveMode();
        client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
        return client;
    }

    private static boolean portFree() {
        // Binding the same loopback port succeeds only when nothing holds it. try-with-resources
        // closes the socket at once, so the check itself leaves the port free.
        try (ServerSocket socket = new ServerSocket(2121, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static File ftpFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/media/com.garvenor.cloud_sharing/ftp");
    }

    @Test
    public void uploadGuardShowsUpdatesAndRemovesTheNotification() throws Exception {
        HostServices services = new HostServices(application, dart);
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each line is queued as if it came from Dart and is handled only when services.run is
        // called.
        dart.line("cloud_sharing/upload_guard start {\"status\":\"1/3\"}");
        services.run();
        assertEquals("reply cloud_sharing/upload_guard start true", dart.lines().get(0));
        // The status text is read from the notification's android.text extra.
        assertEquals("1/3", shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());

        dart.line("cloud_sharing/upload_guard update {\"status\":\"2/3\"}");
        services.run();
        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals("2/3", manager.getActiveNotifications()[0].getNotification().extras.getCharSequence("android.text").toString());

        dart.line("cloud_sharing/upload_guard stop");
        services.run();
        assertEquals(0, manager.getActiveNotifications().length);

        dart.line("cloud_sharing/upload_guard pause");
        // An unknown upload-guard method is answered at once with "not implemented", without
        // running the services.
        assertEquals("not implemented cloud_sharing/upload_guard pause", last());
    }

    @Test
    public void deviceIdIsAndroidIdOrEmpty() {
        dart.call("com.garvenor.cloud_sharing/deviceId", "getDeviceId", null);
        // With no ANDROID_ID set, the reply is an empty string rather than null.
        assertEquals("reply com.garvenor.cloud_sharing/deviceId getDeviceId \"\"", last());
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        dart.call("com.garvenor.cloud_sharing/deviceId", "getDeviceId", null);
        assertEquals("reply com.garvenor.cloud_sharing/deviceId getDeviceId \"a1b2c3\"", last());
    }

    @Test
    public void navigationModeIsTheSettingOrMinusOne() {
        dart.call("com.garvenor.cloud_sharing/navbar", "getNavigationMode", null);
        // -1 is the reply while the navigation_mode setting is unset.
        assertEquals("reply com.garvenor.cloud_sharing/navbar getNavigationMode -1", last());
        Settings.Secure.putInt(application.getContentResolver(), "navigation_mode", 2);
        dart.call("com.garvenor.cloud_sharing/navbar", "getNavigationMode", null);
        assertEquals("reply com.garvenor.cloud_sharing/navbar getNavigationMode 2", last());
    }

    @Test
    public void ftpServerServesTheFolderToARealClientAndStops() throws Exception {
        JSONObject server = startFtp();
        // A started server replies 999 with its port and fresh credentials: a name of yxz_ plus
        // eight characters, and a 24-character password.
        assertEquals(999, server.getInt("status"));
        assertEquals(2121, server.getInt("port"));
        assertTrue(server.getString("username").matches("yxz_[A-Za-z0-9_-]{8}"));
        assertEquals(24, server.getString("password").length());

        FTPClient client = login(server);
        assertTrue(client.storeFile("photo.jpg", new ByteArrayInputStream(JPEG)));
        client.disconnect();
        assertArrayEquals(JPEG, Files.readAllBytes(new File(ftpFolder(), "photo.jpg").toPath()));

        // Starting again while the server runs replies 0 and gives no credentials.
        JSONObject again = startFtp();
        assertEquals(0, again.getInt("status"));
        assertFalse(again.has("username"));

        dart.call(FTP, "stopFtpServer", null);
        // Stopping also replies 999, and the port is released.
        assertEquals(999, ftpReply(last()).getInt("status"));
        assertTrue(portFree());
    }

    @Test
    public void ftpServerReportsAFailedStartAndLeavesUnknownMethodsUnanswered() throws Exception {
        dart.call(FTP, "startFtpServer", "no.such.host.invalid");
        // An unresolvable host fails the start with -1 and leaves nothing bound.
        assertEquals(-1, ftpReply(last()).getInt("status"));
        assertTrue(portFree());

        dart.call(FTP, "restartFtpServer", null);
        // restartFtpServer has no handler, so no reply line exists until unanswered calls are
        // reported.
        dart.reportUnanswered(true);
        assertEquals("no reply " + FTP + " restartFtpServer", last());
    }

    @Test
    public void uploadedImagesReachTheEventChannelAndOthersDoNot() throws Exception {
        dart.call(FTP + ".event", "listen", null);
        FTPClient client = login(startFtp());
        assertTrue(client.storeFile("a.jpg", new ByteArrayInputStream(JPEG)));
        client.disconnect();
        // This file is written straight into DCIM, outside the served folder, so it must not
        // produce an event.
        File outside = new File(Environment.getExternalStorageDirectory(), "DCIM/b.jpg");
        outside.getParentFile().mkdirs();
        Files.write(outside.toPath(), JPEG);

        Thread.sleep(400);
        media.scan();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> lines = dart.lines();
        String event = "event " + FTP + ".event " + Dart.toJson(new File(ftpFolder(), "a.jpg").getAbsolutePath());
        // Exactly one event carries the uploaded file's absolute path, JSON-encoded.
        assertEquals(1, lines.stream().filter(event::equals).count());
        assertFalse(lines.stream().anyMatch(line -> line.contains("b.jpg")));
    }

    @Test
    public void ftpServerStopsAfterThirtyIdleMinutes() throws Exception {
        JSONObject server = startFtp();
        // After 29 idle minutes the server still holds the port.
        shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.MINUTES);
        assertFalse(portFree());
        // Any FTP command pushes the deadline back.
        login(server).disconnect();
        // At 58 minutes from the start, but only 29 since the login, the server is still up. Two
        // more minutes make 31 since the login, past the 30-minute limit, and the port is then
        // free.
        shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.MINUTES);
        assertFalse(portFree());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
        assertTrue(portFree());
    }

}
