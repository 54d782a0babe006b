/*
 * Serializable carrier of an upload state code, the handle of the item it concerns and a progress
 * value, with a short constructor for state-only events.
 */
package com.ixdazo.camera_album.upload.event;

import java.io.Serializable;

/***
 *  上传状态事件
 *
 */
public class UploadStateEvent implements Serializable {
    int state;
    int handle;
    int progress;

    /**
     * Leaves handle and progress at Java's default of 0, so readers cannot tell this form from an
     * event about handle 0 at progress 0.
     */
    public UploadStateEvent(int state) {
        this.state = state;
    }

    public UploadStateEvent(int handle, int state, int progress) {
        this.handle = handle;
        this.state = state;
        this.progress = progress;
    }

    @Override
    public String toString() {
        return "UploadProgressEvent{" +
                "handle=" + handle +
                ", state=" + state +
                ", progress=" + progress +
                '}';
    }

    public int getHandle() {
        return handle;
    }

    public int getProgress() {
        return progress;
    }

    public int getState() {
        return state;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setState(int state) {
        this.state = state;

    }
}
