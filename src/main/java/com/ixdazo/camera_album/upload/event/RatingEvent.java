/*
 * Serializable carrier of a single int handle for a rating change; the handle stays mutable
 * through its setter.
 */
package com.ixdazo.camera_album.upload.event;

import java.io.Serializable;

public class RatingEvent implements Serializable {

    /**
     * 设置照片评级
     */
    int handle;

    public RatingEvent(int handle) {
        this.handle = handle;
    }

    /**
     * A handle of 5 renders as RatingEvent{handle=5}.
     */
    @Override
    public String toString() {
        return "RatingEvent{" +
                "handle=" + handle +
                '}';
    }

    public int getHandle() {
        return handle;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }
}
