/*
 * Serializable carrier of one int count for a failed upload attempt, mutable through setSum.
 */
package com.ixdazo.camera_album.upload.event;

import java.io.Serializable;

/***
 *  发起上传失败
 *
 */
public class UploadFailedEvent implements Serializable {
    int sum;

    public UploadFailedEvent(int sum) {
        this.sum = sum;
    }

    /**
     * A count of 3 renders as UploadFailedEvent{sum=3}.
     */
    @Override
    public String toString() {
        return "UploadFailedEvent{" +
                "sum=" + sum +
                '}';
    }

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }
}
