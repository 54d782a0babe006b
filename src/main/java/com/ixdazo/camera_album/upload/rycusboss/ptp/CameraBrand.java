/*
 * Fixed set of brand constants including NONE; reordering them changes each ordinal() value.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp;

/**
 * 支持的相机品牌
 */
public enum CameraBrand {
  EOS,
  NIKON,
  SONY,
  PANASONIC,
  NONE
}
