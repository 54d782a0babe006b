/*
 * Checks the fixed rules under the camera jobs: which brand handler a vendor id selects, how
 * numeric camera state events reach Dart as named states, and how getPhotos clamps and orders its
 * index ranges.
 */
package com.ixdazo.camera_album;

import static com.ixdazo.camera_album.CameraSession.json;
import static com.ixdazo.camera_album.CameraSession.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixdazo.camera_album.brand.BrandHandler;
import com.ixdazo.camera_album.brand.BrandRegistry;
import com.ixdazo.camera_album.upload.event.CameraStateEvent;
import com.ixdazo.camera_album.upload.rycusboss.ptp.CameraBrand;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the camera jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    @Test
    public void brandsAreRoutedByVendorId() {
        // Each vendor id is paired with the brand at the same index in the next array.
        int[] vendors = {0x04A9, 0x04B0, 0x054C, 0x04DA};
        CameraBrand[] brands = {CameraBrand.EOS, CameraBrand.NIKON, CameraBrand.SONY, CameraBrand.PANASONIC};
        for (int i = 0; i < vendors.length; i++) {
            BrandHandler handler = BrandRegistry.getHandlerByVendorId(vendors[i]);
            assertEquals(brands[i], handler.getBrand());
            // usesMtpMode is true for every brand here except EOS.
            assertEquals(brands[i] != CameraBrand.EOS, handler.usesMtpMode());
        }
        // An id with no registered handler gives null.
        assertNull(BrandRegistry.getHandlerByVendorId(0x05AC));
    }

    @Test
    public void stateCodesReachDartByName() throws Exception {
        try (CameraSession app = new CameraSession(null, 0)) {
            // Posts all nine codes, 0 to 8, yet only seven named state lines reach Dart, in the
            // order below, and two onDataCleared lines appear.
            for (int state = 0; state <= 8; state++) {
                EventBus.getDefault().post(new CameraStateEvent(state));
            }
            List<Object> states = new ArrayList<>();
            for (String line : app.lines("onCameraStateChanged")) {
                states.add(object(line).get("state"));
            }
            assertEquals(List.of("connected", "disconnected", "error", "sony_not_found", "sony_error",
                    "disconnected", "ptp_connected"), states);
            assertEquals(2, app.lines("onDataCleared").size());
        }
    }

    @Test
    public void photoRangesAreClampedAndNewPhotosComeFirst() throws Exception {
        try (CameraSession app = new CameraSession("nikon", 3)) {
            app.call("startCameraService");
            app.await("onPhotoCountReceived");
            // A start below 0 and an end past the count are clamped to 0 and 3.
            app.answer("getPhotos {\"startIndex\":-2,\"endIndex\":9}");
            app.await(3, "onPhotoInfoReceived");
            assertEquals(3, ((JSONArray) json(app.answer("getPhotos {\"startIndex\":-2,\"endIndex\":9}"))).length());
            // Photos come newest first, so index 1 of three is DSC00002.
            JSONArray second = (JSONArray) json(app.answer("getPhotos {\"startIndex\":1,\"endIndex\":2}"));
            assertEquals("DSC00002.JPG", second.getJSONObject(0).get("imageName"));
            // A start after the end gives an empty list.
            assertEquals("[]", json(app.answer("getPhotos {\"startIndex\":2,\"endIndex\":1}")).toString());

            app.camera("add " + app.shot(4));
            app.await("onNewPhotoAdded");
            JSONArray first = (JSONArray) json(app.answer("getPhotos {\"startIndex\":0,\"endIndex\":1}"));
            // The new photo takes index 0, ahead of the older ones.
            assertEquals("DSC00004.JPG", first.getJSONObject(0).get("imageName"));
        }
    }
}
