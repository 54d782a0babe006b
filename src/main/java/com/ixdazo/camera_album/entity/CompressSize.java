/*
 * Three compression levels, ordered from speed to high.
 */
package com.ixdazo.camera_album.entity;

/**
 * 压缩等级
 */
public enum CompressSize {
    SPEED,
    STANDARD,
    HIGH
}
