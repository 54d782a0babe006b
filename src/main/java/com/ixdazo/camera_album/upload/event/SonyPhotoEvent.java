/*
 * Serializable carrier for one photo's file path, file name, thumbnail path, item handle and
 * original size, each exposed through a getter and a setter.
 */
package com.ixdazo.camera_album.upload.event;

import java.io.Serializable;

/***
 *  发现新照片
 *
 */
public class SonyPhotoEvent implements Serializable {
    String filePath;
    String fileName;
    String thumbnailPath;
    int handle;
    long originalSize; //原图大小

    /**
     * Argument order is path, thumbnail path, file name, size, handle, which differs from the
     * field order; the three String parameters can be swapped without a compile error, so callers
     * must match positions exactly.
     */
    public SonyPhotoEvent(String path, String thumbnailPath, String fileName, long size, int handle) {
        this.filePath = path;
        this.thumbnailPath = thumbnailPath;
        this.fileName = fileName;
        this.originalSize = size;
        this.handle = handle;
    }

    /**
     * Lists all five fields with the strings in single quotes, so a null path shows as
     * filePath='null'.
     */
    @Override
    public String toString() {
        return "SonyHasPhotoEvent{" +
                "fileName='" + fileName + '\'' +
                ", filePath='" + filePath + '\'' +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                ", handle=" + handle +
                ", originalSize=" + originalSize +
                '}';
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getHandle() {
        return handle;
    }

    public long getOriginalSize() {
        return originalSize;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }

    public void setOriginalSize(long originalSize) {
        this.originalSize = originalSize;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
