/*
 * Serializable pair of an integer storage id and a text label, built either with the two-argument
 * constructor or empty and then filled through the setters; all fields stay mutable.
 */
package com.ixdazo.camera_album.upload.been;

import java.io.Serializable;

public class StorageInfoBean implements Serializable {

    private int storageId;
    private String storageLabel;

    public StorageInfoBean(int storageId, String storageLabel) {
        this.storageId = storageId;
        this.storageLabel = storageLabel;
    }

    public StorageInfoBean() {
    }

    public int getStorageId() {
        return storageId;
    }

    public String getStorageLabel() {
        return storageLabel;
    }

    public void setStorageId(int storageId) {
        this.storageId = storageId;
    }

    public void setStorageLabel(String storageLabel) {
        this.storageLabel = storageLabel;
    }
}
