/*
 * Integer status codes for reading photos from a camera. Values of 100 and above report progress
 * or success. Negative values report no storage card, empty image data, read failures or bad image
 * info.
 */
package com.ixdazo.camera_album.upload.state;

public interface ReadCameraState {
    //读取照片句柄成功状态码
    int READ_CAMERA_HANDLES_SUCCESS = 100;
    //更新交互板分组
    int READ_CAMERA_THUMBNAIL_OBJECT_ADD = 101;

    //读取缩略图开始
    int READ_CAMERA_THUMBNAIL_START = 102;
    //读取缩略图完成
    int READ_CAMERA_THUMBNAIL_SUCCESS = 103;

    //读取全部照片成功状态码
    int READ_CAMERA_STORAGE_SUCCESS = 105;

    //读取没有存储卡
    int READ_CAMERA_NO_STORAGE = -102;

    //读取图片无数据
    int READ_CAMERA_NO_DATA = -103;

    /**
     * 索尼相机在读取存储卡状态时, 无存储卡
     */
    int READ_CAMERA_NO_STORAGE_SONY = -104;

    //读取失败
    int READ_CAMERA_ERROR = -106;

    //获取照片具体信息异常
    int READ_CAMERA_IMAGE_INFO_ERROR = -107;


}
