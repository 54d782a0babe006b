package com.ixdazo.camera_album.upload.state;

/**
 * 相机界面更新状态
 */
public class CameraState {
    //连接相机
    public static final int CAMERA_START = 0;
    //断开相机
    public static final int CAMERA_STOP = 2;
    //连接相机未找到
    public static final int CAMERA_NOT_FOUND = 1;
    //其他错误, 包括权限未授予等
    public static final int CAMERA_ERROR = 3;

    /**
     * 索尼相机 引导权限后, 检查插拔线, 打开了权限, 但是没有连接成功相机.
     */
    public static final int CAMERA_NOT_FOUND_SONY = 5;

    /**
     * 索尼相机 连接相机时权限异常, 比如后台连接刚断开, 之后连接
     */
    public static final int CAMERA_ERROR_SONY = 6;
    /**
     * 索尼相机 连接了再拔
     */
    public static final int CAMERA_USB_BREAK = 7;
    /**
     * 索尼相机 成功连接相机
     */
    public static final int CAMERA_CONNECT_SUCCESS_SONY = 8;

}
