/*
 * Connects a camera-connection service to Flutter over the "camera_album" method channel. Calls
 * from Dart are handled in onMethodCall, and EventBus subscribers turn camera-state, thumbnail,
 * big-photo and Sony events into invokeMethod calls back to Dart. Photo data lives in
 * CameraManager's handle list, photo-info map and state map; both paths read these, and several
 * handlers change them. The foreground CameraService is started when the plugin attaches, but it
 * is bound only later, through conneceService, connectCamera or a non-PTP SonyAutoEvent.
 * uploadBinder is non-null only from onServiceConnected until dispose or a service disconnect, and
 * sentHandles is shared by the thumbnail and big-photo handlers to keep one count cycle from
 * sending the same photo twice.
 */
package com.ixdazo.camera_album;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ixdazo.camera_album.brand.BrandHandler;
import com.ixdazo.camera_album.brand.BrandRegistry;
import com.ixdazo.camera_album.entity.UploadPhoto;
import com.ixdazo.camera_album.thread.ThreadPool;
import com.ixdazo.camera_album.upload.been.UploadMode;
import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.camera.CameraService;
import com.ixdazo.camera_album.upload.event.CameraStateEvent;
import com.ixdazo.camera_album.upload.event.RatingEvent;
import com.ixdazo.camera_album.upload.event.ReadBigPhotoEvent;
import com.ixdazo.camera_album.upload.event.ReadThumbnailEvent;
import com.ixdazo.camera_album.upload.event.SonyAutoEvent;
import com.ixdazo.camera_album.upload.event.SonyPhotoEvent;
import com.ixdazo.camera_album.upload.event.SonyPreviewEvent;
import com.ixdazo.camera_album.upload.state.CameraState;
import com.ixdazo.camera_album.upload.state.ReadCameraState;
import com.ixdazo.camera_album.util.AppUtils;
import com.ixdazo.camera_album.util.PermissionsUtil;
import com.ixdazo.camera_album.utils.log.XLog;
import com.hjq.toast.ToastUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * CameraAlbumPlugin - Flutter plugin for camera management
 */
