/*
 * Starts MainActivity under Robolectric and drives the camera_album channel through the Dart
 * helper, reading back the printed reply, permission and notification lines. The cases cover the
 * upload, compression and compatibility settings, and the notification-permission request answered
 * each way through the host dialog. They also cover a licence check against a local server that
 * refuses, and starting the camera service with no camera attached. Some camera state lasts for
 * the whole process, so teardown puts the upload and compression modes back to their fresh-start
 * values before destroying the activity.
 */
package com.ixdazo.camera_album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.garvenor.cloud_sharing1.MainActivity;
import com.garvenor.host.Dart;
import com.garvenor.host.HostLicenceServer;
import com.garvenor.host.HostPermissionDialog;
import com.garvenor.host.HostServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The camera plugin's jobs that need no camera, from the app's start as Dart drives them. */
@RunWith(RobolectricTestRunner.class)
public class CameraAlbumStartTest {
    private static final String CHANNEL = "camera_album";

    private Application application;
    private ActivityController<MainActivity> activity;
    private Dart dart;

    @Before
    public void start() {
        application = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new Dart(activity.get().getFlutterEngine(), new PrintStream(System.out));
    }

    @After
    public void stop() {
        // CameraManager is one per process: leave its modes as a fresh start has them.
        dart.call(CHANNEL, "setUploadMode", Map.of("isAuto", false));
        // Compression starts on, so true is the value restored here.
        dart.call(CHANNEL, "setNeedCompress", Map.of("needCompress", true));
        activity.pause().stop().destroy();
    }

    private String last() {
        List<String> lines = dart.lines();
        return lines.get(lines.size() - 1);
    }

    /**
     * Returns the newest line after the call. The tests use it only where the reply is printed
     * before the call returns.
     */
    private String call(String method, Object arguments) {
        dart.call(CHANNEL, method, arguments);
        return last();
    }

    /** Idles the main looper until a printed line matches, for at most 15 s. */
    private void await(Predicate<String> line) throws InterruptedException {
        // Polls every 10 ms against the wall clock. Idling the main looper on each pass lets
        // replies posted to the main thread be delivered.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (dart.lines().stream().anyMatch(line)) {
                return;
            }
        }
        // The failure lists every line seen, to show what arrived instead.
        throw new AssertionError("no such line in " + dart.lines());
    }

    @Test
    public void settingsAreKeptAndCompatibilityModeOutlivesThePlugin() {
        assertEquals("reply camera_album getPlatformVersion \"Android 15\"", call("getPlatformVersion", null));

        call("setUploadMode", Map.of("isAuto", true));
        assertEquals("reply camera_album getIsAutoUpload true", call("getIsAutoUpload", null));
        call("setUploadMode", Map.of("isAuto", false));
        assertEquals("reply camera_album getIsAutoUpload false", call("getIsAutoUpload", null));

        // Compression starts on and compatibility mode starts off.
        assertEquals("reply camera_album getNeedCompress true", call("getNeedCompress", null));
        call("setNeedCompress", Map.of("needCompress", false));
        assertEquals("reply camera_album getNeedCompress false", call("getNeedCompress", null));

        assertEquals("reply camera_album getCompatibilityMode false", call("getCompatibilityMode", null));
        call("setCompatibilityMode", Map.of("enabled", true));
        // a new activity attaches a new plugin, which reads the mode back from the preferences
        activity.pause().stop().destroy();
        // The old Dart wraps the destroyed engine, so a new one is made for the new activity's
        // engine.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new Dart(activity.get().getFlutterEngine(), new PrintStream(System.out));
        assertEquals("reply camera_album getCompatibilityMode true", call("getCompatibilityMode", null));
    }

    @Test
    public void notificationPermissionIsAnsweredOnceHeldGrantedOrDenied() {
        String permission = Manifest.permission.POST_NOTIFICATIONS;
        // While the permission is held, the first request is answered true without a dialog. The
        // permission is then revoked so that the next requests ask.
        shadowOf(application).grantPermissions(permission);
        call("requestNotificationPermission", null);
        shadowOf(application).denyPermissions(permission);
        for (boolean grant : new boolean[]{false, true}) {
            call("requestNotificationPermission", null);
            shadowOf(Looper.getMainLooper()).idle();
            // Each request is answered through the host dialog, first denied and then granted. The
            // looper is idled before so the dialog is up, and after so the reply is printed.
            HostPermissionDialog.answer(dart, activity.get(), grant);
            shadowOf(Looper.getMainLooper()).idle();
        }
        dart.reportUnanswered(true);
        String reply = "reply camera_album requestNotificationPermission ";
        String asked = "permission " + permission;
        // The filter "ermission" matches both the method name, with its capital P, and the
        // lowercase permission lines. The replies and dialog lines can therefore be checked in the
        // order they interleave.
        assertEquals(List.of(reply + "true", asked + " denied", reply + "false", asked + " granted", reply + "true"),
                dart.lines().stream().filter(line -> line.contains("ermission")).collect(Collectors.toList()));
    }

    @Test
    public void theLicenceServerRefusesAndTheRefusalIsRecorded() throws Exception {
        HostLicenceServer server = new HostLicenceServer();
        try {
            dart.call(CHANNEL, "configureLicense", Map.of("apiKey", "key-1", "serverUrl", server.url()));
            // The reply comes after a network round trip, so it is awaited rather than read at
            // once.
            await(line -> line.startsWith("reply camera_album configureLicense"));
            assertEquals("reply camera_album configureLicense false", last());
        } finally {
            server.stop();
        }
        // only an answer from the server is stored; a network failure would leave nothing
        SharedPreferences prefs = application.getSharedPreferences("camera_sdk_license", Context.MODE_PRIVATE);
        assertEquals("key-1", prefs.getString("api_key", null));
        // The default given here is true, so reading false shows that a false verdict was actually
        // written.
        assertFalse(prefs.getBoolean("verified", true));
        // The in-memory state of the LicenseManager singleton agrees with the stored one.
        assertFalse(LicenseManager.getInstance().isVerified());
    }

    @Test
    public void startCameraServiceWithoutACameraBindsTheServiceAndRepliesNull() throws Exception {
        HostServices services = new HostServices(application, dart);
        // Running the host services shows the foreground notification with id 1001.
        services.run();
        assertTrue(dart.lines().contains("notification 1001 云享传: 相机连接服务正在运行"));

        assertEquals("reply camera_album startCameraService null", call("startCameraService", null));
        // The service connection reaches Dart asynchronously, after the null reply.
        await("to dart camera_album onServiceConnected null"::equals);
        // bound now: a second call binds no more and still finds no camera
        assertEquals("reply camera_album startCameraService null", call("startCameraService", null));
        shadowOf(Looper.getMainLooper()).idle();
        // A single onServiceConnected line shows that the second call did not bind again.
        assertEquals(1, dart.lines().stream().filter(line -> line.contains("onServiceConnected")).count());
    }
}
