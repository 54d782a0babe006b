/*
 * Serializable carrier linking a preview image path and a thumbnail path to a file name and item
 * handle; unlike most of the event classes here its fields are private, so other classes reach
 * them only through the accessors.
 */
package com.ixdazo.camera_album.upload.event;

import java.io.Serializable;

public class SonyPreviewEvent implements Serializable {
    private String previewPath;
    private String thumbnailPath;
    private String fileName;
    private int handle;

    /**
     * Three String parameters in a row (preview, thumbnail, file name) mean a swapped argument
     * still compiles; the handle comes last.
     */
    public SonyPreviewEvent(String previewPath, String thumbnailPath, String fileName, int handle) {
        this.previewPath = previewPath;
        this.thumbnailPath = thumbnailPath;
        this.fileName = fileName;
        this.handle = handle;
    }

    @Override
    public String toString() {
        // Quotes each string field and appends the handle unquoted.
        return "SonyPreviewEvent{" +
                "previewPath='" + previewPath + '\'' +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                ", fileName='" + fileName + '\'' +
                ", handle=" + handle +
                '}';
    }

    public String getFileName() {
        return fileName;
    }

    public int getHandle() {
        return handle;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
