package com.ixdazo.camera_album.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks for runtime permissions on behalf of code that does not own the activity. The listener is
 * answered exactly once: at once when every permission is held, else after the system's answer,
 * through a headless fragment that receives it. A fragment torn down before any answer counts as
 * refused.
 */
@SuppressWarnings("deprecation")
public final class PermissionsUtil {
    private static final String TAG = "PermissionsUtil";
    static final int REQUEST_CODE = 0x5051;

    private PermissionsUtil() {}

    public interface PermissionListener {
        void onGranted();

        /**
         * At least one permission was refused.
         */
        void onFinal();
    }

    public static void requestPermission(Activity activity, PermissionListener listener, String... permissions) {
        boolean held = true;
        for (String permission : permissions) {
            held &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (held) {
            listener.onGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.listener = listener;
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    public static class RequestFragment extends Fragment {
        private String[] permissions;
        private PermissionListener listener;
        private boolean answered;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (listener == null) {
                // Re-created by the system without a caller to answer.
                answered = true;
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } else {
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
            if (requestCode != REQUEST_CODE || answered) {
                return;
            }
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            answer(granted);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            answer(false);
        }

        private void answer(boolean granted) {
            if (answered) {
                return;
            }
            answered = true;
            if (granted) {
                listener.onGranted();
            } else {
                listener.onFinal();
            }
        }
    }
}
