/*
 * Holds one photo's state through upload: its file paths, an optional decoded bitmap, capture
 * date, size, owning live and album ids, and an upload status with error text and result code.
 * Instances start from one of three partial constructors and are then filled in through setters,
 * most of which return this so calls can chain. Status is read through getPhotoStateText,
 * isUploading and isUploadSuccess, and photos sort by name in descending order.
 */
package com.ixdazo.camera_album.entity;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 上传图片实体类
 */
public class UploadPhoto implements Serializable, Comparable<UploadPhoto> {
    // 图片本地缓存路径
    private String imageCachePath;
    // 图片本地路径
    private String imagePath;
    // 预览图地址
    private String imagePreviewPath;
    // 缩略图地址
    private String imageThumbnailPath;
    // 图片名字
    private String imageName;
    /**
     * Set only by the bitmap constructor or setBitmap; the other constructors leave it null.
     */
    private Bitmap bitmap;
    private String captureDate;
    private int width;
    private int height;
    // 错误信息
    private String error;
    private int photoState = 0;//上传状态  0等待上传 1上传中 2已经上传 3上传失败
    /**
     * Result code paired with photoState; only state 2 with code 0 counts as success in
     * isUploadSuccess.
     */
    private int code;
    private int handler;
    private boolean isReUpload;
    private int liveId;
    private int albumId;
    /**
     * Starts at 0, and no constructor sets it.
     */
    private int fragmentIndex = 0;
    private boolean isChoose = false; // 是否选中
    private boolean isCustomerCameraPhoto = false; // 是否是客户上传相机照片
    // 是否需要移动图片
    private boolean isNeedMove = true;
    private boolean isDel;
    private int orientation;

    public UploadPhoto() {
    }

    /**
     * Builds a photo from a file on disk and its thumbnail; bitmap, size and ids stay at their
     * defaults.
     */
    public UploadPhoto(String imageName, int handler, String imagePath, String imageThumbnailPath) {
        this.imageName = imageName;
        this.handler = handler;
        this.imagePath = imagePath;
        this.imageThumbnailPath = imageThumbnailPath;
    }

    /**
     * @param handler   处理标识
     * @param bitmap    Bitmap
     * @param imageName ImageName
     */
    public UploadPhoto(int handler, Bitmap bitmap, String captureData, String imageName, int width, int height) {
        // Builds a photo from an in-memory bitmap; the captureData argument fills captureDate, and
        // no file path is set.
        this.handler = handler;
        this.bitmap = bitmap;
        this.captureDate = captureData;
        this.imageName = imageName;
        this.width = width;
        this.height = height;
    }

    /**
     * Builds a photo already tied to a live id and an album id, with a local path but no
     * thumbnail.
     */
    public UploadPhoto(int live_id, int album_id, String imagePath, String imageName, int handler) {
        this.liveId = live_id;
        this.albumId = album_id;
        this.imagePath = imagePath;
        this.imageName = imageName;
        this.handler = handler;
    }

    @Override
    public String toString() {
        // Lists paths, name, error, ids and status fields; bitmap, size, capture date and the
        // boolean flags are left out.
        return "UploadPhoto{" +
                "imageCachePath=" + imageCachePath +
                ", imagePath='" + imagePath + '\'' +
                ", previewImagePath='" + imagePreviewPath + '\'' +
                ", imageThumbnailPath='" + imageThumbnailPath + '\'' +
                ", imageName='" + imageName + '\'' +
                ", error='" + error + '\'' +
                ", liveId=" + liveId +
                ", albumId=" + albumId +
                ", photoState=" + photoState +
                ", code=" + code +
                ", handler=" + handler +
                '}';
    }

    @Override
    public int compareTo(UploadPhoto o) {
        // Compares the other photo's name to this one, which reverses natural String order so
        // sorting gives descending names: for "IMG_2" and "IMG_1", "IMG_2" sorts first. Both
        // imageName values must be non-null, or compareTo throws NullPointerException.
        return o.imageName.compareTo(this.imageName);
    }

