/*
 * Chooses between manual and automatic transfer; CameraManager starts in MANUAL.
 */
package com.ixdazo.camera_album.upload.been;

/**
 * 上传模式
 * 手动传输，和自动传输
 */
public enum UploadMode {
    MANUAL, AUTO
}
