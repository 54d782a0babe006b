package com.ixdazo.camera_album.upload.rycusboss.ptp;

/**
 * An autofocus point of the live view. No camera of this plug-in reports any.
 */
public class FocusPoint {
}
