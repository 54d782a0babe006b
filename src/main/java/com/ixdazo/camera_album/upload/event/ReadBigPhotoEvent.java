/*
 * Serializable carrier that pairs a selected item's handle with the path of its full-size image
 * and an orientation value, all mutable through setters.
 */
package com.ixdazo.camera_album.upload.event;

import java.io.Serializable;

public class ReadBigPhotoEvent implements Serializable {

    String filePath;  //大图
    int handle; //当前选中item
    int orientation; //方向


    /**
     * Takes the int handle first and the path second, unlike the field order; orientation is
     * stored as given with no range check.
     */
    public ReadBigPhotoEvent(int handle,String filePath, int orientation) {
        this.handle = handle;
        this.filePath = filePath;
        this.orientation = orientation;
    }

    @Override
    public String toString() {
        return "ReadBigPhotoEvent{" +
                "handle=" + handle +
                ", filePath='" + filePath + '\'' +
                ", orientation=" + orientation +
                '}';
    }

    public String getFilePath() {
        return filePath;
    }

    public int getHandle() {
        return handle;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

}
