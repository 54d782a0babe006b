package com.ixdazo.camera_album.upload.camera;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.ixdazo.camera_album.brand.BrandHandler;
import com.ixdazo.camera_album.brand.BrandRegistry;
import com.ixdazo.camera_album.entity.CompressSize;
import com.ixdazo.camera_album.entity.UploadPhoto;
import com.ixdazo.camera_album.thread.FixedThreadPool;
import com.ixdazo.camera_album.thread.ThreadPool;
import com.ixdazo.camera_album.thread.ThreadTask;
import com.ixdazo.camera_album.upload.been.StorageInfoBean;
import com.ixdazo.camera_album.upload.been.UploadPhotoInfoBeen;
import com.ixdazo.camera_album.upload.event.CameraStateEvent;
import com.ixdazo.camera_album.upload.event.RatingEvent;
import com.ixdazo.camera_album.upload.event.ReadBigPhotoEvent;
import com.ixdazo.camera_album.upload.event.ReadThumbnailEvent;
import com.ixdazo.camera_album.upload.rycusboss.ptp.Camera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.CameraBrand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpService;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpUsbService;
import com.ixdazo.camera_album.upload.state.CameraState;
import com.ixdazo.camera_album.upload.state.ReadCameraState;
import com.ixdazo.camera_album.upload.utils.PhotographHomeUtils;
import com.ixdazo.camera_album.utils.log.XLog;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the listener for PtpService and Camera callbacks and for brand handlers, which are
 * handed this service as their listener. It is also its own LifecycleOwner, so it can be passed to
 * ptp.setLifecycleOwner before initialization.
 */
public class CameraService extends Service implements Camera.CameraListener, Camera.RetrieveImageInfoListener, Camera.RetrieveImageListener, Camera.StorageInfoListener, LifecycleOwner {

