/*
 * Integer codes for a photo's upload progress, running from not uploaded through waiting,
 * downloading, downloaded and uploading to success. Negative codes mark failure and not logged in,
 * and a helper tells whether a state counts as in progress.
 */
package com.ixdazo.camera_album.upload.state;

/**
 * 当前照片的上传状态
 */
public class UploadState {
    //未上传
    public static final int FAST_UPLOAD_DEFAULT = 0;
    //等待上传
    public static final int FAST_UPLOAD_WAITING = 1;
    //正在下载
    public static final int FAST_UPLOAD_DOWNLOADING = 2;
    //下载成功
    public static final int FAST_UPLOAD_DOWNLOADED = 3;
    //正在上传
    public static final int FAST_UPLOAD_UPLOADING = 4;
    //上传成功
    public static final int FAST_UPLOAD_SUCCESS = 5;
    //上传失败
    public static final int FAST_UPLOAD_FAILED = -1;
    //未登录
    public static final int FAST_UPLOAD_NOT_LOGIN = -2;
    //上传需要验证
    public static final int FAST_UPLOAD_NEEDS_ERROR = 6;

    //当前是否属于上传中的状态
    public static boolean isUploading(int upload_state) {
        // Only the four intermediate steps, values 1 through 4, count as in progress. Default 0,
        // success 5, the verification code 6 and the negative codes all return false.
        switch (upload_state) {
            case FAST_UPLOAD_WAITING:
                return true;
            case FAST_UPLOAD_DOWNLOADING:
                return true;
            case FAST_UPLOAD_DOWNLOADED:
                return true;
            case FAST_UPLOAD_UPLOADING:
                return true;
            default:
                return false;
        }
    }
}
