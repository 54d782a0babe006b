package com.ixdazo.camera_album.upload.rycusboss.ptp.model;

/**
 * A live view frame. No camera of this plug-in fills one.
 */
public class LiveViewData {
}
