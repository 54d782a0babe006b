/*
 * Process-wide holder of camera-session state shared by the upload code: connection flag, camera
 * brand and names, compatibility settings, selected storage, upload mode, file directories and the
 * concurrent handle lists, queues and maps that other components read and mutate through the
 * getters. getInstance lazily creates the single instance. init(Context) stores the context,
 * builds and creates the directories and reloads the saved compatibility flag, so the path getters
 * return null until it runs. setNotificationRes supplies the title and icons that sendNotification
 * uses to put a service into the foreground, and clearAll resets part of the per-connection state.
 */
package com.ixdazo.camera_album.upload.camera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.blankj.utilcode.util.FileUtils;
import com.ixdazo.camera_album.entity.CompressSize;
import com.ixdazo.camera_album.entity.UploadPhoto;
import com.ixdazo.camera_album.upload.been.StorageInfoBean;
import com.ixdazo.camera_album.upload.been.UploadMode;
import com.ixdazo.camera_album.upload.been.UploadPhotoInfoBeen;
import com.ixdazo.camera_album.upload.rycusboss.ptp.CameraBrand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 相机控制类，单例模式
 */

public class CameraManager {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile CameraManager sInstance = null;
    private boolean isConnected;
    private String notificationTitle;
    private String notificationSubTitle;
    /**
     * Drawable resource ids read by sendNotification: the small icon is required by the
     * notification builder, and the large one is decoded into a bitmap.
     */
    private int smallIcon, largeIcon;
    private String appId = "";
    /**
     * Set by init or setNotificationRes; sendNotification and isEffectiveAppId throw
     * NullPointerException while it is null, and the preference methods skip their work.
     */
    private Context context;
    private List<UploadPhoto> medias;
    private CompressSize quality;
    /**
     * Absolute directory paths, each ending in a separator so file names can be appended: the
     * photo and thumbnail folders sit under the external files directory, while their cache twins
     * and the preview folder sit under the cache directory.
     */
    private String filePathPhoto;
    private String filePathPhotoCache;
    private String filePathThumbnailPhoto;
    private String filePathThumbnailPhotoCache;
    private String filePathPhotoPreview;
    private boolean needCompress = true;
    //兼容模式
    private boolean compatibilityMode = false;
    /**
     * Compatibility-mode timing: a retry count of 3, 2000 ms between retries and 1500 ms for the
     * device to settle; only getters expose them.
     */
    private int compatRetryCount = 3;
    private long compatRetryDelayMs = 2000L;
    private long compatDeviceStabilizeMs = 1500L;

    private CameraBrand cameraBrand = CameraBrand.NONE;
    private String cameraProductName;
    private String cameraModel;

    /**
     * Preferences file and key under which setCompatibilityMode saves the flag and
     * loadCompatibilityMode reads it back.
     */
    private static final String PREFS_NAME = "camera_album_prefs";
    private static final String KEY_COMPAT_MODE = "compatibility_mode";

    /**
     * This field and the other collections below are returned by reference through the getters, so
     * callers change this shared state directly.
     */
    private final List<Integer> localHandleList = new CopyOnWriteArrayList<>();
    /**
     * A set, so adding a handle that is already present leaves it unchanged.
     */
    private final Set<Integer> retrieveHandleList = new CopyOnWriteArraySet<>();
    /**
     * Storages reported for the connection; clearAll empties it, while the chosen entry is held
     * separately in mStorageInfo.
     */
    private final List<StorageInfoBean> storageInfoList = new ArrayList<>();
    /**
     * ConcurrentHashMap, so neither keys nor values may be null here or in photoListStateMap.
     */
    private final Map<Integer, UploadPhoto> photoInfos = new ConcurrentHashMap<>();
    private final List<UploadPhotoInfoBeen> downloadQueue = new CopyOnWriteArrayList<>();
    /**
     * FIFO queue without blocking: poll returns null when it is empty instead of waiting.
     */
    private final ConcurrentLinkedQueue<UploadPhotoInfoBeen> uploadQueue = new ConcurrentLinkedQueue<>();
    private final Map<Integer, Integer> photoListStateMap = new ConcurrentHashMap<>();

    /**
     * MANUAL until setUploadMode changes it; isAutoUpload and isSonyAndAutoUpload read it.
     */
    private UploadMode uploadMode = UploadMode.MANUAL;

