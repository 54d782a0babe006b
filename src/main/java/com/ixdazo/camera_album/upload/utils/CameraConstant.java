/*
 * Declares a class with no fields or methods.
 */
package com.ixdazo.camera_album.upload.utils;

public class CameraConstant {
}
