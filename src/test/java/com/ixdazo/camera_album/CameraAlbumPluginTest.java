/*
 * Calls the camera_album channel handler directly on an engine with no activity attached. It
 * checks that calls lacking an argument, a known photo or an activity are refused with their error
 * codes, and that an unknown method is reported as not implemented.
 */
package com.ixdazo.camera_album;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraAlbumPluginTest {

    /** The reply to one call on the plugin's channel, as text. */
    private static String call(MethodChannel.MethodCallHandler channel, String method, Object arguments) {
        // A one-element array lets the anonymous Result store the reply. It is read only after
        // onMethodCall returns, so a handler that answered later would give null.
        String[] reply = new String[1];
        channel.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = "success " + result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Only the error code is kept, since that is all the cases compare.
                reply[0] = errorCode;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply[0];
    }

    @Test
    public void callsWithMissingArgumentsAreRefused() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        // Registering the generated plugins attaches the plugin to this engine; its handler is
        // then looked up by channel name.
        GeneratedPluginRegistrant.registerWith(engine);
        MethodChannel.MethodCallHandler channel = engine.getDartExecutor().getMethodCallHandler("camera_album");
        try {
            // getPhotos with only startIndex and configureLicense with only apiKey are both
            // refused as INVALID_ARGUMENTS. setUploadMode with no isAuto uses the singular
            // INVALID_ARGUMENT.
            assertEquals("INVALID_ARGUMENTS", call(channel, "getPhotos", Map.of("startIndex", 0)));
            assertEquals("INVALID_ARGUMENTS", call(channel, "configureLicense", Map.of("apiKey", "k")));
            assertEquals("INVALID_ARGUMENT", call(channel, "setUploadMode", Map.of()));
            // Handle 7 names no photo. With no activity attached, the permission request cannot be
            // made.
            assertEquals("PHOTO_NOT_FOUND", call(channel, "getPhotoInfo", Map.of("handle", 7)));
            assertEquals("NO_ACTIVITY", call(channel, "requestNotificationPermission", null));
            assertEquals("notImplemented", call(channel, "takePicture", null));
        } finally {
            // The engine is destroyed even when an assertion fails.
            engine.destroy();
        }
    }
}