    /**
     * The unsynchronized check skips the lock once the instance exists; the second check inside
     * the lock stops two threads that both saw null from each creating an instance.
     */
    public static CameraManager getInstance() {
        if (null == sInstance) {
            synchronized (CameraManager.class) {
                if (null == sInstance) {
                    sInstance = new CameraManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Private so instances come only from getInstance; the default subtitle set here is replaced
     * by setNotificationRes.
     */
    private CameraManager() {
        this.quality = CompressSize.STANDARD;
        this.notificationSubTitle = "相机连接服务正在运行";
    }

    /**
     * Example: a cache directory of /x/cache gives filePathPhotoCache = /x/cache/CameraPhoto/.
     */
    public void init(Context context) {
        filePathPhoto = context.getExternalFilesDir(null).getAbsoluteFile() + File.separator + "CameraPhoto" + File.separator;
        filePathPhotoCache = context.getCacheDir().getPath() + File.separator + "CameraPhoto" + File.separator;
        filePathThumbnailPhoto = context.getExternalFilesDir(null).getAbsoluteFile() + File.separator + "CameraThumbnailPhoto" + File.separator;
        filePathThumbnailPhotoCache = context.getCacheDir().getPath() + File.separator + "CameraThumbnailPhoto" + File.separator;
        filePathPhotoPreview = context.getCacheDir().getPath() + File.separator + "preview" + File.separator;
        // Assigned before loadCompatibilityMode, which does nothing while context is null; moving
        // it below that call could leave the flag unread on the first init.
        this.context = context;
        // createOrExistsDir keeps directories that already exist, so calling init again leaves
        // stored files in place.
        FileUtils.createOrExistsDir(filePathPhoto);
        FileUtils.createOrExistsDir(filePathPhotoCache);
        FileUtils.createOrExistsDir(filePathThumbnailPhoto);
        FileUtils.createOrExistsDir(filePathThumbnailPhotoCache);
        FileUtils.createOrExistsDir(filePathPhotoPreview);
        loadCompatibilityMode();
    }

    public boolean isEffective() {
        return true;
    }

    public boolean isEffectiveAppId() {
        return this.context.getPackageName().equals(appId);
    }

    /**
     * Registers a channel whose id is the package name, then calls startForeground on the given
     * service with a notification built from the fields set by setNotificationRes. Registering an
     * existing channel id again only updates that channel, so repeated calls are allowed.
     */
    public void sendNotification(Service service) {
        String channelId = this.context.getPackageName();
        NotificationChannel channel = new NotificationChannel(channelId, "Camera", NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        // startForeground needs a non-zero notification id.
        service.startForeground(1001, new Notification.Builder(this.context, channelId)
                .setAutoCancel(true)
                .setContentTitle(notificationTitle)
                .setContentText(notificationSubTitle)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), largeIcon))
                .build());
    }

    public StorageInfoBean getStorageInfo() {
        return mStorageInfo;
    }

    /**
     * Storage chosen for the connection; it stays null until setStorageInfo runs, and clearAll
     * does not reset it.
     */
    private StorageInfoBean mStorageInfo;

    /**
     * Returns the live collection, not a copy, as do the other collection getters below.
     */
    public List<Integer> getLocalHandleList() {
        return localHandleList;
    }

    public Set<Integer> getRetrieveHandleList() {
        return retrieveHandleList;
    }

    public List<StorageInfoBean> getStorageInfoList() {
        return storageInfoList;
    }

    public List<UploadPhotoInfoBeen> getDownloadQueue() {
        return downloadQueue;
    }

    public ConcurrentLinkedQueue<UploadPhotoInfoBeen> getUploadQueue() {
        return uploadQueue;
    }

    public Map<Integer, Integer> getPhotoListStateMap() {
        return photoListStateMap;
    }

    public Map<Integer, UploadPhoto> getPhotoInfos() {
        return photoInfos;
    }

    public CameraManager setConnected(boolean connected) {
        isConnected = connected;
        return this;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public CameraManager setUploadMode(UploadMode uploadMode) {
        this.uploadMode = uploadMode;
        return this;
    }

    /**
     * True only when the mode is AUTO and cameraBrand equals the brand constant tested here; any
     * other brand, including NONE, gives false.
     */
    public boolean isSonyAndAutoUpload() {
        return uploadMode == UploadMode.AUTO && cameraBrand == CameraBrand.SONY;
    }

    public boolean isAutoUpload() {
        return uploadMode == UploadMode.AUTO;
    }
    public CameraManager setMedias(List<UploadPhoto> medias) {
        this.medias = medias;
        return this;
    }

    public boolean isCompatibilityMode() {
        return compatibilityMode;
    }

    /**
     * The in-memory flag changes at once. It is saved only when a context exists, and apply()
     * writes the file in the background while later reads of the same preferences already see the
     * new value.
     */
    public void setCompatibilityMode(boolean compatibilityMode) {
        this.compatibilityMode = compatibilityMode;
        if (this.context != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_COMPAT_MODE, compatibilityMode)
                    .apply();
        }
    }


    //读取保存的兼容模式
    public void loadCompatibilityMode() {
        // Falls back to false when nothing is saved; without a context the current value is left
        // as it is.
        if (this.context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            this.compatibilityMode = prefs.getBoolean(KEY_COMPAT_MODE, false);
        }
    }

    /**
     * Empties the handle list, storage list, download queue and state map and drops the product
     * name. retrieveHandleList, uploadQueue, photoInfos, mStorageInfo and cameraModel keep their
     * contents, since the name is assigned directly rather than through
     * setCameraProductName(null).
     */
    public void clearAll() {
        localHandleList.clear();
        storageInfoList.clear();
        downloadQueue.clear();
        photoListStateMap.clear();
        cameraProductName = null;
    }

    public CameraManager setStorageInfo(StorageInfoBean storageInfo) {
        mStorageInfo = storageInfo;
        return this;
    }

    /**
     * Also replaces the stored context, so sendNotification and preference access use the context
     * passed here; the directory paths built by init stay unchanged.
     */
    public void setNotificationRes(Context context, String title, String subTitle, int smallIcon, int largeIcon) {
        this.context = context;
        this.notificationTitle = title;
        this.notificationSubTitle = subTitle;
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
    }

    public boolean needCompress() {
        return needCompress;
    }

    public void setNeedCompress(boolean needCompress) {
        this.needCompress = needCompress;
    }

    public CameraManager setCameraBrand(CameraBrand cameraBrand) {
        this.cameraBrand = cameraBrand;
        return this;
    }

    public CameraBrand getCameraBrand() {
        return cameraBrand;
    }

    public String getCameraModel() {
        return cameraModel;
    }

    /**
     * A null name also clears cameraModel, while a non-null name leaves the model as it was.
     */
    public CameraManager setCameraProductName(String cameraProductName) {
        this.cameraProductName = cameraProductName;
        if (cameraProductName == null) {
            cameraModel = null;
        }
        return this;
    }

    public void setCameraModel(String cameraModel) {
        this.cameraModel = cameraModel;
    }

    public String getCameraProductName() {
        return cameraProductName;
    }

    public long getCompatDeviceStabilizeMs() {
        return compatDeviceStabilizeMs;
    }

    public int getCompatRetryCount() {
        return compatRetryCount;
    }

    public long getCompatRetryDelayMs() {
        return compatRetryDelayMs;
    }

    public Context getContext() {
        return context;
    }

    public List<UploadPhoto> getMedias() {
        return medias;
    }

    public CompressSize getQuality() {
        return quality;
    }

    public String getFilePathPhoto() {
        return filePathPhoto;
    }

    public String getFilePathPhotoCache() {
        return filePathPhotoCache;
    }

    public String getFilePathThumbnailPhoto() {
        return filePathThumbnailPhoto;
    }

    public String getFilePathThumbnailPhotoCache() {
        return filePathThumbnailPhotoCache;
    }

    public String getFilePathPhotoPreview() {
        return filePathPhotoPreview;
    }

    /**
     * These setters only replace the path string; unlike init, they do not create the directory.
     */
    public void setFilePathPhoto(String filePathPhoto) {
        this.filePathPhoto = filePathPhoto;
    }

    public void setFilePathPhotoCache(String filePathPhotoCache) {
        this.filePathPhotoCache = filePathPhotoCache;
    }

    public void setFilePathThumbnailPhoto(String filePathThumbnailPhoto) {
        this.filePathThumbnailPhoto = filePathThumbnailPhoto;
    }

    public void setFilePathThumbnailPhotoCache(String filePathThumbnailPhotoCache) {
        this.filePathThumbnailPhotoCache = filePathThumbnailPhotoCache;
    }

    public void setFilePathPhotoPreview(String filePathPhotoPreview) {
        this.filePathPhotoPreview = filePathPhotoPreview;
    }

}