    // Nikon 初始化 watchdog 超时：正常情况下由 onCameraStarted/onCameraStopped/onError 释放 mNikonInitializing 标记
    private static final long NIKON_INIT_WATCHDOG_MS = 30_000L;
    // 防抖窗口：短时间内忽略重复的 connectCamera 调用
    private static final long RECONNECT_DEBOUNCE_MS = 1000L;
    // Panasonic 新拍照轮询间隔（秒）
    private static final int PANASONIC_NEW_PHOTO_POLL_INTERVAL_SEC = 2;
    // Panasonic MTP 读取锁：保证 fallback 读取串行执行
    private static final Object sPanasonicMtpLock = new Object();
    /**
     * Log tag for the Panasonic paths, which log through android.util.Log directly instead of
     * XLog.
     */
    private static final String TAG_PANASONIC = "PanasonicMtp";
    /**
     * The field is static, so every instance shares this one daemon thread.
     * startPanasonicNewPhotoPoll cancels its previous future before scheduling a new one, and
     * onDestroy cancels that future without shutting the executor down.
     */
    private static final ScheduledThreadPoolExecutor sPanasonicPollExecutor =
            new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder().namingPattern("PanasonicNewPhotoPoll-%d").daemon(true).build());

    /**
     * As a signed int this constant equals -1. The Panasonic storage fallback registers it as a
     * storage id when a handle query over all storages returns objects.
     */
    private static final int MTP_STORAGE_ID_ALL = 0xFFFFFFFF; // -1，查询所有存储
    /**
     * Probed with getStorageInfo by the third Panasonic storage fallback, after both handle
     * queries find nothing.
     */
    private static final int MTP_STORAGE_ID_DEFAULT = 0x00010001; // 默认存储ID 65537

    // Panasonic getPartialObject 单文件读上限 30MB；超限由 importFile 兜底
    private static final int PANASONIC_GETOBJECT_BUFFER_MB = 30;
    // Panasonic 每次 fallback 读取前的延迟（ms）
    private static final int PANASONIC_READ_INTERVAL_MS = 400;
    // Panasonic MTP 重试前延迟（ms）：首次失败后等待再重试
    private static final int PANASONIC_RETRY_DELAY_MS = 600;

    /**
     * Caps concurrent downloads at three. The scheduler submits only when isHadFreeThread reports
     * a free slot. Each slot is released with removeExecutorSize, either directly on early exits
     * in downloadClickedPhoto and the submitted runnable, or in onImageRetrieved when a download
     * reports back.
     */
    private final FixedThreadPool downloadThreadPool = new FixedThreadPool(3);

    /**
     * Receives ON_CREATE in onCreate, ON_START on every onStartCommand, and ON_DESTROY in
     * onDestroy after super.onDestroy has run.
     */
    private final LifecycleRegistry mLifecycle = new LifecycleRegistry(this);
    /**
     * 在相册内
     */
    private boolean isReadCameraStorage = false;
        /** 正在读取相机存储中，用于忽略重复的 readCameraStorage 调用 */
    private volatile boolean mStorageReading = false;
    /** 防抖：上次调用 connectCamera 的时间戳（ms） */
    private long lastConnectAttemptTime = 0;
    /** Nikon 连接标记：true 表示已开始初始化但尚未收到结果 */
    private volatile boolean mNikonInitializing = false;
    /** 起始时间戳，watchdog 判断使用 */
    private volatile long mNikonInitializingStartAt = 0;
    /**
     * CameraManager singleton assigned in onCreate; every method that reads it assumes onCreate
     * has already run.
     */
    private CameraManager mCameraManager;
    /** Panasonic 新拍照轮询 Future */
    private volatile ScheduledFuture<?> mPanasonicPollFuture;
    /** Panasonic 初始同步中为 true，期间暂停新拍照轮询 */
    private volatile boolean mPanasonicInitialSyncing = false;
    /**
     * Created once in onCreate and returned to every bind.
     */
    private UploadBinder mBinder;
    /**
     * Partial wake lock acquired without a timeout in onCreate, so the CPU keeps running during
     * transfers while the screen is off. onDestroy releases it only if it is still held.
     */
    private PowerManager.WakeLock wakeLock;
    private Context context;
    /**
     * Last intent passed to onStartCommand. connectCamera skips ptp.initialize while this is null,
     * so a USB attach broadcast that arrives before the first start does not connect. A sticky
     * restart delivers a null intent, which overwrites this field.
     */
    private Intent intent;

    /**
     * Process-wide PTP service obtained in onCreate, with this service set as its camera listener.
     */
    private PtpService ptp;
    /**
     * Set by onCameraStarted for a PTP connection. Cleared on stop, on error, on detach and when
     * an MTP device opens. Most methods test it first, so while it is non-null the PTP path is
     * taken even if mtpDevice is also set.
     */
    private Camera camera;
    /**
     * Open MTP device for brands whose handler uses MTP mode. It is replaced in onMtpCamera and
     * possibly in onImageHandlesRetrieved, and closed on detach and on destroy.
     */
    private MtpDevice mtpDevice;
    /**
     * Created in onCreate through downloadPhotoByThreadPool and shut down in onDestroy.
     */
    private ScheduledThreadPoolExecutor downloadScheduler;

    /**
     * Registered in onCreate for attach and detach only. Attach goes through connectCamera, so its
     * debounce and Nikon checks apply. Detach clears all state before CAMERA_USB_BREAK is posted,
     * so listeners of that event already see the disconnected state.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                connectCamera();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Clears PtpUsbService's static dialog flag before teardown starts.
                PtpUsbService.iShowUsbPermissionDialog = false;
                onUsbDetached();
                EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_USB_BREAK));
            } else {
                toast(action);
            }
        }
    };



    /** USB 断开：关闭 MtpDevice，清空 camera/mtpDevice 引用、连接状态和下载队列 */
    private void onUsbDetached() {
        // Cleared first, so a download that starts during teardown finds no PTP camera.
        camera = null;

        // The handler is looked up before the brand is reset to NONE below; after that reset, the
        // lookup would no longer use the connected brand.
        BrandHandler handler = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
        if (handler != null) {
            handler.onUsbDetached(mCameraManager);
        }
        // For MTP brands, onCameraStopped(null) marks the camera disconnected, clears
        // mStorageReading and posts CAMERA_STOP before the device is closed.
        if (handler != null && handler.usesMtpMode()) {
            onCameraStopped(null);
            if (mtpDevice != null) {
                mtpDevice.close();
                mtpDevice = null;
            }
        }

        //重置相机、连接状态
        mCameraManager.setCameraBrand(CameraBrand.NONE);
        // Brand, connection flag and product name are reset together. The next connectCamera then
        // sees a disconnected service and is allowed to initialize.
        mCameraManager.setConnected(false);
        mCameraManager.setCameraProductName(null);

        // 下载队列中的任务和状态为 2 的任务标记为失败(6)
        for (UploadPhotoInfoBeen task : mCameraManager.getDownloadQueue()) {
            // Every task still waiting in the queue gets state 6, the failed state. The queue is
            // cleared only after this loop, so its tasks are still visible here.
            mCameraManager.getPhotoListStateMap().put(task.getHandle(), 6);
        }
        // Entries already in state 2 are also moved to 6. Handles outside the queue and outside
        // state 2 keep their state across the disconnect.
        for (Integer h : mCameraManager.getPhotoListStateMap().keySet()) {
            Integer state = mCameraManager.getPhotoListStateMap().get(h);
            if (state == 2) {
                mCameraManager.getPhotoListStateMap().put(h, 6);
            }
        }
        //清除下载队列
        mCameraManager.getDownloadQueue().clear();
        //  清空线程池未完成任务，重置线程数防止阻塞
        downloadThreadPool.reset();
        //清空重复获取缩略set
        mCameraManager.getRetrieveHandleList().clear();
    }

    /**
     * Sets up, in this order: the lifecycle, a wake lock, the CameraManager and its notification,
     * the binder, the USB receiver, the PTP listener and the download scheduler. An attach that
     * arrives once the receiver is registered reaches connectCamera, which still waits for an
     * intent from onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        // Kept as a field because ptp.initialize takes it as the context.
        context = this;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CloudShare::CameraTransfer");
        wakeLock.acquire();
        mCameraManager = CameraManager.getInstance();
        // Called again on every onStartCommand.
        CameraManager.getInstance().sendNotification(this);
        mBinder = new UploadBinder();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the overload with RECEIVER_NOT_EXPORTED is used, so the receiver gets only
        // broadcasts from the system or this app. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
        registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }

        ptp = PtpService.Singleton.getInstance(context);
        // Registers this service for the connection callbacks it implements.
        ptp.setCameraListener(this);

        // The download scheduler is created once per service creation, polls the queue every
        // second and is shut down at destroy.
        downloadPhotoByThreadPool();
    }

    /**
     * The first check runs after 1000 ms, and each later check runs 1000 ms after the previous one
     * ends. A check moves at most one task into the pool. With five tasks queued and three free
     * slots, the three downloads start on three consecutive ticks.
     */
    private void downloadPhotoByThreadPool() {
        // A single daemon thread runs the checks.
        downloadScheduler = new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder().namingPattern("single-schedule-pool-%d").daemon(true).build());
        downloadScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // The size check runs on the scheduler thread and the removal runs on a pool
                // thread. The queue can be emptied in between, for example when onUsbDetached
                // clears it, and the catch below handles that case.
                if (mCameraManager.getDownloadQueue().size() > 0 && downloadThreadPool.isHadFreeThread()) {
                    downloadThreadPool.addRunnable(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Taking index 0 makes the queue first-in, first-out.
                                UploadPhotoInfoBeen uploadPhotoInfoBeen = mCameraManager.getDownloadQueue().remove(0);
                                downloadClickedPhoto(uploadPhotoInfoBeen);
                            } catch (IndexOutOfBoundsException e) {
                                // With nothing removed, no download will report back through
                                // onImageRetrieved, so the slot is released here.
                                downloadThreadPool.removeExecutorSize();
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on a pool thread that holds one slot. A null task, or no source to download from,
     * releases the slot here. Otherwise the task goes to a downloader that receives this service
     * as its listener, and onImageRetrieved releases the slot from there.
     */
    private void downloadClickedPhoto(@Nullable UploadPhotoInfoBeen task) {
        if (task == null) {
            downloadThreadPool.removeExecutorSize();
            return;
        }
        // Looked up on every call, because the brand can change between queued tasks after a
        // reconnect.
        BrandHandler downloadHandler = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
        // Without a PTP camera, a brand with no handler or a non-MTP one has nothing to download
        // from, so the slot is released.
        if (camera == null && (downloadHandler == null || !downloadHandler.usesMtpMode())) {
            downloadThreadPool.removeExecutorSize();
            return;
        }
        if (camera != null) {
            // The PTP download receives this service, the handle, the current quality setting and
            // the task itself; the task comes back with the result in onImageRetrieved.
            camera.retrieveImage(this, task.getHandle(), 1, mCameraManager.getQuality(), task);
        } else if (downloadHandler != null && downloadHandler.usesMtpMode()) {
            // 品牌特定 MTP 下载
            downloadHandler.retrieveImageMtp(mtpDevice, task.getHandle(),
                    task, this, mCameraManager);
        }
    }

    /**
     * Fetches one full image over MTP into the photo directory and reports it through
     * onImageRetrieved, where an empty path means failure. Without compression the file is
     * imported directly. With compression the object is read into memory, compressed and written;
     * a Panasonic camera whose object info or bytes are missing gets an importFile fallback
     * instead.
     */
    private void retrieveImageForSony(int handle, UploadPhotoInfoBeen task) {
        if (!CameraManager.getInstance().needCompress()) {
            if (mtpDevice != null) {
                MtpObjectInfo objectInfo = mtpDevice.getObjectInfo(handle);
                if (objectInfo != null) {
                    String imageName = objectInfo.getName();
                    String fullPath = mCameraManager.getFilePathPhoto() + imageName;
                    File downloadFile = new File(fullPath);
                    // importFile writes straight to fullPath. On failure the partial file is
                    // deleted before the empty path is reported.
                    boolean isFinish = mtpDevice.importFile(handle, fullPath);
                    if (isFinish) {
                        onImageRetrieved(handle, fullPath, 0, mCameraManager.getQuality(), task);
                    } else {
                        boolean isDel = downloadFile.delete();
                        XLog.d("MTP 文件下载失败,isDel = " + isDel);
                        onImageRetrieved(handle, "", 0, mCameraManager.getQuality(), task);
                    }
                    // Returning here means CAMERA_NOT_FOUND_SONY is posted only when the device or
                    // its object info is missing.
                    return;
                }
            }
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
            XLog.d("EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));");
        } else {
            if (mtpDevice == null) {
                EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
                return;
            }
            MtpObjectInfo objectInfo = mtpDevice.getObjectInfo(handle);
            // Panasonic may continue without object info; any other brand stops here.
            if (objectInfo == null && mCameraManager.getCameraBrand() != CameraBrand.PANASONIC) {
                EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
                return;
            }
            // Without object info the name comes from the handle; for example, handle 42 becomes
            // IMG_42.JPG.
            String imageName = objectInfo != null ? objectInfo.getName() : "IMG_" + handle + ".JPG";
            String fullPath = mCameraManager.getFilePathPhoto() + imageName;
            byte[] bytes = null;

            if (objectInfo != null) {
                bytes = mtpDevice.getObject(handle, objectInfo.getCompressedSize());
                // A read whose length differs from the reported compressed size is discarded, so
                // truncated bytes are not compressed and saved.
                if (bytes == null || bytes.length != objectInfo.getCompressedSize()) {
                    bytes = null;
                }
            }

            // Panasonic：getObject 未取得数据时，改用 importFile 直接拉取到本地
            if (bytes == null && mCameraManager.getCameraBrand() == CameraBrand.PANASONIC) {
                File dir = new File(mCameraManager.getFilePathPhoto());
                // The directory is created first, because importFile writes into it.
                if (!dir.exists()) dir.mkdirs();
                boolean imported = mtpDevice.importFile(handle, fullPath);
                if (imported) {
                    // The rotation is read from the imported original before the compressed bytes
                    // overwrite it.
                    int orientation = ImageUtils.getRotateDegree(fullPath);
                    if (mCameraManager.needCompress()) {
                        // 读取原文件并使用 compressBytes 压缩；未能压缩时保留原文件
                        try {
                            File originalFile = new File(fullPath);
                            // The file length is cast to int so that one buffer can hold the whole
                            // file.
                            int fileSize = (int) originalFile.length();
                            byte[] originalBytes = new byte[fileSize];
                            try (FileInputStream fis = new FileInputStream(originalFile)) {
                                int bytesRead = fis.read(originalBytes);
                                // Compression happens only when a single read fills the whole
                                // buffer. Otherwise the uncompressed import stays in place and is
                                // still reported as a success below.
                                if (bytesRead > 0 && bytesRead == fileSize) {
                                    // 使用 PhotographHomeUtils.compressBytes() 压缩
                                    byte[] compressedBytes = PhotographHomeUtils.compressBytes(originalBytes);
                                    // A null or empty compression result also leaves the original
                                    // file in place.
                                    if (compressedBytes != null && compressedBytes.length > 0) {
                                        // 覆盖原文件
                                        try (FileOutputStream fos = new FileOutputStream(fullPath)) {
                                            fos.write(compressedBytes);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // 压缩异常，删除原文件
                            new File(fullPath).delete();
                            // Any exception while reading, compressing or writing deletes the file
                            // and reports failure.
                            onImageRetrieved(handle, "", 0, mCameraManager.getQuality(), task);
                            return;
                        }
                    }
                    // Reached both after compression and when compression was skipped, using the
                    // orientation taken before compression.
                    onImageRetrieved(handle, fullPath, orientation, mCameraManager.getQuality(), task);
                    return;
                }
            }

            // Reached when getObject failed for a non-Panasonic camera, or when Panasonic's
            // importFile also failed.
            if (bytes == null) {
                onImageRetrieved(handle, "", 0, mCameraManager.getQuality(), task);
                return;
            }
            // Only the compressed result is written; a null or empty result is reported as failure
            // below.
            byte[] data = PhotographHomeUtils.compressBytes(bytes);
            if (data != null && data.length != 0) {
                File dir = new File(mCameraManager.getFilePathPhoto());
                if (!dir.exists()) dir.mkdirs();
                File file = new File(fullPath);
                try (FileOutputStream outStream = new FileOutputStream(file)) {
                    outStream.write(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();
                    // A failed write removes the partial file, so no unreadable image is left
                    // under that name.
                    onImageRetrieved(handle, "", 0, mCameraManager.getQuality(), task);
                    return;
                }
                // The rotation is read from the compressed file that was just written.
                onImageRetrieved(handle, fullPath, ImageUtils.getRotateDegree(fullPath), mCameraManager.getQuality(), task);
            } else {
                onImageRetrieved(handle, "", 0, mCameraManager.getQuality(), task);
            }
        }
    }

    /**
     * Each start stores the intent, refreshes the notification and tries to connect. START_STICKY
     * asks the system to recreate the service after it is killed; the intent is then null, and
     * connectCamera does not initialize until a later start supplies one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.intent = intent;
        CameraManager.getInstance().sendNotification(this);
        connectCamera();
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task restarts this service through startForegroundService before the
        // default handling runs.
        startForegroundService(new Intent(getApplicationContext(), CameraService.class));
        super.onTaskRemoved(rootIntent);
    }

    /** 设置是否处于相册页，并按状态读取相机存储 */
    public void setReadCameraStorage(boolean inPhotoList) {
        // Tracks whether the album page is open and acts on the change. Closed to open reads
        // storage, unless a PTP camera is connected and onCameraStarted has already read it. Open
        // to open on an MTP brand reuses a non-empty handle list, re-reads only the handles when a
        // storage is already chosen, and otherwise reads everything. Open to open on a non-MTP
        // brand does nothing here.
        XLog.d("this.inPhotoListFlag = " + isReadCameraStorage + "; inPhotoListFlag = " + inPhotoList);

        // 重新获取当前品牌处理器，启停品牌定时器
        BrandHandler brandHandler = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
        // Evaluated before the flag changes; a null handler counts as not MTP.
        boolean usesMtp = brandHandler != null && brandHandler.usesMtpMode();

        // Recorded before a read starts: the read's own thread starts the brand's new-photo poll
        // only while the album is open. The checks below compare against the previous value.
        boolean wasInPhotoList = isReadCameraStorage;
        isReadCameraStorage = inPhotoList;
        // 状态机：静止 → 进入相册（或切换相册之间）
        if (!wasInPhotoList && inPhotoList) {
            // 静止 → 进入：读取相册
            XLog.d("mtpDevice == null ? " + (mtpDevice == null));
            // For a PTP camera, onCameraStarted has already called readCameraStorage, so a second
            // read would only repeat it.
            if (camera != null && !usesMtp) {
                XLog.d("camera 已连接，跳过重复 readCameraStorage（onCameraStarted 已处理）");
            } else {
                // Example: an MTP camera connects while the album is closed, so onCameraStarted
                // skips the read. Opening the album then counts as closed to open and calls
                // readCameraStorage here.
                readCameraStorage();
            }
        } else if (wasInPhotoList && inPhotoList && usesMtp) {
            // 已在相册内，页面重新可见
            // 若已有句柄列表，跳过重新读取，直接显示已有数据
            if (mCameraManager.getLocalHandleList() != null && !mCameraManager.getLocalHandleList().isEmpty()) {
                // Nothing is re-read; the album shows the handles already held in CameraManager.
                XLog.d("MTP 品牌二次进入：句柄列表已有 " + mCameraManager.getLocalHandleList().size() + " 条数据，跳过重新读取");
            } else if (!mCameraManager.getStorageInfoList().isEmpty() && mCameraManager.getStorageInfo() != null) {
                // 已有存储信息，仅重新读取句柄
                readOtherStorageThumbnail();
            } else {
                // There are neither handles nor a chosen storage, so the full chain runs from
                // storage discovery.
                readCameraStorage();
            }
        }

        // 离开相册时停掉品牌定时器
        if (!inPhotoList && brandHandler != null) {
            // Only the handler's poll is stopped here; this service's own Panasonic future is not
            // touched.
            brandHandler.stopNewPhotoPoll();
        }
    }

    /** 读取当前存储的照片句柄 **/
    private void readOtherStorageThumbnail() {
        // Reloads only the handle list for the storage already held in
        // CameraManager.getStorageInfo(), which its caller checked is non-null; storage discovery
        // is not repeated.
        BrandHandler otherBrand = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
        if (camera != null || (otherBrand != null && otherBrand.usesMtpMode())) {
            // The start event is posted before the thread runs, so the UI can show progress while
            // the handles load.
            EventBus.getDefault().post(new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_THUMBNAIL_START, 0));
            // readCameraStorageHandles 需要 MTP I/O，在后台线程执行
            Thread handlesThread = new Thread() {
                @Override
                public void run() {
                    readCameraStorageHandles();
                }
            };
            // A new thread starts on each call, which keeps MTP I/O off the calling thread.
            handlesThread.start();
        } else {
            // With no PTP camera and no MTP handler, the UI is told the camera is missing.
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND));
        }
    }

    /**
     * 读取相机存储卡的照片，包括File Handle 和 缩略图
     */
    public void readCameraStorage() {
        // Starts the storage, handle and thumbnail chain. mStorageReading rejects a call that
        // arrives while a read is in progress. onCameraStopped also clears the flag, so a read cut
        // short by a disconnect does not block the next one.
        if (mStorageReading) {
            XLog.w("readCameraStorage: 已在读取中，跳过重复调用");
            return;
        }
        mStorageReading = true;
        // onStorageFound appends, so the list is emptied first; otherwise a repeated read would
        // list each storage twice.
        mCameraManager.getStorageInfoList().clear();
        if (camera != null) {
            // The PTP camera receives this service as its storage listener; its results come back
            // through onStorageFound and onAllStorageFound.
            camera.retrieveStorage(this);
            EventBus.getDefault().post(new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_THUMBNAIL_START, 0));
            // Cleared as soon as retrieveStorage returns, whether or not its callbacks have
            // finished by then.
            mStorageReading = false;
        } else {
            BrandHandler h = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
            if (h != null && h.usesMtpMode()) {
                XLog.d("mtpDevice == null ? " + (mtpDevice == null));
                // The start event is posted on the calling thread before the background read
                // begins.
                EventBus.getDefault().post(new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_THUMBNAIL_START, 0));
                // 存储信息查询需要 MTP I/O，必须在后台线程执行
                Thread storageThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The handler receives this service and the CameraManager, so it can
                            // report storages through the same callbacks.
                            h.retrieveStorageMtp(mtpDevice, CameraService.this, mCameraManager);
                        } finally {
                            mStorageReading = false; // MTP 路径在后台线程异步完成
                        }
                    }
                };
                storageThread.start();
            } else {
                // Cleared here too, so a call made without any camera leaves the service ready for
                // the next read.
                mStorageReading = false;
                EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND));
            }
        }
    }

    /**
     * Lists the MTP storages, reports each one labelled by its position, and then calls
     * onAllStorageFound whenever the device is present. A Panasonic camera that returns no ids or
     * throws falls back to probing storage ids. For other brands a failure posts
     * READ_CAMERA_NO_STORAGE_SONY; if nothing was found, onAllStorageFound then also posts
     * READ_CAMERA_NO_STORAGE.
     */
    private void retrieveStorageForSony() {
        XLog.d("mtpDevice == null ? " + (mtpDevice == null));
        if (mtpDevice != null) {
            try {
                int[] ids = mtpDevice.getStorageIds();
                if (ids != null && ids.length > 0) {
                    for (int i = 0; i < ids.length; i++) {
                        // A null storage info throws NullPointerException here, which the catch
                        // below handles like a failure of getStorageIds.
                        MtpStorageInfo storageInfo = mtpDevice.getStorageInfo(ids[i]);
                        // Labels count from one, so the storage at index 1 is named 卡2.
                        StorageInfoBean storageInfoBean = new StorageInfoBean(storageInfo.getStorageId(), "卡" + (i + 1));
                        onStorageFound(storageInfoBean);
                    }
                } else {
                    XLog.d("ids == null = " + (ids == null) + "; ids.length = " + (ids == null ? "N/A" : ids.length));

                    if (mCameraManager.getCameraBrand() == CameraBrand.PANASONIC) {
                        // Panasonic 相机：ids == null 或 ids.length == 0，尝试使用不同的存储ID查询
                        tryRetrieveStorageForPanasonicFallback();
                    }
                }
            } catch (NullPointerException e) {
                // Panasonic 相机：getStorageIds() 抛 NPE 时，尝试不同存储ID直接探测对象
                if (mCameraManager.getCameraBrand() == CameraBrand.PANASONIC) {
                    tryRetrieveStorageForPanasonicFallback();
                } else {
                    EventBus.getDefault().post(new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_NO_STORAGE_SONY, 0));
                }
            } catch (Exception e) {
                if (mCameraManager.getCameraBrand() == CameraBrand.PANASONIC) {
                    XLog.d("Panasonic getStorageIds exception: " + e.getMessage());
                    tryRetrieveStorageForPanasonicFallback();
                } else {
                    EventBus.getDefault().post(new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_NO_STORAGE_SONY, 0));
                }
            }
            // Runs after success and after each caught exception, so whenever the device exists
            // the chain either continues or reports that no storage was found.
            onAllStorageFound();
        } else {
            XLog.d("EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));");
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND_SONY));
        }
    }

    /** Panasonic 相机：getStorageIds() 无结果或抛 NPE 时，尝试不同存储ID探测对象 */
    private void tryRetrieveStorageForPanasonicFallback() {
        // Does nothing once any storage is listed, so the three probes below add at most one
        // storage. If all three fail, nothing is added and onAllStorageFound reports no storage.
        if (mtpDevice == null || mCameraManager.getStorageInfoList().size() > 0) return;

        // 第一次尝试：使用 MTP_STORAGE_ID_ALL (0xFFFFFFFF) + JPEG 格式
        try {
            // First probe: JPEG objects across all storages. If any handle is found, the
            // all-storages id itself is registered as the storage.
            int[] handles = mtpDevice.getObjectHandles(MTP_STORAGE_ID_ALL, MtpConstants.FORMAT_EXIF_JPEG, 0);
            if (handles != null && handles.length > 0) {
                StorageInfoBean storageInfoBean = new StorageInfoBean(MTP_STORAGE_ID_ALL, "卡1");
                onStorageFound(storageInfoBean);
                XLog.d("Panasonic fallback: use MTP_STORAGE_ID_ALL(0xFFFFFFFF)");
                return;
            }
        } catch (Exception ignored) {}

        // 第二次尝试：使用 MTP_STORAGE_ID_ALL (0xFFFFFFFF) + format=0
        try {
            // Second probe: the same query with format 0 instead of the JPEG filter.
            int[] handles = mtpDevice.getObjectHandles(MTP_STORAGE_ID_ALL, 0, 0);
            if (handles != null && handles.length > 0) {
                StorageInfoBean storageInfoBean = new StorageInfoBean(MTP_STORAGE_ID_ALL, "卡1");
                onStorageFound(storageInfoBean);
                XLog.d("Panasonic fallback: use MTP_STORAGE_ID_ALL with format=0");
                return;
            }
        } catch (Exception ignored) {}

        // 第三次尝试：使用 MTP_STORAGE_ID_DEFAULT (0x00010001)
        try {
            // Third probe: the fixed default id, registered under the id the device reports back.
            // Exceptions in each probe are swallowed, so the next probe still runs.
            MtpStorageInfo storageInfo = mtpDevice.getStorageInfo(MTP_STORAGE_ID_DEFAULT);
            if (storageInfo != null) {
                StorageInfoBean storageInfoBean = new StorageInfoBean(storageInfo.getStorageId(), "卡1");
                onStorageFound(storageInfoBean);
                XLog.d("Panasonic fallback: use MTP_STORAGE_ID_DEFAULT(0x00010001)");
                return;
            }
        } catch (Exception ignored) {}
    }

    /** Panasonic 相机：启动新拍照轮询，首个存储内有新句柄时通过 onObjectAdded 触发拉取。仅 Panasonic 使用。 */
    private void startPanasonicNewPhotoPoll() {
        // Replaces any running poll. After an initial two-second delay, and then every two
        // seconds, it compares the first storage's JPEG handles with a snapshot of the local
        // handle list and passes each unseen handle to onObjectAdded. onObjectAdded prepends that
        // handle to the local list, so the next tick no longer reports it. Example: a local list
        // of 10, 11 and camera handles 10, 11, 12 give one call, with 12.
        stopPanasonicNewPhotoPoll();
        // With no device or no known storage there is nothing to poll; the previous poll has
        // already been stopped above.
        if (mtpDevice == null || mCameraManager.getStorageInfoList().isEmpty()) return;
        // The storage id is fixed when the poll starts; polling a different storage requires
        // starting the poll again.
        int storageId = mCameraManager.getStorageInfoList().get(0).getStorageId();
        mPanasonicPollFuture = sPanasonicPollExecutor.scheduleWithFixedDelay(() -> {
            // Each tick checks its conditions again rather than being cancelled, so closing the
            // album or losing the device just makes ticks return early.
            if (mtpDevice == null || !isReadCameraStorage) return;
            // A brand change after a reconnect also makes ticks return early.
            if (mCameraManager.getCameraBrand() != CameraBrand.PANASONIC) return;
            try {
                int[] handles = mtpDevice.getObjectHandles(storageId, MtpConstants.FORMAT_EXIF_JPEG, 0);
                if (handles == null || handles.length == 0) return;
                // Copied into a HashSet for constant-time lookups while scanning the camera's
                // handle array.
                Set<Integer> local = new HashSet<>(mCameraManager.getLocalHandleList());
                for (int h : handles) {
                    if (!local.contains(h)) {
                        Log.d(TAG_PANASONIC, "new photo detected handle=" + h);
                        onObjectAdded(h, MtpConstants.FORMAT_EXIF_JPEG);
                    }
                }
            } catch (Exception e) {
                // Exceptions are caught and logged because ScheduledThreadPoolExecutor does not
                // run a periodic task again after it throws.
                Log.d(TAG_PANASONIC, "poll new photo failed: " + e.getMessage());
            }
        }, PANASONIC_NEW_PHOTO_POLL_INTERVAL_SEC, PANASONIC_NEW_PHOTO_POLL_INTERVAL_SEC, TimeUnit.SECONDS);
        Log.d(TAG_PANASONIC, "new photo poll started");
    }

    private void stopPanasonicNewPhotoPoll() {
        if (mPanasonicPollFuture != null) {
            // cancel(false) lets a tick that is already running finish; only future ticks are
            // dropped.
            mPanasonicPollFuture.cancel(false);
            mPanasonicPollFuture = null;
            Log.d(TAG_PANASONIC, "new photo poll stopped");
        }
    }

    /**
     * Panasonic 初始同步中为 true，暂停新拍照轮询；置 false 后在相册内恢复轮询。
     * 仅 Panasonic 使用，通过 Binder 暴露。
     */
    private void setPanasonicInitialSyncing(boolean syncing) {
        // Records the flag for every brand but acts only for Panasonic. True stops the Panasonic
        // handler's poll. False restarts that poll on the first storage when the album is open, a
        // device is present and a storage is known; otherwise it only logs. It drives the
        // handler's poll, not the future created by startPanasonicNewPhotoPoll.
        mPanasonicInitialSyncing = syncing;
        if (mCameraManager.getCameraBrand() != CameraBrand.PANASONIC) return;
        if (syncing) {
            BrandRegistry.getHandler(CameraBrand.PANASONIC).stopNewPhotoPoll();
            Log.d(TAG_PANASONIC, "initial sync started, pause new photo poll");
        } else {
            if (isReadCameraStorage && mtpDevice != null && !mCameraManager.getStorageInfoList().isEmpty()) {
                BrandRegistry.getHandler(CameraBrand.PANASONIC).startNewPhotoPoll(mtpDevice,
                        mCameraManager.getStorageInfoList().get(0).getStorageId(), this, mCameraManager);
            }
            Log.d(TAG_PANASONIC, "initial sync finished, resume new photo poll");
        }
    }

    /**
     * Calls ptp.initialize when the service is not connected and has an intent, but only after two
     * guards. A call within 1000 ms of the last accepted attempt returns early. While a Nikon
     * initialization is pending, calls return until 30 s have passed since it began; after that
     * the flag is cleared and the call proceeds.
     */
    private void connectCamera() {
        long now = System.currentTimeMillis();
        // 防抖：短时间内忽略重复调用
        if (now - lastConnectAttemptTime < RECONNECT_DEBOUNCE_MS) {
            // Example: an attach broadcast at 1000 ms and onStartCommand at 1500 ms; the second
            // sees a 500 ms gap and returns. Rejected calls do not move lastConnectAttemptTime, so
            // the window is measured from the last accepted call.
            XLog.d("connectCamera debounce: skip (interval=" + (now - lastConnectAttemptTime) + "ms)");
            return;
        }
        // Nikon 初始化中跳过；超时未收到回调时强制重置并继续
        if (mCameraManager.getCameraBrand() == CameraBrand.NIKON && mNikonInitializing) {
            // Example: initialization began at 0 ms. A call at 20000 ms returns here, while a call
            // at 31000 ms passes the 30000 ms watchdog and clears the flag.
            long elapsed = now - mNikonInitializingStartAt;
            if (elapsed < NIKON_INIT_WATCHDOG_MS) {
                XLog.d("connectCamera Nikon initializing, skip (elapsed=" + elapsed + "ms)");
                return;
            }
            XLog.d("connectCamera Nikon init watchdog fired, force reset (elapsed=" + elapsed + "ms)");
            mNikonInitializing = false;
        }
        // Set only after both guards pass, so calls skipped by the Nikon check do not extend the
        // debounce window.
        lastConnectAttemptTime = now;

        XLog.i("connectCamera 开始连接相机 isConnected = " + mCameraManager.isConnected());
        // If the camera is already connected or no intent exists yet, nothing is initialized, but
        // the call still counts as an attempt for the debounce.
        if (!mCameraManager.isConnected() && intent != null) {
            XLog.i("connectCamera initialize");
            if (mCameraManager.getCameraBrand() == CameraBrand.NIKON) {
                // The flag is set before initialize, so a callback or an attach that arrives
                // during initialization sees the pending state; onCameraStarted, onCameraStopped
                // and onError clear it.
                mNikonInitializing = true;
                mNikonInitializingStartAt = now;
            }
            try {
                // The service's own lifecycle is handed to ptp before initialize runs.
                ptp.setLifecycleOwner(this);
                ptp.initialize(context, this.intent);
            } catch (Throwable t) {
                // 初始化异常时释放 Nikon 标记
                if (mCameraManager.getCameraBrand() == CameraBrand.NIKON) {
                    mNikonInitializing = false;
                }
                // Rethrown after the Nikon flag is cleared, so a failing initialize does not block
                // reconnects until the 30 s watchdog fires.
                throw t;
            }
        }
    }

    /**
     * Marks the camera connected and posts CAMERA_START. A PTP camera is stored and read at once,
     * whether or not the album is open. An MTP start, signalled by a null camera from onMtpCamera,
     * reads only while the album is open and otherwise leaves the read to setReadCameraStorage.
     */
    @Override
    public void onCameraStarted(Camera camera) {
        // 连接成功，释放 Nikon 标记
        resetNikonInitializingFlag();
        mCameraManager.setConnected(true);
        EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_START));
        if (camera != null) {
            this.camera = camera;
            readCameraStorage();
        } else {
            // MTP 品牌统一处理
            BrandHandler h = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
            if (h != null && h.usesMtpMode()) {
                XLog.d("this.isReadCameraStorage = " + isReadCameraStorage);
                if (isReadCameraStorage) {
                    readCameraStorage();
                }
            } else {
                // With no PTP camera and no MTP handler for the brand, only a toast is shown.
                toast("相机连接异常，请尝试重启设备并重连！");
            }
        }
    }

    /**
     * Also called by onUsbDetached with null for MTP brands. It drops the camera reference and
     * clears mStorageReading, so a read interrupted by the disconnect cannot block the next
     * readCameraStorage.
     */
    @Override
    public void onCameraStopped(Camera camera) {
        resetNikonInitializingFlag();
        mCameraManager.setConnected(false);
        mStorageReading = false;  // 重置读取中标志，允许再次读取
        EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_STOP));
        this.camera = null;
    }

    /**
     * Clears the connection, then picks a reaction from the message. A message containing the USB
     * communication error shows a disconnect toast. The exact incompatible-camera message is
     * handled silently. Any other error shows a toast and posts CAMERA_ERROR, the only case that
     * posts an event.
     */
    @Override
    public void onError(String error) {
        // 连接错误，释放 Nikon 标记
        resetNikonInitializingFlag();
        mCameraManager.setConnected(false);
        this.camera = null;
        if (error.contains("Error in USB communication")) {
            toast("相机已断开");
        } else if (TextUtils.equals("未找到可兼容的相机", error)) {

        } else {
            toast("相机连接异常，请确保相机打开且处于运行状态，请尝试断开重连");
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_ERROR));
        }
    }

    /**
     * Opens the MTP device that PtpService found and returns to PtpService whether it opened. Any
     * previous device is closed first, so only one is held. The brand handler learns about the new
     * device before onCameraStarted(null) starts reading from it.
     */
    @Override
    public boolean onMtpCamera(UsbDevice device, UsbDeviceConnection connection) {
        camera = null;

        if (mtpDevice != null) {
            mtpDevice.close();
            mtpDevice = null;
        }
        mtpDevice = new MtpDevice(device);
        boolean isOpenSuccess = mtpDevice.open(connection);
        if (isOpenSuccess) {
            // 通知品牌处理器
            BrandHandler h = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
            if (h != null) {
                h.onMtpDeviceOpened(mtpDevice, device);
            }
            onCameraStarted(null);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPermissionAuth(int permission) {
        // Only permission value 1 shows a toast; other values are ignored here.
        if (permission == 1) {
            ToastUtils.show("未获取到USB权限");
        }
    }

    @Override
    public void onStorageFound(StorageInfoBean storageInfoBean) {
        // Appends without removing duplicates; readCameraStorage clears the list before each read.
        mCameraManager.getStorageInfoList().add(storageInfoBean);
    }

    /**
     * Makes the first listed storage the current one; for example, with two cards found, the one
     * reported first is used for the handle query. With none, READ_CAMERA_NO_STORAGE is posted and
     * the chain stops.
     */
    @Override
    public void onAllStorageFound() {
        if (mCameraManager.getStorageInfoList().size() == 0) {
            EventBus.getDefault().post(new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_NO_STORAGE, 0));
            return;
        }
        mCameraManager.setStorageInfo(mCameraManager.getStorageInfoList().get(0));
        // 存储确定，继续读取句柄
        EventBus.getDefault().post(new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_STORAGE_SUCCESS, 0));
        readCameraStorageHandles();
    }

    /**
     * Queries the JPEG handles of the current storage and passes them to onImageHandlesRetrieved.
     * It relies on getStorageInfo() being set, which onAllStorageFound does before calling it.
     */
    public void readCameraStorageHandles() {
        if (camera != null) {
            camera.retrieveImageHandles(this, mCameraManager.getStorageInfo().getStorageId(), MtpConstants.FORMAT_EXIF_JPEG, 0);
        } else {
            BrandHandler h = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
            if (h != null && h.usesMtpMode()) {
                h.retrieveImageHandlesMtp(mtpDevice, mCameraManager.getStorageInfo().getStorageId(), MtpConstants.FORMAT_EXIF_JPEG, this);
            } else {
                EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND));
            }
        }
    }

    /**
     * Queries handles with a format chosen by filterType: 0 uses the given filter, 1 a fixed
     * format code, and 2 MP4 containers. Any other value queries and reports nothing.
     */
    private void retrieveImageHandlesForSony(int storageId, int filter, int filterType) {
        if (mtpDevice != null) {
            if (filterType == 0) {
                int[] handles = mtpDevice.getObjectHandles(
                        storageId,
                        filter,
                        0);
                onImageHandlesRetrieved(handles);
            }

            if (filterType == 1) {
                int[] handles = mtpDevice.getObjectHandles(
                        storageId,
                        0x0000B101,
                        0);
                onImageHandlesRetrieved(handles);
            }

            if (filterType == 2) {
                int[] handles = mtpDevice.getObjectHandles(
                        storageId,
                        MtpConstants.FORMAT_MP4_CONTAINER,
                        0);
                onImageHandlesRetrieved(handles);
            }
        } else {
            EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND));
        }
    }

    /**
     * Rebuilds the local handle list from the camera's handles. It then starts the brand's
     * new-photo poll when the album is open and a storage is known. The poll step runs after both
     * branches, so it also starts when the card holds no photos.
     */
    @Override
    public void onImageHandlesRetrieved(int[] handles) {
        if (handles == null || handles.length == 0) {
            EventBus.getDefault().post(new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_NO_DATA, 0));
            // A null or empty result clears the list after the no-data event has been posted.
            mCameraManager.getLocalHandleList().clear();
        } else {
            mCameraManager.getLocalHandleList().clear();

            // MTP 路径按原顺序追加，camera 路径逆序插入到首位
            boolean keepOrder = (camera == null);

            // Example: handles 5, 6, 7 give 5, 6, 7 on the MTP path, and 7, 6, 5 on the PTP path,
            // where each handle is inserted at index 0.
            for (int i = 0; i < handles.length; i++) {
                if (keepOrder) {
                    mCameraManager.getLocalHandleList().add(handles[i]);
                } else {
                    mCameraManager.getLocalHandleList().add(0, handles[i]);
                }
            }
            // handle 列表就绪
            EventBus.getDefault().post(new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_HANDLES_SUCCESS, 0));
        }

        // 初次读取完成后启动品牌轮询（统一逻辑）
        BrandHandler h = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
        if (h != null && isReadCameraStorage && !mCameraManager.getStorageInfoList().isEmpty()) {
            if (h.usesMtpMode()) {
                // The handler may return a replacement device after the initial read; a non-null
                // result replaces the field for all later MTP calls.
                MtpDevice updatedDevice = h.onInitialReadComplete(mtpDevice);
                if (updatedDevice != null) {
                    mtpDevice = updatedDevice;
                }
            }
            int storageId = mCameraManager.getStorageInfoList().get(0).getStorageId();
            // Called for any brand that has a handler, MTP or not, using the first listed storage.
            h.startNewPhotoPoll(mtpDevice, storageId, this, mCameraManager);
        }
    }

    /**
     * 读取照片的缩略图和拍照时间
     */
    private void readImageInfo(int handle) {
        // Requests the thumbnail and metadata of one handle. It returns early when the photo info
        // already has a bitmap and a name, or when the handle is already in the retrieve list.
        // Otherwise the handle is added to that list before the request, so later calls for it
        // return early until the list is cleared on detach.
        if (mCameraManager.getPhotoInfos().containsKey(handle)
                && mCameraManager.getPhotoInfos().get(handle).getBitmap() != null
                && !TextUtils.isEmpty(mCameraManager.getPhotoInfos().get(handle).getImageName())) {
            return;
        }
        if (mCameraManager.getRetrieveHandleList().contains(handle)) {
            return;
        }
        mCameraManager.getRetrieveHandleList().add(handle);
        if (camera != null) {
            // isNewPhoto is false here, so the result posts READ_CAMERA_THUMBNAIL_SUCCESS instead
            // of the object-added event.
            camera.retrieveImageInfo(this, handle, false);
        } else {
            BrandHandler h = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
            if (h != null && h.usesMtpMode()) {
                // MTP reads run on ThreadPool at high priority, which keeps blocking USB I/O off
                // the caller's thread.
                ThreadPool.post(() -> h.retrieveImageInfoMtp(
                        mtpDevice, handle, false, this, mCameraManager),
                    "readImageInfoMtp", ThreadTask.THREAD_PRORITY_HIGH);
            } else {
                EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND));
            }
        }
    }

    /**
     * Reads one image's object info and thumbnail over MTP and reports them through
     * onImageInfoRetrieved. Panasonic skips object info and goes straight to the full-image
     * fallback. A missing object info or any exception ends without a report, and an exception
     * also marks the handle with state 6.
     */
    private void retrieveImageInfoForSony(int handle, boolean isNewPhoto) {
        if (mtpDevice == null) {
            return;
        }
        if (mCameraManager.getCameraBrand() == CameraBrand.PANASONIC) {
            Log.d(TAG_PANASONIC, "skip getObjectInfo, fallback directly handle=" + handle);
            tryRetrieveImageInfoForPanasonicFallback(handle, isNewPhoto);
            return;
        }
        try {
            MtpObjectInfo objectInfo;
            objectInfo = mtpDevice.getObjectInfo(handle);
            if (objectInfo != null) {
                Bitmap cover = null;
                if (mCameraManager.getCameraBrand() == CameraBrand.PANASONIC) {
                    // Panasonic：缩略图获取失败时忽略
                    try {
                        byte[] thumbBytes = mtpDevice.getThumbnail(handle);
                        if (thumbBytes != null && thumbBytes.length > 0) {
                            cover = ImageUtils.bytes2Bitmap(thumbBytes);
                        }
                    } catch (Exception e) {
                        XLog.d("Panasonic getThumbnail failed for handle=" + handle + ": " + e.getMessage());
                    }
                } else {
                    // The thumbnail bytes are decoded into the Bitmap that onImageInfoRetrieved
                    // saves and then recycles.
                    cover = ImageUtils.bytes2Bitmap(mtpDevice.getThumbnail(handle));
                }
                // TimeUtils.millis2String formats the creation time into the capture date string.
                onImageInfoRetrieved(handle, TimeUtils.millis2String(objectInfo.getDateCreated()), objectInfo.getName(), objectInfo.getStorageId(), cover, isNewPhoto);
            } else {
                mCameraManager.getRetrieveHandleList().remove(handle);
            }
        } catch (Exception e) {
            mCameraManager.getRetrieveHandleList().remove(handle);
            mCameraManager.getPhotoListStateMap().put(handle, 6);
        }
    }

    /** Panasonic：直接把原图拉取到本地作为照片信息，最多尝试 2 次 */
    private void tryRetrieveImageInfoForPanasonicFallback(int handle, boolean isNewPhoto) {
        // Makes up to two attempts at doPanasonicFallbackRead. Each attempt sleeps 400 ms while
        // holding the shared lock, and the second attempt first waits 600 ms outside the lock. A
        // handle that fails both attempts therefore spends at least 1400 ms sleeping. An interrupt
        // restores the interrupt flag and stops retrying.
        if (mtpDevice == null) return;
        for (int retry = 0; retry < 2; retry++) {
            if (retry > 0) {
                try {
                    Thread.sleep(PANASONIC_RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                Log.d(TAG_PANASONIC, "retry handle=" + handle + " attempt=" + (retry + 1));
            }
            // The lock is held through the 400 ms pause and the whole read. Concurrent requests
            // for different handles therefore run one after another, with at least 400 ms between
            // reads.
            synchronized (sPanasonicMtpLock) {
                try {
                    Thread.sleep(PANASONIC_READ_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                // A successful read returns at once, and the handle stays in the retrieve list.
                if (doPanasonicFallbackRead(handle, isNewPhoto)) return;
            }
        }
        // Reached after both attempts fail or after an interrupt.
        Log.d(TAG_PANASONIC, "all fallbacks failed for handle=" + handle);
        mCameraManager.getRetrieveHandleList().remove(handle);
    }

    /** Panasonic 单次 fallback：getPartialObject -> importFile(fd) -> importFile(path) -> getObject；成功则写入照片信息并返回 true */
    private boolean doPanasonicFallbackRead(int handle, boolean isNewPhoto) {
        // Tries four ways to copy the full image into IMG_<handle>.JPG in the photo directory,
        // moving on when a step throws or leaves an empty file. On the first success it reports
        // the image with the file's modification time as the capture date, storage id -1 and no
        // thumbnail. It then stores the local path on the photo info that this report created.
        if (mtpDevice == null) return false;
        String fileName = "IMG_" + handle + ".JPG";
        String targetPath = mCameraManager.getFilePathPhoto() + fileName;
        File targetFile = new File(targetPath);
        File targetParent = targetFile.getParentFile();
        if (targetParent != null && !targetParent.exists()) {
            targetParent.mkdirs();
        }
        // 30 * 1024 * 1024 = 31,457,280 bytes, allocated again on every call.
        byte[] buffer = new byte[PANASONIC_GETOBJECT_BUFFER_MB * 1024 * 1024];

        try {
            // Asks for up to 0xFFFFFFFF bytes from offset 0; a result is written only when the
            // count read is positive and no larger than the buffer.
            long n = mtpDevice.getPartialObject(handle, 0, 0xFFFFFFFFL, buffer);
            Log.d(TAG_PANASONIC, "getPartialObject handle=" + handle + " read=" + n);
            if (n > 0 && n <= buffer.length) {
                try (FileOutputStream out = new FileOutputStream(targetPath)) {
                    out.write(buffer, 0, (int) n);
                }
                if (targetFile.exists() && targetFile.length() > 0) {
                    // The date is the local file's modification time, which is when the copy was
                    // written, not when the photo was taken.
                    onImageInfoRetrieved(handle, TimeUtils.millis2String(targetFile.lastModified()),
                            fileName, -1, null, isNewPhoto);
                    // onImageInfoRetrieved has just put this handle into the map, so the lookup
                    // finds it.
                    mCameraManager.getPhotoInfos().get(handle).setImagePath(targetPath);
                    Log.d(TAG_PANASONIC, "getPartialObject ok handle=" + handle);
                    return true;
                }
            }
        } catch (IOException e) {
            Log.d(TAG_PANASONIC, "getPartialObject failed: " + e.getMessage());
        }

        // The descriptor is opened with truncate, so any bytes left by the first step are
        // overwritten.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(targetFile, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
            boolean ok = mtpDevice.importFile(handle, pfd);
            Log.d(TAG_PANASONIC, "importFile(fd) handle=" + handle + " ok=" + ok);
            if (ok && targetFile.exists() && targetFile.length() > 0) {
                onImageInfoRetrieved(handle, TimeUtils.millis2String(targetFile.lastModified()),
                        fileName, -1, null, isNewPhoto);
                mCameraManager.getPhotoInfos().get(handle).setImagePath(targetPath);
                Log.d(TAG_PANASONIC, "importFile(fd) ok handle=" + handle);
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG_PANASONIC, "importFile(fd) failed: " + e.getMessage());
        }

        // A partial file left by the descriptor import is removed before importing by path.
        if (targetFile.exists()) {
            targetFile.delete();
        }
        try {
            boolean ok = mtpDevice.importFile(handle, targetPath);
            Log.d(TAG_PANASONIC, "importFile(path) handle=" + handle + " ok=" + ok);
            if (ok && targetFile.exists() && targetFile.length() > 0) {
                onImageInfoRetrieved(handle, TimeUtils.millis2String(targetFile.lastModified()),
                        fileName, -1, null, isNewPhoto);
                mCameraManager.getPhotoInfos().get(handle).setImagePath(targetPath);
                Log.d(TAG_PANASONIC, "importFile(path) ok handle=" + handle);
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG_PANASONIC, "importFile(path) failed: " + e.getMessage());
        }

        if (targetFile.exists()) {
            targetFile.delete();
        }
        try {
            // A null object info throws inside this try and counts as a failed step.
            byte[] data = mtpDevice.getObject(handle, mtpDevice.getObjectInfo(handle).getCompressedSize());
            Log.d(TAG_PANASONIC, "getObject handle=" + handle + " len=" + (data != null ? data.length : 0));
            if (data != null && data.length > 0) {
                try (FileOutputStream out = new FileOutputStream(targetPath)) {
                    out.write(data, 0, data.length);
                }
                if (targetFile.exists() && targetFile.length() > 0) {
                    onImageInfoRetrieved(handle, TimeUtils.millis2String(targetFile.lastModified()),
                            fileName, -1, null, isNewPhoto);
                    mCameraManager.getPhotoInfos().get(handle).setImagePath(targetPath);
                    Log.d(TAG_PANASONIC, "getObject ok handle=" + handle);
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG_PANASONIC, "getObject failed: " + e.getMessage());
        }
        return false;
    }

    /** 将指定句柄的原图写出到 targetPath（getPartialObject → importFile(fd) → importFile(path) → getObject）。 */
    private boolean doPanasonicDownloadToFile(int handle, String targetPath) {
        // Copies the full image to the caller's path using the same four steps, in the same order,
        // as doPanasonicFallbackRead. It only returns whether a non-empty file was written; it
        // reports nothing and changes no photo info.
        if (mtpDevice == null) return false;
        File targetFile = new File(targetPath);
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        byte[] buffer = new byte[PANASONIC_GETOBJECT_BUFFER_MB * 1024 * 1024];
        try {
            long n = mtpDevice.getPartialObject(handle, 0, 0xFFFFFFFFL, buffer);
            Log.d(TAG_PANASONIC, "getPartialObject handle=" + handle + " read=" + n);
            if (n > 0 && n <= buffer.length) {
                try (FileOutputStream out = new FileOutputStream(targetPath)) {
                    out.write(buffer, 0, (int) n);
                }
                if (targetFile.exists() && targetFile.length() > 0) {
                    Log.d(TAG_PANASONIC, "getPartialObject ok handle=" + handle);
                    return true;
                }
            }
        } catch (IOException e) {
            Log.d(TAG_PANASONIC, "getPartialObject failed: " + e.getMessage());
        }
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(targetFile, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
            boolean ok = mtpDevice.importFile(handle, pfd);
            Log.d(TAG_PANASONIC, "importFile(fd) handle=" + handle + " ok=" + ok);
            if (ok && targetFile.exists() && targetFile.length() > 0) {
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG_PANASONIC, "importFile(fd) failed: " + e.getMessage());
        }
        if (targetFile.exists()) targetFile.delete();
        try {
            boolean ok = mtpDevice.importFile(handle, targetPath);
            Log.d(TAG_PANASONIC, "importFile(path) handle=" + handle + " ok=" + ok);
            if (ok && targetFile.exists() && targetFile.length() > 0) {
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG_PANASONIC, "importFile(path) failed: " + e.getMessage());
        }
        if (targetFile.exists()) targetFile.delete();
        try {
            byte[] data = mtpDevice.getObject(handle, mtpDevice.getObjectInfo(handle).getCompressedSize());
            Log.d(TAG_PANASONIC, "getObject handle=" + handle + " len=" + (data != null ? data.length : 0));
            if (data != null && data.length > 0) {
                try (FileOutputStream out = new FileOutputStream(targetPath)) {
                    out.write(data, 0, data.length);
                }
                if (targetFile.exists() && targetFile.length() > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG_PANASONIC, "getObject failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Creates or updates the photo info for a handle, saves the thumbnail bitmap to disk and frees
     * it. It then posts the object-added event for new photos and the thumbnail-success event
     * otherwise. An update overwrites every field, so a null cover clears an existing bitmap.
     */
    @Override
    public void onImageInfoRetrieved(int handle, String captureDate, String imageName, int storageId, Bitmap cover, boolean isNewPhoto) {
        UploadPhoto photoInfo;
        if (!mCameraManager.getPhotoInfos().containsKey(handle)) {
            photoInfo = new UploadPhoto(handle, cover, captureDate, imageName, 0, 0);
            mCameraManager.getPhotoInfos().put(handle, photoInfo);
        } else {
            photoInfo = mCameraManager.getPhotoInfos().get(handle);
            photoInfo.setBitmap(cover).setCaptureDate(captureDate)
                    .setImageName(imageName).setHandler(handle);
        }
        // Only a map entry that exists but holds null reaches this return.
        if (photoInfo == null) return;
        // Panasonic fallback reports pass no cover, so their photo info gets no thumbnail path
        // here.
        if (photoInfo.getBitmap() != null) {
            //缩略图保存到本地
            File file = new File(CameraManager.getInstance().getFilePathThumbnailPhoto() + imageName);
            // The thumbnail file is named after the image name inside the thumbnail directory, so
            // two images with the same name share one thumbnail file.
            String thumbnailPath = file.getAbsolutePath();
            // Nikon 非新拍且缩略图已存在时，跳过保存
            if (!(!isNewPhoto && mCameraManager.getCameraBrand() == CameraBrand.NIKON
                    && file.exists() && file.length() > 0)) {
                // Example: reopening the album on a Nikon reuses a saved non-empty thumbnail
                // instead of compressing it again. The thumbnail path below is recorded in both
                // cases.
                PhotographHomeUtils.compressAndSaveSmall(photoInfo.getBitmap(), file.getAbsolutePath());
            }
            photoInfo.setImageThumbnailPath(thumbnailPath);
            // The bitmap is recycled and cleared once it is saved, so it is not kept in memory.
            photoInfo.getBitmap().recycle();
            photoInfo.setBitmap(null);
        }
        if (isNewPhoto) {
            EventBus.getDefault().post(new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_THUMBNAIL_OBJECT_ADD, handle));
        } else {
            EventBus.getDefault().post(new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_THUMBNAIL_SUCCESS, handle));
        }
    }

    @Override
    public void onImageInfoRetrievedFailed(boolean isNewPhoto) {
        // Posts a generic error with handle 0; isNewPhoto does not change the event.
        EventBus.getDefault().post(new ReadThumbnailEvent(ReadCameraState.READ_CAMERA_ERROR, 0));
    }

    /**
     * Finishes a download on ThreadPool. An empty path or a missing file marks the handle failed
     * with state 6. Otherwise the task is given a name and its path and joins the upload queue.
     * Each branch releases exactly one download slot.
     */
    @Override
    public void onImageRetrieved(final int objectHandle, final String filePath, final int degree, final CompressSize compressSizes, final UploadPhotoInfoBeen uploadPhotoInfoBeen) {
        ThreadPool.post(new Runnable() {
            @Override
            public void run() {
                // Callers pass an empty path to signal failure, which marks the handle failed (6)
                // and frees its download slot.
                if (TextUtils.isEmpty(filePath)) {
                    mCameraManager.getPhotoListStateMap().put(objectHandle, 6);
                    downloadThreadPool.removeExecutorSize();
                } else {
                    File file = new File(filePath);
                    // Only a path to a file that does not exist reaches this return.
                    if (!file.exists() || TextUtils.isEmpty(filePath)) {
                        mCameraManager.getPhotoListStateMap().put(objectHandle, 6);
                        downloadThreadPool.removeExecutorSize();
                        return;
                    }
                    String imageName = "";
                    // The name comes from the photo info if it has one, else from the file name in
                    // the path, else from IMG_ plus the current time in milliseconds and .JPG.
                    if (mCameraManager.getPhotoInfos().containsKey(objectHandle) && !TextUtils.isEmpty(mCameraManager.getPhotoInfos().get(objectHandle).getImageName())) {
                        imageName = mCameraManager.getPhotoInfos().get(objectHandle).getImageName();
                    } else {
                        if (TextUtils.isEmpty(FileUtils.getFileName(filePath))) {
                            imageName = "IMG_" + System.currentTimeMillis() + ".JPG";
                        } else {
                            imageName = FileUtils.getFileName(filePath);
                        }
                    }
                    uploadPhotoInfoBeen.setImageName(imageName);
                    uploadPhotoInfoBeen.setImagePath(filePath);
                    // The task object that travelled through the download is the one queued for
                    // upload, now carrying its name and path.
                    mCameraManager.getUploadQueue().add(uploadPhotoInfoBeen);
                    downloadThreadPool.removeExecutorSize();
                }
            }
        }, "downloadThread");
    }

    @Override
    public void onImageRetrievedForLookBigPhoto(int object_handle, String filePath, int degree, CompressSize compressSizes) {
        if (TextUtils.isEmpty(filePath)) {
            // Failure posts handle 0 with a null path.
            EventBus.getDefault().post(new ReadBigPhotoEvent(0, null, 0));
        } else {
            if (mCameraManager.getPhotoInfos().containsKey(object_handle)) {
                mCameraManager.getPhotoInfos().get(object_handle).setImagePreviewPath(filePath);
            } else {
                // A handle without photo info gets a bare UploadPhoto that holds only the preview
                // path.
                mCameraManager.getPhotoInfos().put(object_handle, new UploadPhoto().setImagePreviewPath(filePath));
            }
            EventBus.getDefault().post(new ReadBigPhotoEvent(object_handle, filePath, degree));
        }
    }

    /**
     * Handles a newly taken photo, ignoring any format other than JPEG. The handle is put at the
     * front of the local list, so it shows first and later poll ticks treat it as known. Its info
     * is fetched with isNewPhoto true, so onImageInfoRetrieved posts the object-added event.
     * Unlike readImageInfo, it neither checks nor fills the retrieve list.
     */
    @Override
    public void onObjectAdded(int handle, int objectFormat) {
        if (objectFormat != MtpConstants.FORMAT_EXIF_JPEG) {
            return;
        }
        mCameraManager.getLocalHandleList().add(0, handle);
        if (camera != null) {
            camera.retrieveImageInfo(this, handle, true);
        } else {
            BrandHandler h = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
            if (h != null && h.usesMtpMode()) {
                ThreadPool.post(() -> h.retrieveImageInfoMtp(
                        mtpDevice, handle, true, this, mCameraManager),
                    "onObjectAddedMtp", ThreadTask.THREAD_PRORITY_HIGH);
            } else {
                EventBus.getDefault().post(new CameraStateEvent(CameraState.CAMERA_NOT_FOUND));
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder instance.
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRatingChange(int handle) {
        // Forwards the handle as a RatingEvent.
        EventBus.getDefault().post(new RatingEvent(handle));
    }

    /**
     * Releases the wake lock if it is still held, then unregisters the USB receiver, shuts down
     * the download scheduler, stops both kinds of new-photo poll and closes the MTP device.
     * shutdown on the scheduler stops future ticks but lets a tick in progress finish.
     */
    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Unregistering first keeps attach and detach broadcasts from reaching connectCamera or
        // onUsbDetached during teardown.
        unregisterReceiver(usbReceiver);
        downloadScheduler.shutdown();
        stopPanasonicNewPhotoPoll();
        BrandHandler handler = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
        if (handler != null) {
            handler.stopNewPhotoPoll();
        }
        if (mtpDevice != null) {
            mtpDevice.close();
            mtpDevice = null;
        }
        super.onDestroy();
        // ON_DESTROY is dispatched after super.onDestroy, and ptp.shutdown runs last.
        mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        ptp.shutdown();
    }

    private void toast(CharSequence message) {
        // Cancelling first makes a new message replace the visible one instead of waiting behind
        // it.
        ToastUtils.cancel();
        ToastUtils.show(message);
    }

    /**
     * 释放 Nikon 初始化标记，由连接回调/错误事件调用。
     */
    private void resetNikonInitializingFlag() {
        // The start time is left unchanged; connectCamera writes a new one whenever it sets the
        // flag again.
        if (mNikonInitializing) {
            mNikonInitializing = false;
        }
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return mLifecycle;
    }

    /**
     * Methods for clients bound through onBind; each one forwards to the service.
     */
    @SuppressWarnings("unused")
    public class UploadBinder extends Binder {

        public void readImageInfo(int handle) {
            // Forwards to the private readImageInfo, so its early returns apply to every client
            // call.
            CameraService.this.readImageInfo(handle);
        }

        public void setInPhotoList(boolean inPhotoList) {
            CameraService.this.setReadCameraStorage(inPhotoList);
        }

        /** Panasonic：初始同步开始时传 true，结束时传 false。仅 Panasonic。 */
        public void setPanasonicInitialSyncing(boolean syncing) {
            CameraService.this.setPanasonicInitialSyncing(syncing);
        }

        /**
         * Loads a full-size preview: through retrieveImageForLookBigPhoto for PTP, and on
         * ThreadPool through the handler for MTP brands. With neither available, nothing is
         * posted, so the UI receives no ReadBigPhotoEvent.
         */
        public void lookBigPhoto(int handle) {
            BrandHandler h = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
            if (camera != null) {
                camera.retrieveImageForLookBigPhoto(CameraService.this, handle, 6, mCameraManager.getQuality());
            } else if (h != null && h.usesMtpMode()) {
                ThreadPool.post(() -> h.lookBigPhotoMtp(mtpDevice, handle,
                        CameraService.this, mCameraManager), "lookBigPhotoMtp");
            }
        }

        /** 取消品牌的大图下载操作 */
        public void cancelBigPhotoDownload() {
            // Only brands with a handler can cancel; for any other brand the call does nothing.
            BrandHandler h = BrandRegistry.getHandler(mCameraManager.getCameraBrand());
            if (h != null) {
                h.cancelBigPhotoDownload();
            }
        }
    }
}
