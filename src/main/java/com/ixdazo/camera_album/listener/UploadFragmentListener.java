package com.ixdazo.camera_album.listener;

import androidx.fragment.app.Fragment;

import com.ixdazo.camera_album.entity.UploadPhoto;
import com.ixdazo.camera_album.upload.been.UploadPhotoInfoBeen;

public interface UploadFragmentListener {
    /**
     * 添加图片到界面中
     *
     * @param uploadPhoto uploadPhoto
     */
    void addPhotoItem(UploadPhoto uploadPhoto);

    /**
     * 添加缩略图到下载队列
     *
     * @param handler         handler
     * @param isInsertToFirst isInsertToFirst
     */
    default void addDownloadQueue(int handler, boolean isInsertToFirst) {
        // The defaults here are no-ops. Only addPhotoItem and getFragment have to be implemented.
        return;
    }

    /**
     * 添加缩略图到界面
     */

    default void addOtgPhotoItems() {
        return;
    }

    /**
     * 获取Fragment
     * @return Fragment
     */
    Fragment getFragment();

    /**
     * 是否可以继续加载缩略图到界面
     *
     * @return boolean
     */
    default boolean isCanRefreshOtgPhotoItems() {
        // Returns true unless overridden, so callers keep loading thumbnails by default.
        return true;
    }

    /**
     * 刷新相机缩略图
     */
    default void refreshOtgPhotoItems(UploadPhotoInfoBeen uploadPhotoinfoBeen) {
        return;
    }
}
