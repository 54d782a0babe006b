package com.ixdazo.camera_album.upload.rycusboss.ptp;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LifecycleOwner;

/**
 * Finds the attached camera, gets the USB permission for it and connects it, over PTP or MTP as
 * its brand requires; the camera listener hears the outcome.
 */
public interface PtpService {

    void setCameraListener(Camera.CameraListener listener);

    /**
     * The service shuts down when the owner is destroyed.
     */
    void setLifecycleOwner(LifecycleOwner owner);

    /**
     * Connects the camera the intent names (EXTRA_DEVICE), else the first attached one of a
     * supported brand.
     */
    void initialize(Context context, Intent intent);

    void shutdown();

    /**
     * The one service of the process; the context it works in comes with initialize.
     */
    class Singleton {
        private static PtpService instance;

        private Singleton() {}

        public static synchronized PtpService getInstance(Context context) {
            if (instance == null) {
                instance = new PtpUsbService();
            }
            return instance;
        }
    }
}