    public int getAlbumId() {
        return albumId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getCaptureDate() {
        return captureDate;
    }

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public int getFragmentIndex() {
        return fragmentIndex;
    }

    public int getHandler() {
        return handler;
    }

    public int getHeight() {
        return height;
    }

    public String getImageCachePath() {
        return imageCachePath;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImagePreviewPath() {
        return imagePreviewPath;
    }

    public String getImageThumbnailPath() {
        return imageThumbnailPath;
    }

    public int getLiveId() {
        return liveId;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getPhotoState() {
        return photoState;
    }

    public String getPhotoStateText() {
        // Maps the numeric state to a display label; any value outside 1 to 3, including 0, reads
        // as waiting.
        switch (photoState) {
            case 2:
                return "已上传";
            case 1:
                return "上传中";
            case 3:
                return "上传失败";
            case 0:
            default:
                return "等待上传";
        }
    }

    public int getWidth() {
        return width;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public boolean isCustomerCameraPhoto() {
        return isCustomerCameraPhoto;
    }

    public boolean isDel() {
        return isDel;
    }

    public boolean isNeedMove() {
        return isNeedMove;
    }

    public boolean isReUpload() {
        return isReUpload;
    }

    public boolean isUploadSuccess() {
        // Both checks are needed: a photo in state 2 whose code is non-zero is not reported as a
        // success.
        return photoState == 2 && code == 0;
    }

    public boolean isUploading() {
        return photoState == 1;
    }

    public UploadPhoto setAlbumId(int albumId) {
        this.albumId = albumId;
        return this;
    }

    public UploadPhoto setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public UploadPhoto setCaptureDate(String captureDate) {
        this.captureDate = captureDate;
        return this;
    }

    public UploadPhoto setChoose(boolean choose) {
        isChoose = choose;
        return this;
    }

    public UploadPhoto setCode(int code) {
        this.code = code;
        return this;
    }

    public UploadPhoto setCustomerCameraPhoto(boolean customerCameraPhoto) {
        isCustomerCameraPhoto = customerCameraPhoto;
        return this;
    }

    public UploadPhoto setDel(boolean del) {
        isDel = del;
        return this;
    }

    public UploadPhoto setError(String error) {
        this.error = error;
        return this;
    }

    public UploadPhoto setFragmentIndex(int fragmentIndex) {
        this.fragmentIndex = fragmentIndex;
        return this;
    }

    public UploadPhoto setHandler(int handler) {
        this.handler = handler;
        return this;
    }

    public UploadPhoto setHeight(int height) {
        this.height = height;
        return this;
    }

    public UploadPhoto setImageCachePath(String imageCachePath) {
        this.imageCachePath = imageCachePath;
        return this;
    }

    public UploadPhoto setImageName(String imageName) {
        this.imageName = imageName;
        return this;
    }

    public UploadPhoto setImagePath(String imagePath) {
        this.imagePath = imagePath;
        return this;
    }

    public UploadPhoto setImagePreviewPath(String imagePreviewPath) {
        this.imagePreviewPath = imagePreviewPath;
        return this;
    }

    /**
     * Unlike the other setters this returns nothing, so it cannot sit in the middle of a chain.
     */
    public void setImageThumbnailPath(String imageThumbnailPath) {
        this.imageThumbnailPath = imageThumbnailPath;
    }

    public UploadPhoto setLiveId(int liveId) {
        this.liveId = liveId;
        return this;
    }

    public UploadPhoto setNeedMove(boolean needMove) {
        isNeedMove = needMove;
        return this;
    }

    public UploadPhoto setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    /**
     * No range check is made: values other than 0 to 3 are stored as given and show the waiting
     * label.
     */
    public UploadPhoto setPhotoState(int photoState) {
        this.photoState = photoState;
        return this;
    }

    public UploadPhoto setReUpload(boolean reUpload) {
        isReUpload = reUpload;
        return this;
    }

    public UploadPhoto setWidth(int width) {
        this.width = width;
        return this;
    }
}