public class CameraAlbumPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private final String TAG = "CameraAlbumPlugin";
    private MethodChannel channel;
    private FlutterPluginBinding pluginBinding;
    /**
     * This class only clears this list, in clearData; the photo data sent to Flutter is read from
     * CameraManager instead.
     */
    private List<UploadPhoto> photoList = new ArrayList<>();
    /**
     * Set on CAMERA_START and reset on stop or USB break, while status replies such as
     * startCameraService ask mCameraManager.isConnected() instead.
     */
    private boolean isConnected = false;

    // 已发送过照片信息的 handle，避免重复发送
    private Set<Integer> sentHandles = new HashSet<>();

    private CameraManager mCameraManager;
    private Intent mCameraServiceIntent;
    /**
     * Non-null only while bound; each use of it below is guarded by a null check, and it also
     * decides whether conneceService and connectCamera bind again.
     */
    private CameraService.UploadBinder uploadBinder;
    /**
     * Last activity reported by the lifecycle callbacks, used for permission requests and as the
     * license-check context; null once that activity pauses, stops or is destroyed.
     */
    private Activity currentActivity;

    /**
     * Points currentActivity at the activity most recently created, started or resumed, and clears
     * it only when that same activity pauses, stops or is destroyed, so an older activity's late
     * callbacks cannot clear a newer one. Example: A resumes, then B starts; A's onActivityStopped
     * leaves B in place because B is not A.
     */
    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    };

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        Log.d(TAG, "onAttachedToEngine");
        this.pluginBinding = flutterPluginBinding;
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "camera_album");
        this.channel.setMethodCallHandler(this);

        mCameraManager = CameraManager.getInstance();
        mCameraManager.init(flutterPluginBinding.getApplicationContext());
        mCameraManager.setNotificationRes(
            flutterPluginBinding.getApplicationContext(),
            "云享传", "相机连接服务正在运行",
            R.drawable.ic_notification, R.drawable.ic_notification
        );

        // An Android app's application context is its Application instance, so this cast holds;
        // the Application is needed for toasts and for registering lifecycle callbacks.
        Application application = (Application) flutterPluginBinding.getApplicationContext();
        ToastUtils.init(application);
        mCameraServiceIntent = new Intent(flutterPluginBinding.getApplicationContext(), CameraService.class);
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        // EventBus throws if the same subscriber is registered twice, so this check prevents an
        // error if this instance is attached again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // This only starts the foreground service; binding waits until conneceService or
        // connectCamera runs.
        startService();
    }

    /**
     * Binds with BIND_AUTO_CREATE only when no binder is held. The bind is asynchronous, so
     * uploadBinder stays null until serviceConnection.onServiceConnected runs.
     */
    private void conneceService() {
        if (uploadBinder == null) {
            pluginBinding.getApplicationContext().bindService(
                new Intent(pluginBinding.getApplicationContext(), CameraService.class),
                serviceConnection, Context.BIND_AUTO_CREATE
            );
        }
    }

    /**
     * Drops the binding and cancels pending work through dispose, then starts the foreground
     * service again 200 ms later on the main looper. A new binding still has to come from
     * conneceService or connectCamera.
     */
    private void unconneceService() {
        try {
            dispose();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(this::startService, 200);
        } catch (Exception e) {
            // Ignore exception when unbinding service
        }
    }

    /**
     * True when the brand handler for the current brand does not use MTP mode, or when the manager
     * reports Sony auto-upload; false when the manager or the handler is missing. Example: an MTP
     * brand without Sony auto-upload gives !true || false, which is false.
     */
    private boolean isPtpMode() {
        if (mCameraManager == null) return false;
        BrandHandler h = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
        if (h == null) return false;
        return !h.usesMtpMode() || mCameraManager.isSonyAndAutoUpload();
    }

    //相机状态
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraStatesEvent(CameraStateEvent event) {
        // Each listed state sends onCameraStateChanged with a state string; any state not listed
        // here sends nothing.
        Map<String, Object> data = new HashMap<>();
        switch (event.getState()) {
            case CameraState.CAMERA_START:
                isConnected = true;
                data.put("state", "connected");
                // Brand-specific extras are added to the connected payload only when the registry
                // has a handler for the brand.
                BrandHandler h = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
                if (h != null) h.appendConnectionStateExtras(data, mCameraManager);
                channel.invokeMethod("onCameraStateChanged", data);
                break;
            case CameraState.CAMERA_STOP:
            case CameraState.CAMERA_USB_BREAK:
                // A stop and a USB break both clear the photo data first, so Flutter receives
                // onDataCleared before the disconnected state. After that, the binding is dropped
                // and the service is restarted.
                isConnected = false;
                clearData();
                data.put("state", "disconnected");
                channel.invokeMethod("onCameraStateChanged", data);
                unconneceService();
                break;
            case CameraState.CAMERA_ERROR:
                data.put("state", "error");
                channel.invokeMethod("onCameraStateChanged", data);
                break;
            case CameraState.CAMERA_NOT_FOUND_SONY:
                data.put("state", "sony_not_found");
                channel.invokeMethod("onCameraStateChanged", data);
                break;
            case CameraState.CAMERA_ERROR_SONY:
                data.put("state", "sony_error");
                channel.invokeMethod("onCameraStateChanged", data);
                break;
            // Unlike CAMERA_START, this payload sets isPtp to true and carries the product name
            // and model directly, without brand extras.
            case CameraState.CAMERA_CONNECT_SUCCESS_SONY:
                data.put("state", "ptp_connected");
                data.put("cameraProductName", mCameraManager.getCameraProductName());
                data.put("cameraModel", mCameraManager.getCameraModel());
                data.put("isPtp", true);
                channel.invokeMethod("onCameraStateChanged", data);
                break;
        }
    }

    /**
     * Convert Bitmap to byte array
     * @param bitmap Bitmap object
     * @return byte array, or null if bitmap is null or conversion fails
     */
    private byte[] bitmapToBytes(android.graphics.Bitmap bitmap) {
        // A recycled bitmap cannot be compressed, so it is rejected up front, the same as null.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            // Compresses to JPEG at quality 80; the channel's standard codec delivers the byte
            // array to Dart as a byte list.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            Log.w(TAG, "bitmapToBytes failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 将 UploadPhoto 对象转换为 Map 对象
     */
    private Map<String, Object> photoToMap(UploadPhoto photo) {
        // Copies each field Flutter reads into a map the codec can carry. The handle entry comes
        // from the photo itself, and callers that know the map key overwrite it with that key.
        Map<String, Object> photoData = new HashMap<>();
        photoData.put("liveId", photo.getLiveId());
        photoData.put("albumId", photo.getAlbumId());
        photoData.put("imagePath", photo.getImagePath());
        photoData.put("imagePreviewPath", photo.getImagePreviewPath());
        photoData.put("imageThumbnailPath", photo.getImageThumbnailPath());
        photoData.put("imageName", photo.getImageName());
        photoData.put("error", photo.getError());
        photoData.put("photoState", photo.getPhotoState());
        photoData.put("code", photo.getCode());
        photoData.put("fragmentIndex", photo.getFragmentIndex());
        photoData.put("isReUpload", photo.isReUpload());
        photoData.put("width", photo.getWidth());
        photoData.put("height", photo.getHeight());
        photoData.put("isChoose", photo.isChoose());
        photoData.put("imageCachePath", photo.getImageCachePath());
        photoData.put("isCustomerCameraPhoto", photo.isCustomerCameraPhoto());
        photoData.put("handle", photo.getHandler());
        photoData.put("isNeedMove", photo.isNeedMove());
        photoData.put("captureDate", photo.getCaptureDate());
        photoData.put("orientation", photo.getOrientation());
        photoData.put("isDel", photo.isDel());
        
        // The bitmap key is present only when a live bitmap compresses successfully, so on the
        // Dart side it is optional.
        Bitmap bitmap = photo.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            byte[] bitmapBytes = bitmapToBytes(bitmap);
            if (bitmapBytes != null) {
                photoData.put("bitmap", bitmapBytes);
            }
        }
        return photoData;
    }

    /**
     * 发送当前照片列表到 Flutter
     */
    private void sendPhotoList() {
        // Builds the list in the order of the local handle list rather than map order. It includes
        // only photos that hold a bitmap and skips handles that have no info.
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> photoListData = new ArrayList<>();
        Map<Integer, UploadPhoto> photoInfos = mCameraManager.getPhotoInfos();
        List<Integer> localHandles = mCameraManager.getLocalHandleList();

        for (Integer handle : localHandles) {
            if (photoInfos.containsKey(handle)) {
                UploadPhoto photo = photoInfos.get(handle);
                if (photo.getBitmap() != null) {
                    Map<String, Object> photoData = photoToMap(photo);
                    photoData.put("handle", handle);
                    photoListData.add(photoData);
                }
            }
        }

        result.put("photos", photoListData);
        channel.invokeMethod("onPhotoListUpdated", result);
    }

    //本地缩略图读取
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReadThumbnailEvent(ReadThumbnailEvent event) {
        // Flutter first receives the handle count, then photo info for each eligible photo as its
        // thumbnail becomes available.
        switch (event.getState()) {
            case ReadCameraState.READ_CAMERA_HANDLES_SUCCESS: {
                // 第一步：只通知数量，不传图片数据
                Map<String, Object> countData = new HashMap<>();
                countData.put("total", mCameraManager.getLocalHandleList().size());
                countData.put("cameraProductName", mCameraManager.getCameraProductName());
                countData.put("cameraModel", mCameraManager.getCameraModel());
                countData.put("isPtp", isPtpMode());
                channel.invokeMethod("onPhotoCountReceived", countData);
                // 重新计数后，照片信息需重新发送
                sentHandles.clear();
                break;
            }
            // Sends the same count payload as a successful handle read, but leaves sentHandles as
            // it is.
            case ReadCameraState.READ_CAMERA_NO_DATA: {
                Map<String, Object> countData = new HashMap<>();
                countData.put("total", mCameraManager.getLocalHandleList().size());
                countData.put("cameraProductName", mCameraManager.getCameraProductName());
                countData.put("cameraModel", mCameraManager.getCameraModel());
                countData.put("isPtp", isPtpMode());
                channel.invokeMethod("onPhotoCountReceived", countData);
                break;
            }
            case ReadCameraState.READ_CAMERA_THUMBNAIL_SUCCESS: {
                // 第二步：传递照片信息
                BrandHandler h = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
                // Brands whose handler allows a null bitmap may send a photo that has only a file
                // name.
                boolean allowNull = h != null && h.allowNullBitmapInPhotoInfo();
                Map<Integer, UploadPhoto> photoInfos = mCameraManager.getPhotoInfos();
                for (Map.Entry<Integer, UploadPhoto> entry : photoInfos.entrySet()) {
                    Integer handle = entry.getKey();
                    UploadPhoto photo = entry.getValue();
                    // 只发送尚未发送过的照片
                    if (sentHandles.contains(handle)) continue;
                    // A photo qualifies with a bitmap, a non-empty thumbnail path or, for those
                    // brands, a non-empty name. Example: no bitmap, an empty thumbnail path and a
                    // set name are sent only when allowNull is true; otherwise the photo is not
                    // added to sentHandles and is checked again on a later THUMBNAIL_SUCCESS.
                    if (photo.getBitmap() != null
                            || !TextUtils.isEmpty(photo.getImageThumbnailPath())
                            || (allowNull && !TextUtils.isEmpty(photo.getImageName()))) {
                        Map<String, Object> photoData = photoToMap(photo);
                        photoData.put("handle", handle);
                        channel.invokeMethod("onPhotoInfoReceived", photoData);
                        // Marking the handle here stops the next THUMBNAIL_SUCCESS from sending it
                        // again; only the next HANDLES_SUCCESS clears the set.
                        sentHandles.add(handle);
                    }
                }
                break;
            }
            case ReadCameraState.READ_CAMERA_THUMBNAIL_OBJECT_ADD: {
                // Only the new handle is sent; the photo's details reach Flutter through later
                // events or through getPhotoInfo.
                Map<String, Object> newPhotoData = new HashMap<>();
                newPhotoData.put("handle", event.getHandle());
                Log.d(TAG, "onReadThumbnailEvent OBJECT_ADD: " + new JSONObject(newPhotoData).toString());
                channel.invokeMethod("onNewPhotoAdded", newPhotoData);
                break;
            }
        }
    }

    //照片状态变化
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRatingUpload(RatingEvent event) {
        // The state is looked up in the manager's state map when the event arrives; if the handle
        // has no entry, Map.get returns null and Flutter receives a null state.
        Map<String, Object> stateData = new HashMap<>();
        stateData.put("handle", event.getHandle());
        stateData.put("state", mCameraManager.getPhotoListStateMap().get(event.getHandle()));
        channel.invokeMethod("onPhotoStateChanged", stateData);
    }

    //Sony相机预览图就绪回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSonyPreviewReady(SonyPreviewEvent event) {
        // Without a channel there is nowhere to send the event, so it is dropped.
        if (channel == null) return;

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("handle", event.getHandle());
        resultMap.put("imagePath", event.getPreviewPath());
        resultMap.put("imageThumbnailPath", event.getThumbnailPath());
        resultMap.put("imageName", event.getFileName());

        channel.invokeMethod("onSonyPreviewReady", resultMap);
        Log.d(TAG, "onSonyPreviewReady:" + event.getPreviewPath());
    }

    // Sony auto-upload: new photo received with local file path
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivedSonyPhoto(SonyPhotoEvent event) {
        // Inserting at index 0 puts the newest auto-uploaded photo at the front of the handle
        // list. Index-based getPhotos calls see it first, and every earlier index moves up by one.
        mCameraManager.getLocalHandleList().add(0, event.getHandle());
        UploadPhoto photo = new UploadPhoto(event.getFileName(), event.getHandle(), event.getFilePath(), event.getThumbnailPath());
        // The photo is added to the manager's info and state maps before Flutter is notified, so a
        // getPhotoInfo call made in response finds it.
        mCameraManager.getPhotoInfos().put(event.getHandle(), photo);
        mCameraManager.getPhotoListStateMap().put(event.getHandle(), 3);

        Map<String, Object> photoData = photoToMap(photo);
        photoData.put("handle", event.getHandle());
        channel.invokeMethod("onSonyPhotoReceived", photoData);
        Log.d(TAG, "onSonyPhotoReceived:" + event.getFilePath());
    }

    //读取本地大图，阅片用
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReadBigPhoto(ReadBigPhotoEvent event) {
        // Events delivered without a channel are dropped.
        if (channel == null) return;

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("handle", event.getHandle());

        // A zero handle or an empty file path is reported as a failure with the handle echoed
        // back, and no photo is changed.
        if (event.getHandle() == 0 || TextUtils.isEmpty(event.getFilePath())) {
            resultMap.put("success", false);
            resultMap.put("error", "加载大图失败");
            channel.invokeMethod("onBigPhotoLoadFailed", resultMap);
            return;
        }

        Map<Integer, UploadPhoto> photoInfos = mCameraManager.getPhotoInfos();
        // Scans every entry for the event's handle. A handle that is not in photoInfos produces no
        // reply at all, neither success nor failure.
        for (Map.Entry<Integer, UploadPhoto> entry : photoInfos.entrySet()) {
            Integer handle = entry.getKey();
            if (event.getHandle() == handle) {
                UploadPhoto photo = entry.getValue();
                // The event's orientation overwrites the stored one for the matched photo.
                photo.setOrientation(event.getOrientation());
                // 尚未设置预览路径时，使用事件中的文件路径
                if (photo.getImagePreviewPath() == null) {
                    photo.setImagePreviewPath(event.getFilePath());
                }
                if (photo.getImagePreviewPath() != null) {
                    // 通过 MethodChannel 传递照片信息
                    Map<String, Object> photoData = photoToMap(photo);
                    photoData.put("handle", handle);
                    channel.invokeMethod("onBigPhotoLoaded", photoData);
                    // Recording the handle here keeps a later THUMBNAIL_SUCCESS from sending this
                    // photo again as onPhotoInfoReceived until the next handle count clears the
                    // set.
                    sentHandles.add(handle);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSonyAutoEvent(SonyAutoEvent event) {
        // 非 PTP 模式时绑定相机服务
        if (!event.getPtp()) {
            // conneceService skips binding when a binder is already held, so repeated events do
            // not bind twice.
            conneceService();
        }
    }

    /**
     * Clears the collections returned by the manager, so any index or handle Flutter holds becomes
     * stale; onDataCleared tells Flutter to drop them.
     */
    private void clearData() {
        photoList.clear();
        mCameraManager.getLocalHandleList().clear();
        mCameraManager.getPhotoInfos().clear();
        mCameraManager.getPhotoListStateMap().clear();

        // 通知 Flutter 端数据已清除
        channel.invokeMethod("onDataCleared", null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Unknown method names get notImplemented. Most cases reply at once, while
        // configureLicense and requestNotificationPermission reply later from callbacks.
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
                
            case "configureLicense": {
                String apiKey = call.argument("apiKey");
                String serverUrl = call.argument("serverUrl");
                // Both arguments must be present; an empty string still passes this check.
                if (apiKey == null || serverUrl == null) {
                    result.error("INVALID_ARGUMENTS", "apiKey and serverUrl required", null);
                    break;
                }
                // Uses the tracked activity as the context when there is one, and the application
                // context otherwise.
                LicenseManager.getInstance().verify(
                        currentActivity != null ? currentActivity : pluginBinding.getApplicationContext(),
                        apiKey, serverUrl, new LicenseManager.Callback() {
                            @Override
                            public void onResult(boolean passed, String message) {
                                // Reply on the main thread
                                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> result.success(passed));
                            }
                        }
                );
                break;
            }

            case "releaseStorageReading":
                // With no binder there is nothing to release, and the call still succeeds.
                if (uploadBinder != null) {
                    uploadBinder.setInPhotoList(false);
                }
                result.success(null);
                break;
                
            case "startCameraService":
                // Binding is asynchronous, so on a first call uploadBinder is still null below,
                // and entering photo-list mode is left to onServiceConnected.
                if (uploadBinder == null) {
                    conneceService();
                }
                BrandHandler brandHandler = mCameraManager != null ? BrandRegistry.getHandler(mCameraManager.getCameraBrand()) : null;
                // For brands that use MTP mode, a service that is already bound is put back into
                // photo-list mode; a failure is logged and does not fail the call.
                if (uploadBinder != null && brandHandler != null && brandHandler.usesMtpMode()) {
                    try { uploadBinder.setInPhotoList(true); } catch (Exception e) { com.ixdazo.camera_album.utils.log.XLog.e("startCameraService setInPhotoList(true) failed: " + e.getMessage()); }
                }
                // Replies with a status snapshot when the manager reports a connected camera, and
                // null otherwise; a missing handle list counts as a total of 0.
                if (mCameraManager != null && mCameraManager.isConnected()) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("isAutoUpload", mCameraManager.isAutoUpload());
                    data.put("isConnected", true);
                    List<Integer> handles = mCameraManager.getLocalHandleList();
                    data.put("total", handles != null ? handles.size() : 0);
                    data.put("cameraProductName", mCameraManager.getCameraProductName());
                    data.put("cameraModel", mCameraManager.getCameraModel());
                    data.put("isPtp", isPtpMode());
                    result.success(data);
                } else {
                    result.success(null);
                }
                break;
                
            case "connectCamera":
                // Refused while a Sony camera is in auto-upload mode, and also while a binder is
                // already held.
                if (mCameraManager.isSonyAndAutoUpload()) {
                    result.error("SONY_AUTO_UPLOAD", "Sony camera in auto upload mode", null);
                    break;
                }
                if (uploadBinder != null) {
                    result.error("ALREADY_CONNECTED", "Camera already connected", null);
                    break;
                }
                // Success is returned as soon as the bind is requested; the connection itself is
                // reported later by onServiceConnected.
                pluginBinding.getApplicationContext().bindService(
                    new Intent(pluginBinding.getApplicationContext(), CameraService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE
                );
                result.success(null);
                break;
                
            case "setUploadMode":
                Boolean isAuto = call.argument("isAuto");
                if (isAuto != null) {
                    // true selects UploadMode.AUTO and false selects MANUAL; a missing argument is
                    // an error.
                    mCameraManager.setUploadMode(isAuto ? UploadMode.AUTO : UploadMode.MANUAL);
                    result.success(null);
                } else {
                    result.error("INVALID_ARGUMENT", "isAuto parameter is required", null);
                }
                break;
                
            case "getNeedCompress":
                result.success(mCameraManager.needCompress());
                break;
                
            case "setNeedCompress":
                // A missing or non-boolean argument is treated as false rather than rejected.
                boolean needCompress = Boolean.TRUE.equals(call.argument("needCompress"));
                mCameraManager.setNeedCompress(needCompress);
                result.success(null);
                break;
                
            case "getPhotos":
                Integer startIndex = call.argument("startIndex");
                Integer endIndex = call.argument("endIndex");
                
                if (startIndex != null && endIndex != null) {
                    List<Map<String, Object>> photoListData = new ArrayList<>();
                    Map<Integer, UploadPhoto> photoInfos = mCameraManager.getPhotoInfos();
                    List<Integer> localHandles = mCameraManager.getLocalHandleList();
                    BrandHandler h = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
                    boolean allowNull = h != null && h.allowNullBitmapInPhotoInfo();
                    
                    // Add existing photos to the list
                    startIndex = Math.max(0, startIndex);
                    endIndex = Math.min(endIndex, localHandles.size());

                    // The range is half-open and clamped to the handle list. Example: startIndex
                    // -5, endIndex 50 and 30 handles give indices 0 to 29; a start at or past the
                    // end gives an empty list.
                    for (int i = startIndex; i < endIndex; i++) {
                        Integer handle = localHandles.get(i);
                        if (photoInfos.containsKey(handle)) {
                            UploadPhoto photo = photoInfos.get(handle);
                            // Uses the same eligibility rule as THUMBNAIL_SUCCESS: a bitmap, a
                            // thumbnail path, or a name for brands that allow a null bitmap.
                            if (photo.getBitmap() != null || !TextUtils.isEmpty(photo.getImageThumbnailPath())
                                    || (allowNull && !TextUtils.isEmpty(photo.getImageName()))) {
                                Map<String, Object> photoData = photoToMap(photo);
                                photoData.put("handle", handle);
                                photoListData.add(photoData);
                            }
                        }
                    }
                    
                    // For missing photos, try to read them
                    if (uploadBinder != null) {
                        // Handles with no info or no bitmap are queued for reading through the
                        // binder, and the results arrive later, not in this reply. A photo
                        // returned above with only a thumbnail path is requested as well, because
                        // it has no bitmap.
                        for (int i = startIndex; i < endIndex; i++) {
                            try {
                                Integer handle = localHandles.get(i);
                                if (!photoInfos.containsKey(handle) || photoInfos.get(handle).getBitmap() == null) {
                                    uploadBinder.readImageInfo(handle); // Read individual image info
                                }
                            } catch (IndexOutOfBoundsException e) {
                                // An index past the end of the list stops the request loop early.
                                break;
                            }
                        }
                    }
                    
                    result.success(photoListData);
                } else {
                    result.error("INVALID_ARGUMENTS", "startIndex and endIndex are required", null);
                }
                break;
                
            case "getBigPhotos":
                Integer startIndexBig = call.argument("startIndex");
                Integer endIndexBig = call.argument("endIndex");
                
                if (startIndexBig != null && endIndexBig != null) {
                    List<Map<String, Object>> photoListData = new ArrayList<>();
                    Map<Integer, UploadPhoto> photoInfos = mCameraManager.getPhotoInfos();
                    List<Integer> localHandles = mCameraManager.getLocalHandleList();

                    // Add existing photos to the list
                    startIndexBig = Math.max(0, startIndexBig);
                    endIndexBig = Math.min(endIndexBig, localHandles.size());

                    // Clamped the same way as in getPhotos, but only photos that hold a bitmap are
                    // returned here.
                    for (int i = startIndexBig; i < endIndexBig; i++) {
                        Integer handle = localHandles.get(i);
                        if (photoInfos.containsKey(handle)) {
                            UploadPhoto photo = photoInfos.get(handle);
                            if (photo.getBitmap() != null) {
                                Map<String, Object> photoData = photoToMap(photo);
                                photoData.put("handle", handle);
                                photoListData.add(photoData);
                            }
                        }
                    }

                    // For photos without a preview, request the big photo
                    if (uploadBinder != null) {
                        // Requests the big photo for each handle in range that has no info or no
                        // preview path; the reply does not wait for these requests.
                        for (int i = startIndexBig; i < endIndexBig; i++) {
                            Integer handle = localHandles.get(i);
                            if (!photoInfos.containsKey(handle) || photoInfos.get(handle).getImagePreviewPath() == null) {
                                uploadBinder.lookBigPhoto(handle);
                            }
                        }
                    }

                    result.success(photoListData);
                } else {
                    result.error("INVALID_ARGUMENTS", "startIndexBig and endIndexBig are required", null);
                }
                break;

            case "getPhotoInfo":
                Integer handle = call.argument("handle");
                // A missing handle argument, or a handle the manager does not know, is an error.
                if (handle != null && mCameraManager.getPhotoInfos().containsKey(handle)) {
                    UploadPhoto photo = mCameraManager.getPhotoInfos().get(handle);

                    // Photo info is returned only once a bitmap or a thumbnail path exists.
                    // Otherwise a read is requested when bound, and the caller gets null for now.
                    if (photo.getBitmap() != null || !TextUtils.isEmpty(photo.getImageThumbnailPath())) {
                        Map<String, Object> photoData = photoToMap(photo);
                        photoData.put("handle", handle);
                        result.success(photoData);
                    } else if (!TextUtils.isEmpty(photo.getImageName())) {
                        if (uploadBinder != null) {
                            uploadBinder.readImageInfo(handle);
                        }
                        result.success(null);
                    } else {
                        if (uploadBinder != null) {
                            uploadBinder.readImageInfo(handle);
                        }
                        result.success(null);
                    }
                } else {
                    result.error("PHOTO_NOT_FOUND", "Photo not found", null);
                }
                break;
                        
            case "setPanasonicInitialSyncing":
                // A missing argument means false. Without a binder the flag is not passed on, but
                // the call still succeeds.
                boolean syncing = Boolean.TRUE.equals(call.argument("syncing"));
                if (uploadBinder != null) {
                    uploadBinder.setPanasonicInitialSyncing(syncing);
                }
                result.success(null);
                break;

            case "setCompatibilityMode":
                // Unlike setNeedCompress, a missing argument here is an error.
                Boolean enabled = call.argument("enabled");
                if (enabled != null) {
                    mCameraManager.setCompatibilityMode(enabled);
                    result.success(null);
                } else {
                    result.error("INVALID_ARGUMENT", "enabled parameter is required", null);
                }
                break;

            case "getCompatibilityMode":
                result.success(mCameraManager.isCompatibilityMode());
                break;

            case "lookBigPhoto":
                Integer bigPhotoHandle = call.argument("handle");
                // Needs both a handle and a bound service. Success means the request was issued,
                // not that the image has loaded.
                if (bigPhotoHandle != null && uploadBinder != null) {
                    uploadBinder.lookBigPhoto(bigPhotoHandle);
                    result.success(true);
                } else {
                    result.error("INVALID_ARGUMENTS", "Handle is required or service not connected", null);
                }
                break;

            case "cancelBigPhotoDownload":
                // Reports success even when there is no binder and nothing was cancelled.
                if (uploadBinder != null) {
                    uploadBinder.cancelBigPhotoDownload();
                }
                result.success(true);
                break;

            case "requestNotificationPermission":
                // Needs a tracked activity, which exists only from an activity's create, start or
                // resume until its pause, stop or destroy.
                if (currentActivity != null) {
                    // The permission request runs only when AppUtils.isAndroid13 is true;
                    // otherwise the reply is true without asking, since POST_NOTIFICATIONS is a
                    // runtime permission only from Android 13.
                    if (AppUtils.isAndroid13()) {
                        PermissionsUtil.requestPermission(currentActivity, new PermissionsUtil.PermissionListener() {
                            @Override
                            public void onGranted() {
                                result.success(true);
                            }

                            @Override
                            public void onFinal() {
                                result.success(false);
                            }
                        }, "android.permission.POST_NOTIFICATIONS");
                    } else {
                        result.success(true);
                    }
                } else {
                    result.error("NO_ACTIVITY", "Activity is not available", null);
                }
                break;

            case "getIsAutoUpload":
                result.success(mCameraManager.isAutoUpload());
                break;

            case "dispose":
                // Drops the binding and cancels queued work, but does not stop the foreground
                // service.
                dispose();
                result.success(null);
                break;
                
            default:
                result.notImplemented();
                break;
        }
    }
    
    /**
     * uploadBinder is set to null here because an intentional unbindService does not trigger
     * onServiceDisconnected; without this, conneceService and connectCamera would treat the
     * service as still bound. ThreadPool tasks are cancelled and the manager's retrieve-handle
     * list is cleared even when no binder is held.
     */
    private void dispose() {
        if (uploadBinder != null) {
            pluginBinding.getApplicationContext().unbindService(serviceConnection);
            uploadBinder.setInPhotoList(false);
        }
        ThreadPool.getInstance().cancelAll();
        if (mCameraManager != null) {
            mCameraManager.getRetrieveHandleList().clear();
        }
        uploadBinder = null;
    }

    /**
     * Uses startForegroundService, which requires CameraService to enter the foreground soon after
     * it starts; this only starts the service and does not bind it.
     */
    private void startService() {
        Intent service = new Intent(
                pluginBinding.getApplicationContext(),
                CameraService.class
        );
        pluginBinding.getApplicationContext().startForegroundService(service);
    }
    
    /**
     * The same ServiceConnection instance is used for every bind and unbind, because unbindService
     * must be given the connection used to bind.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XLog.d("onServiceConnected");
            uploadBinder = (CameraService.UploadBinder) service;
            // Photo-list mode is turned on for each new connection; dispose and
            // releaseStorageReading are the calls that turn it off.
            uploadBinder.setInPhotoList(true);
            channel.invokeMethod("onServiceConnected", null);
            
            // If camera is already connected, send connection state
            if (mCameraManager != null && mCameraManager.isConnected()) {
                Map<String, Object> data = new HashMap<>();
                // When the camera was already connected before binding, its state is sent again
                // here, with the PTP flag from isPtpMode, so Flutter learns it without waiting for
                // a new CameraStateEvent.
                if (isPtpMode()) {
                    data.put("state", "ptp_connected");
                    data.put("isPtp", true);
                } else {
                    data.put("state", "connected");
                    data.put("isPtp", false);
                }
                data.put("cameraProductName", mCameraManager.getCameraProductName());
                data.put("cameraModel", mCameraManager.getCameraModel());
                channel.invokeMethod("onCameraStateChanged", data);
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            XLog.d("onServiceDisconnected");
            // The platform calls this when the bound service is lost, not after unbindService.
            // Clearing the binder lets conneceService bind again.
            uploadBinder = null;
            channel.invokeMethod("onServiceDisconnected", null);
        }
    };
    
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The cast is guarded because unregistering needs the same Application the callbacks were
        // registered on.
        if (pluginBinding != null && pluginBinding.getApplicationContext() instanceof Application) {
            Application application = (Application) pluginBinding.getApplicationContext();
            application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }

        // Unregistering stops further events from reaching this instance after it is detached.
        EventBus.getDefault().unregister(this);

        if (uploadBinder != null) {
            // Unbinds if still bound; the foreground service itself is not stopped here.
            pluginBinding.getApplicationContext().unbindService(serviceConnection);
        }

        channel.setMethodCallHandler(null);
    }
}
