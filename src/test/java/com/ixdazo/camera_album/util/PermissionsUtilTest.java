/*
 * Checks that PermissionsUtil.requestPermission passes exactly one outcome to its listener. The
 * outcome is granted when the system's answer reaches the fragment it adds, even if that answer is
 * delivered twice. It is refused when the activity is destroyed before any answer.
 */
package com.ixdazo.camera_album.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilTest {
    private static final String PERMISSION = Manifest.permission.POST_NOTIFICATIONS;
    /**
     * Outcomes are kept in arrival order and compared as a whole list.
     */
    private final List<String> answers = new ArrayList<>();

    private final PermissionsUtil.PermissionListener listener = new PermissionsUtil.PermissionListener() {
        @Override
        public void onGranted() {
            answers.add("granted");
        }

        @Override
        public void onFinal() {
            answers.add("refused");
        }
    };

    @Test
    public void theSystemsAnswerIsPassedOnOnce() {
        // The permission is denied, so the request has to wait for an answer instead of succeeding
        // at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSION);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        PermissionsUtil.requestPermission(controller.get(), listener, PERMISSION);
        // Runs pending main-thread work so the request's fragment gets added; no answer exists
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), answers);

        // The first framework fragment is taken as the one the request added.
        Fragment fragment = controller.get().getFragmentManager().getFragments().get(0);
        int[] results = {PackageManager.PERMISSION_GRANTED};
        fragment.onRequestPermissionsResult(PermissionsUtil.REQUEST_CODE, new String[]{PERMISSION}, results);
        // A second delivery of the same answer must not report again.
        fragment.onRequestPermissionsResult(PermissionsUtil.REQUEST_CODE, new String[]{PERMISSION}, results);
        // Destroying the activity after the answer adds no refusal.
        controller.pause().stop().destroy();
        assertEquals(List.of("granted"), answers);

        // torn down before the system answered: refused, once
        controller = Robolectric.buildActivity(Activity.class).setup();
        PermissionsUtil.requestPermission(controller.get(), listener, PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is destroyed with the request still open.
        controller.pause().stop().destroy();
        assertEquals(List.of("granted", "refused"), answers);
    }
}
