package com.ixdazo.camera_album;

import static com.ixdazo.camera_album.CameraSession.json;
import static com.ixdazo.camera_album.CameraSession.object;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The plugin's camera jobs from the app's start, on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void attachingACameraConnectsIt() throws Exception {
        try (CameraSession app = new CameraSession(null, 0)) {
            app.await("notification 1001 云享传: 相机连接服务正在运行");
            NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            Notification shown = shadowOf(manager).getNotification(1001);
            assertEquals(R.drawable.ic_notification, shown.getSmallIcon().getResId());
            app.run(1100); // the service ignores a second connect within a second of its start

            app.camera("attach nikon " + app.photos);
            JSONObject state = object(app.await("onCameraStateChanged", "\"connected\""));
            assertEquals("尼康", state.get("cameraProductName"));
            assertEquals("Nikon stand-in camera", state.get("cameraModel"));
            JSONObject reply = object(app.answer("startCameraService"));
            assertEquals(true, reply.get("isConnected"));
            assertEquals(false, reply.get("isPtp"));
            assertEquals(0, reply.get("total"));
        }
    }

    @Test
    public void photosAreCountedAndListed() throws Exception {
        try (CameraSession app = new CameraSession("nikon", 3)) {
            app.call("startCameraService");
            assertEquals(3, object(app.await("onPhotoCountReceived")).get("total"));
            assertEquals("[]", json(app.answer("getPhotos {\"startIndex\":0,\"endIndex\":3}")).toString());
            List<String> infos = app.await(3, "onPhotoInfoReceived");
            Set<Object> names = new HashSet<>();
            for (String info : infos) {
                names.add(object(info).get("imageName"));
            }
            assertEquals(Set.of("DSC00001.JPG", "DSC00002.JPG", "DSC00003.JPG"), names);

            JSONArray listed = (JSONArray) json(app.answer("getPhotos {\"startIndex\":0,\"endIndex\":3}"));
            assertEquals(3, listed.length());
            int handle = listed.getJSONObject(1).getInt("handle");
            JSONObject photo = object(app.answer("getPhotoInfo {\"handle\":" + handle + "}"));
            assertEquals("DSC00002.JPG", photo.get("imageName"));
            assertTrue(new File(photo.getString("imageThumbnailPath")).length() > 0);
            assertTrue(app.answer("getPhotoInfo {\"handle\":999}").contains("PHOTO_NOT_FOUND"));
        }
    }

    @Test
    public void bigPhotosAreTheCamerasFiles() throws Exception {
        try (CameraSession app = new CameraSession("nikon", 3)) {
            app.call("startCameraService");
            app.await("onPhotoCountReceived");
            assertEquals("true", app.answer("lookBigPhoto {\"handle\":4}").split(" ")[3]);
            JSONObject big = object(app.await("onBigPhotoLoaded", "\"handle\":4"));
            assertArrayEquals(bytes(app.photos + "/DSC00002.JPG"), bytes(big.getString("imagePreviewPath")));
            assertEquals(0, big.get("orientation"));

            app.answer("getBigPhotos {\"startIndex\":1,\"endIndex\":3}");
            JSONObject last = object(app.await("onBigPhotoLoaded", "\"handle\":5"));
            assertArrayEquals(bytes(app.photos + "/DSC00003.JPG"), bytes(last.getString("imagePreviewPath")));
            assertEquals(2, app.lines("onBigPhotoLoaded").size());
            assertTrue(app.answer("cancelBigPhotoDownload").endsWith("true"));
        }
    }

    @Test
    public void newPhotosAreAnnouncedOnce() throws Exception {
        try (CameraSession app = new CameraSession("nikon", 2)) {
            app.call("startCameraService");
            app.await("onPhotoCountReceived");
            app.camera("add " + app.shot(7));
            app.camera("add " + app.shot(8));
            app.await(2, "onNewPhotoAdded");
            app.run(1200); // two more polls
            List<String> added = app.lines("onNewPhotoAdded");
            assertEquals(List.of("{\"handle\":5}", "{\"handle\":6}"), List.of(
                    json(added.get(0)).toString(), json(added.get(1)).toString()));
            assertEquals("DSC00008.JPG", object(app.answer("getPhotoInfo {\"handle\":6}")).get("imageName"));
        }
    }
}
