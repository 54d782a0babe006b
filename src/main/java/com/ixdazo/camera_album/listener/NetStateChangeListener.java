package com.ixdazo.camera_album.listener;

import com.blankj.utilcode.util.NetworkUtils;

/**
 * 网络状态改变监听
 */
public interface NetStateChangeListener {
    /**
     * 网络已经连接
     *
     * @param networkType networkType
     */
    void onNetConnected(NetworkUtils.NetworkType networkType);

    /**
     * 网络断开了
     */
    void onNetDisconnected();
}
