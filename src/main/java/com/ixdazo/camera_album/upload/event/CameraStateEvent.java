/*
 * Wraps one camera connection state code in a serializable event; the constructor sets it and
 * getState reads it back.
 */
package com.ixdazo.camera_album.upload.event;

import java.io.Serializable;

/***
 *  相机连接状态事件，状态码见 {@link com.ixdazo.camera_album.upload.state.CameraState}
 *
 */
public class CameraStateEvent implements Serializable {
    int state;

    public CameraStateEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
