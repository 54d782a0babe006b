/*
 * Holds one photo's data as it passes through CameraManager's download and upload queues: camera
 * handle, ids, size, paths, name, capture date, dimensions, rotation, EXIF map, failure count and
 * album id. Every setter returns the bean itself, so a record is usually built as one chain of
 * calls. Equality depends on the cache path alone, which decides how list lookups and removals in
 * those queues match entries.
 */
package com.ixdazo.camera_album.upload.been;

import java.io.Serializable;
import java.util.Map;

public class UploadPhotoInfoBeen implements Serializable {

    private String timestamp;

    /**
     * CameraHandle
     */
    private int handle;

    private int photoId;

    private int liveId;

    /**
     * 文件大小
     */
    private long fileSize;

    private int stateCode;

    /**
     * 是否第一张图
     */
    private boolean isFirst;
    private String imagePath;
    private String imageName;
    private String captureDate;
    private String imageCachePath;
    /**
     * Width, height and rotation are kept as strings, so callers must parse them before doing
     * arithmetic.
     */
    private String imageWidth;
    private String imageHeight;
    private String rotate;
    /**
     * The setter stores the caller's map reference without copying it, so later changes to that
     * map show through here.
     */
    private Map<String, Object> exifInfos;
    /**
     * Changes only through setFailCount; there is no increment helper, so a retry is recorded as
     * setFailCount(getFailCount() + 1).
     */
    private int failCount;
    private int albumId;
    private int isAllowRaw;

    /**
     * Sets only handle; every other field keeps its Java default (0, false or null) until a setter
     * runs.
     */
    public UploadPhotoInfoBeen(int handle) {
        this.handle = handle;
    }

    public UploadPhotoInfoBeen() {
    }

    /**
     * Prints just the two paths and the name, with imageName shown under the label fileName.
     */
    @Override
    public String toString() {
        return "UploadPhotoInfoBeen{" +
                "imagePath='" + imagePath + '\'' +
                ", fileName='" + imageName + '\'' +
                ", imageCachePath='" + imageCachePath + '\'' +
                '}';
    }

    /**
     * Two beans match only when the argument's imageCachePath is non-null and equal to this one's;
     * no other field counts. With a null cache path nothing matches, not even the same object, so
     * contains or remove on a list only find beans whose cache path has been set.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UploadPhotoInfoBeen)) return false;
        UploadPhotoInfoBeen photoInfoBeen = (UploadPhotoInfoBeen) obj;
        String otherCachePath = photoInfoBeen.getImageCachePath();
        if (otherCachePath != null && otherCachePath.equals(imageCachePath)) return true;
        return false;
    }

    public int getAlbumId() {
        return albumId;
    }

    public String getCaptureDate() {
        return captureDate;
    }

    public Map<String, Object> getExifInfos() {
        return exifInfos;
    }

    public int getFailCount() {
        return failCount;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getHandle() {
        return handle;
    }

    public String getImageCachePath() {
        return imageCachePath;
    }

    public String getImageHeight() {
        return imageHeight;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImageWidth() {
        return imageWidth;
    }

    public int getIsAllowRaw() {
        return isAllowRaw;
    }

    public int getLiveId() {
        return liveId;
    }

    public int getPhotoId() {
        return photoId;
    }

    public String getRotate() {
        return rotate;
    }

    public int getStateCode() {
        return stateCode;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isFirst() {
        return isFirst;
    }

    /**
     * Each setter assigns one field and returns this for chaining, e.g. new
     * UploadPhotoInfoBeen(7).setImageName(name).setFileSize(size).
     */
    public UploadPhotoInfoBeen setAlbumId(int albumId) {
        this.albumId = albumId;
        return this;
    }

    public UploadPhotoInfoBeen setCaptureDate(String captureDate) {
        this.captureDate = captureDate;
        return this;
    }

    public UploadPhotoInfoBeen setExifInfos(Map<String, Object> exifInfos) {
        this.exifInfos = exifInfos;
        return this;
    }

    public UploadPhotoInfoBeen setFailCount(int failCount) {
        this.failCount = failCount;
        return this;
    }

    public UploadPhotoInfoBeen setFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public UploadPhotoInfoBeen setFirst(boolean first) {
        isFirst = first;
        return this;
    }

    public UploadPhotoInfoBeen setHandle(int handle) {
        this.handle = handle;
        return this;
    }

    public UploadPhotoInfoBeen setImageCachePath(String imageCachePath) {
        this.imageCachePath = imageCachePath;
        return this;
    }

    public UploadPhotoInfoBeen setImageHeight(String imageHeight) {
        this.imageHeight = imageHeight;
        return this;
    }

    public UploadPhotoInfoBeen setImageName(String imageName) {
        this.imageName = imageName;
        return this;
    }

    public UploadPhotoInfoBeen setImagePath(String imagePath) {
        this.imagePath = imagePath;
        return this;
    }

    public UploadPhotoInfoBeen setImageWidth(String imageWidth) {
        this.imageWidth = imageWidth;
        return this;
    }

    public UploadPhotoInfoBeen setIsAllowRaw(int isAllowRaw) {
        this.isAllowRaw = isAllowRaw;
        return this;
    }

    public UploadPhotoInfoBeen setLiveId(int liveId) {
        this.liveId = liveId;
        return this;
    }

    public UploadPhotoInfoBeen setPhotoId(int photoId) {
        this.photoId = photoId;
        return this;
    }

    public UploadPhotoInfoBeen setRotate(String rotate) {
        this.rotate = rotate;
        return this;
    }

    public UploadPhotoInfoBeen setStateCode(int stateCode) {
        this.stateCode = stateCode;
        return this;
    }

    public UploadPhotoInfoBeen setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }
}
