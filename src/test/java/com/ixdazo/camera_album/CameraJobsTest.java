/*
 * Runs the plugin's camera jobs end to end through CameraSession. Each test starts the app, with
 * or without a camera attached, drives it by host camera lines and Dart method lines, and checks
 * the replies and events the plugin prints back. The waits in await, answer and run also pump the
 * main looper and the host services, so a test must ask for results only once the app can give
 * them, such as waiting for the count before listing photos. CameraManager is a process-wide
 * singleton shared by every test in the JVM, which is why some tests reset its instance or clear
 * its maps.
 */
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.ixdazo.camera_album.upload.been.UploadPhotoInfoBeen;
import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.utils.PhotographHomeUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.IntStream;

/** The plugin's camera jobs from the app's start, on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    /**
     * Reads a whole file, so a loaded or downloaded photo can be compared byte for byte with the
     * camera's source file.
     */
    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void attachingACameraConnectsIt() throws Exception {
        // With a null brand the app starts with no camera attached, while three photos already
        // wait in the folder for the attach below.
        try (CameraSession app = new CameraSession(null, 3)) {
            // The service posts notification 1001 when it starts; the shadow NotificationManager
            // hands it back so its small icon can be checked.
            app.await("notification 1001 云享传: 相机连接服务正在运行");
            NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            Notification shown = shadowOf(manager).getNotification(1001);
            assertEquals(R.drawable.ic_notification, shown.getSmallIcon().getResId());
            app.run(1100); // the service ignores a second connect within a second of its start

            // Attaching after the app is running exercises the connect path, not a camera that was
            // present at start.
            app.camera("attach nikon " + app.photos);
            // The quotes around connected are part of the match, so "disconnected" and
            // "ptp_connected" lines do not end the wait.
            JSONObject state = object(app.await("onCameraStateChanged", "\"connected\""));
            assertEquals("尼康", state.get("cameraProductName"));
            assertEquals("Nikon stand-in camera", state.get("cameraModel"));
            app.await("onPhotoCountReceived");
            // Once connected, startCameraService answers with the current state: this camera
            // reports MTP rather than PTP, and total equals the three files made in the folder.
            JSONObject reply = object(app.answer("startCameraService"));
            assertEquals(true, reply.get("isConnected"));
            assertEquals(false, reply.get("isPtp"));
            assertEquals(3, reply.get("total"));
        }
    }

    @Test
    public void photosAreCountedAndListed() throws Exception {
        try (CameraSession app = new CameraSession("nikon", 3)) {
            app.call("startCameraService");
            assertEquals(3, object(app.await("onPhotoCountReceived")).get("total"));
            // The first getPhotos call answers an empty list while it starts loading; one
            // onPhotoInfoReceived line per photo follows, and only a later call returns the
            // entries.
            assertEquals("[]", json(app.answer("getPhotos {\"startIndex\":0,\"endIndex\":3}")).toString());
            List<String> infos = app.await(3, "onPhotoInfoReceived");
            Set<Object> names = new HashSet<>();
            for (String info : infos) {
                names.add(object(info).get("imageName"));
            }
            assertEquals(Set.of("DSC00001.JPG", "DSC00002.JPG", "DSC00003.JPG"), names);

            // Repeating the same range now returns the three loaded entries, and the first one's
            // handle is used to query a single photo.
            JSONArray listed = (JSONArray) json(app.answer("getPhotos {\"startIndex\":0,\"endIndex\":3}"));
            assertEquals(3, listed.length());
            int handle = listed.getJSONObject(0).getInt("handle");
            JSONObject photo = object(app.answer("getPhotoInfo {\"handle\":" + handle + "}"));
            assertEquals("DSC00001.JPG", photo.get("imageName"));
            assertTrue(new File(photo.getString("imageThumbnailPath")).length() > 0);
            // An unknown handle answers with a PHOTO_NOT_FOUND error line rather than an empty
            // object.
            assertTrue(app.answer("getPhotoInfo {\"handle\":999}").contains("PHOTO_NOT_FOUND"));
        }
    }

    @Test
    public void bigPhotosAreTheCamerasFiles() throws Exception {
        try (CameraSession app = new CameraSession("nikon", 3)) {
            app.call("startCameraService");
            app.await("onPhotoCountReceived");
            // The reply line splits on spaces into reply, camera_album, lookBigPhoto and the
            // result, so index 3 is the boolean the method returned.
            assertEquals("true", app.answer("lookBigPhoto {\"handle\":4}").split(" ")[3]);
            // Handles in these sessions start at 3 for DSC00001, so handle 4 is DSC00002, and the
            // preview file must be that file unchanged.
            JSONObject big = object(app.await("onBigPhotoLoaded", "\"handle\":4"));
            assertArrayEquals(bytes(app.photos + "/DSC00002.JPG"), bytes(big.getString("imagePreviewPath")));
            assertEquals(0, big.get("orientation"));

            app.answer("getBigPhotos {\"startIndex\":1,\"endIndex\":3}");
            JSONObject last = object(app.await("onBigPhotoLoaded", "\"handle\":5"));
            assertArrayEquals(bytes(app.photos + "/DSC00003.JPG"), bytes(last.getString("imagePreviewPath")));
            // Counts every onBigPhotoLoaded line so far, those from the single look and from the
            // range request together.
            assertEquals(2, app.lines("onBigPhotoLoaded").size());
            assertTrue(app.answer("cancelBigPhotoDownload").endsWith("true"));
        }
    }

    @Test
    public void newPhotosAreAnnouncedOnce() throws Exception {
        try (CameraSession app = new CameraSession("nikon", 2)) {
            app.call("startCameraService");
            app.await("onPhotoCountReceived");
            // Shots are written outside the camera's folder and then added, so the app sees them
            // only as new photos; with two photos at handles 3 and 4, shots 7 and 8 take handles 5
            // and 6.
            app.camera("add " + app.shot(7));
            app.camera("add " + app.shot(8));
            app.await(2, "onNewPhotoAdded");
            app.run(1200); // two more polls
            Set<Object> added = new HashSet<>();
            for (String line : app.lines("onNewPhotoAdded")) {
                // Set.add returns false for a handle already seen, so an announcement repeated
                // during the extra polls fails here.
                assertTrue(added.add(object(line).get("handle")));
            }
            assertEquals(Set.of(5, 6), added);
            assertEquals("DSC00008.JPG", object(app.answer("getPhotoInfo {\"handle\":6}")).get("imageName"));
        }
    }

    @Test
    public void sonyInMtpModeListsAndReadsPhotos() throws Exception {
        try (CameraSession app = new CameraSession("sony", 2)) {
            // With a brand given, the camera is attached before the app starts, so the count
            // arrives without calling startCameraService.
            JSONObject count = object(app.await("onPhotoCountReceived"));
            assertEquals(2, count.get("total"));
            assertEquals(false, count.get("isPtp"));
            app.answer("getPhotos {\"startIndex\":0,\"endIndex\":2}");
            app.await(2, "onPhotoInfoReceived");
            app.call("lookBigPhoto {\"handle\":3}");
            JSONObject big = object(app.await("onBigPhotoLoaded", "\"handle\":3"));
            assertArrayEquals(bytes(app.photos + "/DSC00001.JPG"), bytes(big.getString("imagePreviewPath")));

            // After the cancel, the next request for handle 4 fails with success false, and a
            // repeat of the same request then loads it.
            app.answer("cancelBigPhotoDownload");
            app.call("lookBigPhoto {\"handle\":4}");
            assertEquals(false, object(app.await("onBigPhotoLoadFailed", "\"handle\":4")).get("success"));
            app.call("lookBigPhoto {\"handle\":4}");
            app.await("onBigPhotoLoaded", "\"handle\":4");
            // In this MTP mode the camera does not report auto upload, unlike the PTP mode in the
            // next test.
            assertEquals(false, object(app.answer("startCameraService")).get("isAutoUpload"));
        }
    }

    @Test
    public void sonyInPtpModeReceivesEachNewShot() throws Exception {
        // The session turns "sony ptp" into "sony FOLDER ptp", attaching the camera in PTP mode.
        try (CameraSession app = new CameraSession("sony ptp", 2)) {
            JSONObject state = object(app.await("onCameraStateChanged", "ptp_connected"));
            assertEquals("索尼", state.get("cameraProductName"));
            assertEquals(2, object(app.await("onPhotoCountReceived")).get("total"));
            // In this mode the connectCamera answer contains SONY_AUTO_UPLOAD rather than a plain
            // connect result.
            assertTrue(app.answer("connectCamera").contains("SONY_AUTO_UPLOAD"));
            assertEquals(true, object(app.answer("startCameraService")).get("isAutoUpload"));

            File shot = app.shot(9);
            // Each new shot here yields two events in order: a preview with its own image file,
            // then the full photo, whose bytes must equal the shot.
            app.camera("add " + shot);
            JSONObject preview = object(app.await("onSonyPreviewReady"));
            assertEquals(9, preview.get("handle"));
            assertTrue(new File(preview.getString("imagePath")).length() > 0);
            JSONObject photo = object(app.await("onSonyPhotoReceived"));
            assertEquals("DSC00009.JPG", photo.get("imageName"));
            assertArrayEquals(bytes(shot.getPath()), bytes(photo.getString("imagePath")));
        }
    }

    @Test
    public void canonIsReadOverPtp() throws Exception {
        try (CameraSession app = new CameraSession("canon", 3)) {
            JSONObject state = object(app.await("onCameraStateChanged", "\"connected\""));
            assertEquals("佳能", state.get("cameraProductName"));
            assertEquals("Canon stand-in camera", state.get("cameraModel"));
            assertEquals(true, state.get("isPtp"));
            assertEquals(3, object(app.await("onPhotoCountReceived")).get("total"));
            app.answer("getPhotos {\"startIndex\":0,\"endIndex\":3}");
            app.await(3, "onPhotoInfoReceived");
            JSONArray listed = (JSONArray) json(app.answer("getPhotos {\"startIndex\":0,\"endIndex\":3}"));
            assertEquals("DSC00003.JPG", listed.getJSONObject(0).get("imageName")); // newest first
            assertTrue(new File(listed.getJSONObject(0).getString("imageThumbnailPath")).length() > 0);

            // The camera's three photos hold handles 3 to 5, so the added shot 4 takes handle 6.
            app.camera("add " + app.shot(4));
            assertEquals(6, object(app.await("onNewPhotoAdded")).get("handle"));
            // Rating DSC00002, handle 4, is announced as a state change of that photo and not as a
            // new photo.
            app.camera("rate DSC00002.JPG");
            assertEquals(4, object(app.await("onPhotoStateChanged")).get("handle"));
        }
    }

    @Test
    public void panasonicPausesNewPhotosWhileSyncing() throws Exception {
        try (CameraSession app = new CameraSession("panasonic", 2)) {
            app.call("startCameraService");
            app.await("onPhotoCountReceived");
            app.awaitLog("PanasonicMtp", "new photo poll started"); // started just after the count is posted
            // While initial syncing is set, the running poll announces nothing for the shot added
            // below during the 1.5 second run.
            app.answer("setPanasonicInitialSyncing {\"syncing\":true}");
            app.camera("add " + app.shot(5));
            app.run(1500);
            assertEquals(List.of(), app.lines("onNewPhotoAdded"));

            // Clearing the flag lets the poll announce the held shot; handle 5 follows the two
            // photos at 3 and 4, and the name IMG_5.JPG comes from this camera, not from the
            // shot's file name.
            app.answer("setPanasonicInitialSyncing {\"syncing\":false}");
            app.await("onNewPhotoAdded", "\"handle\":5");
            assertEquals("IMG_5.JPG", object(app.answer("getPhotoInfo {\"handle\":5}")).get("imageName"));
        }
    }

    @Test
    public void detachingClearsAndDisposeUnbinds() throws Exception {
        try (CameraSession app = new CameraSession("nikon", 2)) {
            app.call("startCameraService");
            app.await("onPhotoCountReceived");
            // Waiting for the poll's log makes sure the release below stops a poll that is already
            // running.
            app.awaitLog("NikonMtp", "new photo poll started");
            // After releaseStorageReading an added shot stays unannounced through the run, while
            // listing photos by range still works.
            app.answer("releaseStorageReading");
            app.camera("add " + app.shot(6));
            app.run(1200);
            assertEquals(List.of(), app.lines("onNewPhotoAdded"));
            app.answer("getPhotos {\"startIndex\":0,\"endIndex\":2}");
            app.await(2, "onPhotoInfoReceived");

            // After dispose, calls that need the plugin answer INVALID_ARGUMENTS, and the service
            // connection shows up among the unbound ones.
            app.answer("dispose");
            assertTrue(app.answer("lookBigPhoto {\"handle\":3}").contains("INVALID_ARGUMENTS"));
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
            // Detaching after dispose still clears the data and reports the disconnect;
            // startCameraService then answers null and the list is empty.
            app.camera("detach");
            app.await("onDataCleared");
            app.await("onCameraStateChanged", "disconnected");
            assertTrue(app.answer("startCameraService").endsWith("null"));
            assertEquals("[]", json(app.answer("getPhotos {\"startIndex\":0,\"endIndex\":2}")).toString());
        }
    }

    @Test
    public void aCompressedDownloadIsSmallerThanTheSource() throws Exception {
        // CameraManager is one per process: the services of the earlier starts in this JVM still
        // drain its download queue, so this start gets a fresh one, as a new process would.
        ReflectionHelpers.setStaticField(CameraManager.class, "sInstance", null);
        try (CameraSession app = new CameraSession(null, 0)) {
            for (int n = 1; n <= 2; n++) { // detailed photos at quality 100, so a re-encode shrinks them
                // Random colours seeded by n, made opaque by the OR on the alpha byte, give 160 ×
                // 120 = 19,200 noisy pixels that JPEG cannot compress well.
                int[] pixels = new Random(n).ints(160 * 120).map(rgb -> rgb | 0xFF000000).toArray();
                try (FileOutputStream out = new FileOutputStream(new File(app.photos, "DSC0000" + n + ".JPG"))) {
                    Bitmap.createBitmap(pixels, 160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            }
            app.run(1100); // the service ignores a second connect within a second of its start
            // Attached only after both files exist, so the count covers both photos.
            app.camera("attach canon " + app.photos);
            app.await("onPhotoCountReceived");
            app.answer("getPhotos {\"startIndex\":0,\"endIndex\":2}");
            Map<Object, Integer> handles = new HashMap<>();
            // Maps each file name to the handle the app gave it, so each download below asks for
            // the right handle.
            for (String info : app.await(2, "onPhotoInfoReceived")) {
                handles.put(object(info).get("imageName"), object(info).getInt("handle"));
            }
            File first = new File(app.photos, "DSC00001.JPG");
            // Without compression the file handed on for upload is the camera's file byte for
            // byte.
            assertArrayEquals(bytes(first.getPath()), download(app, false, handles.get(first.getName())));
            File second = new File(app.photos, "DSC00002.JPG");
            // With compression the result must be shorter than the source, which the quality 100
            // noise above makes hold.
            assertTrue(download(app, true, handles.get(second.getName())).length < second.length());
        }
    }

    @Test
    public void failedDownloadsFreeTheirSlots() throws Exception {
        ReflectionHelpers.setStaticField(CameraManager.class, "sInstance", null); // as above
        try (CameraSession app = new CameraSession("canon", 1)) {
            app.await("onPhotoCountReceived");
            for (int n = 0; n < 3; n++) { // no such photo: each of these downloads fails
                // Handle 99 matches no photo on this one-photo camera, so each of the three queued
                // downloads fails.
                CameraManager.getInstance().getDownloadQueue().add(new UploadPhotoInfoBeen(99));
            }
            // The only photo, handle 3, must still arrive within download's ten second wait after
            // the three failures.
            assertArrayEquals(bytes(app.photos + "/DSC00001.JPG"), download(app, false, 3));
        }
    }

    @Test
    public void photoStatesSetFromManyThreadsAreAllKept() throws Exception {
        // The map belongs to the CameraManager singleton, so it is cleared before each round and
        // after the test, leaving no entries for other tests.
        Map<Integer, Integer> states = CameraManager.getInstance().getPhotoListStateMap();
        for (int round = 0; round < 10; round++) { // a plain map loses some in about every other round
            states.clear();
            // The latch holds all four threads until every one has started, so their puts overlap.
            CountDownLatch go = new CountDownLatch(1);
            Thread[] threads = new Thread[4];
            for (int t = 0; t < threads.length; t++) {
                // Each thread writes its own 20,000 keys (0 to 19,999 for the first, 20,000 to
                // 39,999 for the next), so four threads make 80,000 distinct keys and any smaller
                // size means lost puts.
                int first = t * 20_000;
                threads[t] = new Thread(() -> {
                    try {
                        go.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    IntStream.range(first, first + 20_000).forEach(h -> states.put(h, 6));
                });
                threads[t].start();
            }
            go.countDown();
            for (Thread thread : threads) {
                thread.join();
            }
            assertEquals(80_000, states.size());
        }
        states.clear();
    }

    @Test
    public void aCompressedPhotoIsTurnedByItsOrientationTag() throws Exception {
        // With n = 3 the photo is 40 + 24 × 3 = 112 pixels wide and 30 + 10 × 3 = 60 high.
        File photo = CameraSession.photo(Files.createTempFile("portrait", ".jpg").toFile(), 3); // 112 × 60
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The tag asks for a 90 degree turn, so a compressed copy that applies it swaps the sides
        // to 60 × 112.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] jpeg = bytes(photo.getPath());
        CameraManager.getInstance().setNeedCompress(true);
        // The buffer holds 12 zero bytes ahead of the JPEG, and its capacity is passed as the
        // length.
        ByteBuffer object = ByteBuffer.allocate(12 + jpeg.length).put(new byte[12]).put(jpeg);
        byte[] saved = PhotographHomeUtils.compressFromByteBufferBoth(object, object.capacity()).original;
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decoding bounds only reads the saved JPEG's size, without building a bitmap.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(saved, 0, saved.length, size);
        assertEquals(List.of(60, 112), List.of(size.outWidth, size.outHeight));
    }

    /** Sets needCompress, queues the photo as the app's download list did, and reads the file handed on for upload. */
    private static byte[] download(CameraSession app, boolean compress, int handle) throws Exception {
        // The flag is set through the plugin, as Dart sets it, before the photo is queued.
        app.answer("setNeedCompress {\"needCompress\":" + compress + "}");
        CameraManager.getInstance().getDownloadQueue().add(new UploadPhotoInfoBeen(handle));
        Queue<UploadPhotoInfoBeen> uploads = CameraManager.getInstance().getUploadQueue();
        // Checks the upload queue after each 50 ms of app run, failing with the handle in the
        // message once ten seconds pass.
        for (long end = System.currentTimeMillis() + 10_000; uploads.isEmpty(); app.run(50)) {
            assertTrue("no download of handle " + handle, System.currentTimeMillis() < end);
        }
        UploadPhotoInfoBeen downloaded = uploads.poll();
        // The first entry in the upload queue must be this handle, so an entry left by another
        // download fails here.
        assertEquals(handle, downloaded.getHandle());
        return bytes(downloaded.getImagePath());
    }
}
