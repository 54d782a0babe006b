/*
 * Serializable carrier for a camera's product name, set only through the constructor since the
 * class has no setter.
 */
package com.ixdazo.camera_album.upload.event;

import java.io.Serializable;

/***
 *  相机事件
 *
 */
public class CameraInfoEvent implements Serializable {


    /**
     * 相机model
     */
    String productName;

    public CameraInfoEvent(String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }

}
