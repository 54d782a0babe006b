/*
 * Serializable carrier of a thumbnail-fetch state code together with the handle of the item it
 * concerns, both plain ints with setters.
 */
package com.ixdazo.camera_album.upload.event;

import java.io.Serializable;

public class ReadThumbnailEvent implements Serializable {

    /**
     * 拉取缩略图事件
     */
    int state;
    int handle;

    /**
     * State comes before handle, so two int arguments passed in the wrong order still compile.
     */
    public ReadThumbnailEvent(int state, int handle) {
        this.state = state;
        this.handle = handle;
    }

    @Override
    public String toString() {
        return "ReadThumbnailEvent{" +
                "state=" + state +
                '}';
    }

    public int getHandle() {
        return handle;
    }

    public int getState() {
        return state;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }

    public void setState(int state) {
        this.state = state;
    }
}
