package com.ixdazo.camera_album.util;

import android.os.Build;

public final class AppUtils {
    private AppUtils() {}

    /**
     * Android 13 (API 33) is where POST_NOTIFICATIONS became a runtime permission.
     */
    public static boolean isAndroid13() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
