/*
 * Serializable carrier of an item handle and a flag held as a boxed Boolean.
 */
package com.ixdazo.camera_album.upload.event;

import java.io.Serializable;

public class SonyAutoEvent implements Serializable {
    int handle;
    Boolean isPtp;

    /**
     * Autoboxes the primitive argument, so the flag is non-null right after construction.
     */
    public SonyAutoEvent(boolean ptp, int handle) {
        this.handle = handle;
        isPtp = ptp;
    }

    public int getHandle() {
        return handle;
    }

    public Boolean getPtp() {
        return isPtp;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }
}
