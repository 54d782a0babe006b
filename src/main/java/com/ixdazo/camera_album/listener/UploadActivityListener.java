package com.ixdazo.camera_album.listener;

public interface UploadActivityListener {
    /**
     * 初始化图片数量
     *
     * @param successNum 上传成功的图片数量
     * @param total      相册一共的图片数量
     */
    void initPhotosNum(int successNum, int total);

    /**
     * 读取图片信息
     *
     * @param position position
     */
    default void readImageInfo(int position) {
        // A no-op, so implementers only have to provide initPhotosNum.
        return;
    }
}
