/*
 * Serializable carrier of a single int held in a private field.
 */
package com.ixdazo.camera_album.upload.event;

import java.io.Serializable;

public class UploadPhotoEvent implements Serializable {
    /**
     * 当前上传的项目索引号
     */
    private int handler;

    public UploadPhotoEvent(int handler) {
        this.handler = handler;
    }

    public int getHandler() {
        return handler;
    }

    /**
     * Returns this for chaining, e.g. new UploadPhotoEvent(0).setHandler(4) yields an event
     * holding 4.
     */
    public UploadPhotoEvent setHandler(int handler) {
        this.handler = handler;
        return this;
    }
}
