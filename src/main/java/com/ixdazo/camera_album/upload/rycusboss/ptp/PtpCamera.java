package com.ixdazo.camera_album.upload.rycusboss.ptp;

import android.graphics.Bitmap;
import android.util.Log;

import com.ixdazo.camera_album.entity.CompressSize;
import com.ixdazo.camera_album.upload.been.StorageInfoBean;
import com.ixdazo.camera_album.upload.been.UploadPhotoInfoBeen;
import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.Command;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.GetObjectHandlesCommand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.GetObjectInfoCommand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.OpenSessionCommand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.RetrievePictureAction;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.SimpleCommand;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.DeviceInfo;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.DevicePropDesc;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.LiveViewData;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.ObjectInfo;
import com.ixdazo.camera_album.upload.utils.PhotographHomeUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A camera driven over PTP (ISO 15740). Requests are queued as {@link PtpAction}s and run one at a
 * time on the camera's worker thread, which numbers the transactions and moves the containers over
 * the connection. The worker first reads the device info (where the brand asks for it) and opens
 * the session; once the session is open the listener hears onCameraStarted, and whenever the queue
 * stays idle for half a second the brand queues an event check. A USB failure or a refused session
 * ends the worker with onError; shutdown closes the session and reports onCameraStopped.
 */
public abstract class PtpCamera implements Camera {

    /**
     * The worker's side of the connection, through which actions run their commands.
     */
    public interface PtpIO {
        /**
         * Sends the command, hands it the data container the device answers with, if any, and sets
         * its response code from the response container.
         */
        void handleCommand(Command command);
    }

    private static final String TAG = "PtpCamera";
    private static final int TIMEOUT_MS = 5000;
    private static final int EVENT_CHECK_INTERVAL_MS = 500;
    private static final int TRANSFER_SIZE = 16384;

    protected final LinkedBlockingQueue<PtpAction> queue = new LinkedBlockingQueue<>();
    protected final Camera.CameraListener listener;
    /**
     * Null until the worker has read it, and for good when the brand does not ask for it.
     */
    protected DeviceInfo deviceInfo;
    /**
     * PTP property code to the plug-in's own property number.
     */
    protected final Map<Integer, Integer> ptpToVirtualProperty = new HashMap<>();
    /**
     * Properties described for the camera's own use, besides the mapped ones.
     */
    protected final Set<Integer> ptpInternalProperties = new HashSet<>();
    protected final Map<Integer, DevicePropDesc> propertyDescs = new ConcurrentHashMap<>();

    private final PtpUsbConnection connection;
    private final boolean readDeviceInfo;
    private final WorkerThread worker = new WorkerThread();
    private final Map<Integer, Camera.RetrieveImageInfoListener> imageInfoListeners = new ConcurrentHashMap<>();
    private final Set<Integer> newPhotoHandles = ConcurrentHashMap.newKeySet();
    private volatile boolean sessionOpen;
    private volatile boolean stopping;
    private volatile boolean usbFailed;
    private boolean inSession;
    private int transactionId;
    private int currentTransactionId;

    /**
     * @param readDeviceInfo whether the worker reads the device info before it opens the session
     */
    public PtpCamera(PtpUsbConnection connection, Camera.CameraListener listener, boolean readDeviceInfo) {
        this.connection = connection;
        this.listener = listener;
        this.readDeviceInfo = readDeviceInfo;
    }

    public void start() {
        if (readDeviceInfo) {
            queue.add(new GetDeviceInfo());
        } else {
            openSession();
        }
        worker.start();
    }

    /**
     * The worker closes the session and the connection once the action it runs has ended.
     */
    public void shutdown() {
        stopping = true;
    }

    public Integer getVendorId() {
        return connection.getVendorId();
    }

    /**
     * The transaction id of the command being sent: 0 for OpenSession and for anything before
     * it, then 1, 2, ... within the session (skipping 0 when it wraps).
     */
    public int currentTransactionId() {
        return currentTransactionId;
    }

    protected void openSession() {
        queue.add(new PtpAction() {
            @Override
            public void exec(PtpIO io) {
                OpenSessionCommand command = new OpenSessionCommand(PtpCamera.this);
                io.handleCommand(command);
                int code = command.getResponseCode();
                if (code == PtpConstants.Response.OK || code == PtpConstants.Response.SessionAlreadyOpen) {
                    onSessionOpened();
                } else {
                    onPtpError("Couldn't open session: " + PtpConstants.responseToString(code));
                }
            }

            @Override
            public void reset() {
            }
        });
    }

    /**
     * Called on the worker whenever the queue has been idle for a while with the session open.
     */
    protected abstract void queueEventCheck();

    /**
     * Starts reading the event endpoint, for the cameras that signal events there.
     */
    public void queueSonyEventCheck() {
    }

    protected void onOperationCodesReceived(Set<Integer> values) {
    }

    public void onSessionOpened() {
        sessionOpen = true;
        listener.onCameraStarted(this);
    }

    public void onSessionClosed() {
        sessionOpen = false;
    }

    /**
     * Reports the error and ends the worker; only the first error of a camera is reported.
     */
    public void onPtpError(String message) {
        if (stopping) {
            return;
        }
        stopping = true;
        Log.e(TAG, message);
        listener.onError(message);
    }

    /**
     * The device answered DeviceBusy; with requeue the action runs again after what is queued.
     */
    public void onDeviceBusy(PtpAction action, boolean requeue) {
        if (requeue) {
            action.reset();
            queue.add(action);
        }
    }

    public void onPropertyDescChanged(int propertyCode, DevicePropDesc newDesc) {
        propertyDescs.put(propertyCode, newDesc);
    }

    /**
     * A property's value changed on the camera; no camera here tracks values.
     */
    public void onPropertyChanged(int propertyCode, int byteWidth, int index) {
    }

    protected void addPropertyMapping(int virtualProperty, int ptpProperty) {
        ptpToVirtualProperty.put(ptpProperty, virtualProperty);
    }

    /**
     * A picture's info and thumbnail (null when it has none) arrived; bitmap is the picture
     * itself where an action decoded it. Goes to the listener that asked for the handle.
     */
    public void onPictureReceived(int objectHandle, ObjectInfo objectInfo, Bitmap thumbnail, Bitmap bitmap) {
        Camera.RetrieveImageInfoListener infoListener = imageInfoListeners.remove(objectHandle);
        if (infoListener != null) {
            infoListener.onImageInfoRetrieved(objectHandle, captureDate(objectInfo.captureDate), objectInfo.filename,
                    objectInfo.storageId, thumbnail, newPhotoHandles.remove(objectHandle));
        }
    }

    @Override
    public void retrieveStorage(Camera.StorageInfoListener storageListener) {
        queue.add(new GetStorageIds(storageListener));
    }

    @Override
    public void retrieveImageHandles(Camera.StorageInfoListener storageListener, int storageId, int objectFormat, int associationHandle) {
        queue.add(new GetObjectHandlesCommand(this, storageListener, storageId, objectFormat, associationHandle));
    }

    @Override
    public void retrieveImageInfo(Camera.RetrieveImageInfoListener infoListener, int objectHandle, boolean isNewPhoto) {
        imageInfoListeners.put(objectHandle, infoListener);
        if (isNewPhoto) {
            newPhotoHandles.add(objectHandle);
        }
        queue.add(new RetrievePictureAction(this, objectHandle, 1));
    }

    @Override
    public void retrieveImage(Camera.RetrieveImageListener imageListener, int objectHandle, int sampleSize,
                              CompressSize quality, UploadPhotoInfoBeen uploadPhotoInfoBeen) {
        queue.add(new ObjectDownload(objectHandle, true) {
            @Override
            void onDownloaded(String path, int degree) {
                imageListener.onImageRetrieved(objectHandle, path, degree, quality, uploadPhotoInfoBeen);
            }
        });
    }

    @Override
    public void retrieveImageForLookBigPhoto(Camera.RetrieveImageListener imageListener, int objectHandle, int sampleSize, CompressSize quality) {
        queue.add(new ObjectDownload(objectHandle, false) {
            @Override
            void onDownloaded(String path, int degree) {
                imageListener.onImageRetrievedForLookBigPhoto(objectHandle, path, degree, quality);
            }
        });
    }

    // Controls that nothing in this plug-in drives; the brands may override them.

    public boolean hasSupportForOperation(int opCode) {
        return deviceInfo != null && Arrays.stream(deviceInfo.operationsSupported).anyMatch(op -> op == opCode);
    }

    protected boolean isBulbCurrentShutterSpeed() {
        return false;
    }

    public boolean isSettingPropertyPossible(int propertyCode) {
        DevicePropDesc desc = propertyDescs.get(propertyCode);
        return desc != null && !desc.readOnly;
    }

    public void setLiveViewAfArea(float xPercent, float yPercent) {
    }

    public List<FocusPoint> getFocusPoints() {
        return Collections.emptyList();
    }

    public void focus() {
    }

    public void driveLens(int currentFocusPosition, int focusPosition) {
    }

    public void setLiveView(boolean liveViewEnabled) {
    }

    public void getLiveViewPicture(LiveViewData liveViewData) {
    }

    /**
     * "YYYYMMDDThhmmss..." as "yyyy-MM-dd HH:mm:ss", the form the MTP path gives; other text
     * unchanged.
     */
    private static String captureDate(String ptpDate) {
        if (ptpDate == null || ptpDate.length() < 15 || ptpDate.charAt(8) != 'T') {
            return ptpDate;
        }
        return ptpDate.substring(0, 4) + "-" + ptpDate.substring(4, 6) + "-" + ptpDate.substring(6, 8) + " "
                + ptpDate.substring(9, 11) + ":" + ptpDate.substring(11, 13) + ":" + ptpDate.substring(13, 15);
    }

    private int nextTransactionId(Command command) {
        if (command instanceof OpenSessionCommand) {
            inSession = true;
            transactionId = 0;
            return 0;
        }
        if (!inSession) {
            return 0;
        }
        if (++transactionId == 0) {
            transactionId = 1;
        }
        return transactionId;
    }

    private class WorkerThread extends Thread implements PtpIO {
        private final byte[] transfer = new byte[TRANSFER_SIZE];
        private final ByteBuffer out = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);

        WorkerThread() {
            super("PtpCamera");
        }

        @Override
        public void run() {
            while (!stopping) {
                PtpAction action;
                try {
                    action = queue.poll(EVENT_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    break;
                }
                if (action != null) {
                    try {
                        action.exec(this);
                    } catch (RuntimeException e) {
                        // a dataset the device sent malformed fails its action only
                        Log.e(TAG, "PTP action failed", e);
                    }
                } else if (sessionOpen) {
                    queueEventCheck();
                }
            }
            boolean wasOpen = sessionOpen;
            if (wasOpen) {
                handleCommand(new SimpleCommand(PtpCamera.this, PtpConstants.Operation.CloseSession));
                onSessionClosed();
            }
            connection.close();
            if (wasOpen && !usbFailed) {
                listener.onCameraStopped(PtpCamera.this);
            }
        }

        @Override
        public void handleCommand(Command command) {
            if (usbFailed) {
                return;
            }
            currentTransactionId = nextTransactionId(command);
            out.clear();
            command.encodeCommand(out);
            int length = out.position();
            if (connection.bulkTransferOut(out.array(), length, TIMEOUT_MS) < length) {
                onUsbError("sending operation 0x" + Integer.toHexString(out.getShort(6) & 0xFFFF));
                return;
            }
            while (true) {
                ByteBuffer container = readContainer();
                if (container == null) {
                    onUsbError("reading the answer to operation 0x" + Integer.toHexString(out.getShort(6) & 0xFFFF));
                    return;
                }
                int type = container.getShort(4) & 0xFFFF;
                if (type == PtpConstants.Type.Data) {
                    command.receivedData(container, container.getInt(0));
                } else if (type == PtpConstants.Type.Response) {
                    command.receivedResponse(container);
                    return;
                }
            }
        }

        /**
         * One whole container, from byte 0 of the returned buffer's array, or null when the
         * transfer failed. Zero-length packets before a container are skipped.
         */
        private ByteBuffer readContainer() {
            int read = 0;
            for (int tries = 0; read == 0 && tries < 3; tries++) {
                read = connection.bulkTransferIn(transfer, transfer.length, TIMEOUT_MS);
            }
            if (read < 12) {
                return null;
            }
            int length = ByteBuffer.wrap(transfer).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            if (length < 12) {
                return null;
            }
            byte[] container = Arrays.copyOf(transfer, Math.max(length, read));
            for (int got = read; got < length; got += read) {
                read = connection.bulkTransferIn(transfer, Math.min(transfer.length, length - got), TIMEOUT_MS);
                if (read <= 0) {
                    return null;
                }
                System.arraycopy(transfer, 0, container, got, Math.min(read, length - got));
            }
            return ByteBuffer.wrap(container).order(ByteOrder.LITTLE_ENDIAN);
        }

        private void onUsbError(String what) {
            usbFailed = true;
            onPtpError("Error in USB communication: " + what);
        }
    }

    /**
     * GetDeviceInfo, before the session; then the session is opened.
     */
    private class GetDeviceInfo extends Command {
        GetDeviceInfo() {
            super(PtpCamera.this);
        }

        @Override
        public void encodeCommand(ByteBuffer outBuffer) {
            encodeCommand(outBuffer, PtpConstants.Operation.GetDeviceInfo);
        }

        @Override
        protected void decodeData(ByteBuffer buffer, int length) {
            deviceInfo = new DeviceInfo(buffer, length - 12);
        }

        @Override
        public void exec(PtpIO io) {
            io.handleCommand(this);
            if (deviceInfo != null) {
                Set<Integer> operations = new HashSet<>();
                for (int operation : deviceInfo.operationsSupported) {
                    operations.add(operation);
                }
                onOperationCodesReceived(operations);
            }
            openSession();
        }
    }

    /**
     * GetStorageIDs: each storage goes to the listener as card 1, 2, ..., then the end of the list.
     */
    private class GetStorageIds extends Command {
        private final Camera.StorageInfoListener storageListener;
        private int[] storageIds = new int[0];

        GetStorageIds(Camera.StorageInfoListener storageListener) {
            super(PtpCamera.this);
            this.storageListener = storageListener;
        }

        @Override
        public void encodeCommand(ByteBuffer outBuffer) {
            encodeCommand(outBuffer, PtpConstants.Operation.GetStorageIDs);
        }

        @Override
        protected void decodeData(ByteBuffer buffer, int length) {
            storageIds = PacketUtil.readU32Array(buffer);
        }

        @Override
        public void exec(PtpIO io) {
            io.handleCommand(this);
            for (int i = 0; i < storageIds.length; i++) {
                storageListener.onStorageFound(new StorageInfoBean(storageIds[i], "卡" + (i + 1)));
            }
            storageListener.onAllStorageFound();
        }
    }

    /**
     * GetObjectInfo for the file name, then GetObject into the photo folder. For upload the bytes
     * are compressed when the manager asks for it; for viewing they are saved as the camera sent
     * them. The degree is the saved JPEG's EXIF rotation.
     */
    private abstract class ObjectDownload implements PtpAction {
        private final int objectHandle;
        private final boolean forUpload;

        ObjectDownload(int objectHandle, boolean forUpload) {
            this.objectHandle = objectHandle;
            this.forUpload = forUpload;
        }

        /**
         * path is empty when the download failed.
         */
        abstract void onDownloaded(String path, int degree);

        @Override
        public void exec(PtpIO io) {
            GetObjectInfoCommand info = new GetObjectInfoCommand(PtpCamera.this, objectHandle);
            io.handleCommand(info);
            if (info.getResponseCode() != PtpConstants.Response.OK || info.getObjectInfo() == null) {
                onDownloaded("", 0);
                return;
            }
            String name = new File(info.getObjectInfo().filename).getName();
            File file = new File(CameraManager.getInstance().getFilePathPhoto()
                    + (name.isEmpty() ? "IMG_" + objectHandle + ".JPG" : name));
            GetObject object = new GetObject(objectHandle, forUpload);
            io.handleCommand(object);
            if (object.getResponseCode() == PtpConstants.Response.OK && PhotographHomeUtils.writeToFile(object.bytes, file)) {
                onDownloaded(file.getAbsolutePath(), PhotographHomeUtils.getJpegOrientationFromBytes(object.bytes));
            } else {
                onDownloaded("", 0);
            }
        }

        @Override
        public void reset() {
        }
    }

    private class GetObject extends Command {
        private final int objectHandle;
        private final boolean compress;
        private byte[] bytes;

        GetObject(int objectHandle, boolean compress) {
            super(PtpCamera.this);
            this.objectHandle = objectHandle;
            this.compress = compress;
        }

        @Override
        public void encodeCommand(ByteBuffer outBuffer) {
            encodeCommand(outBuffer, PtpConstants.Operation.GetObject, objectHandle);
        }

        @Override
        protected void decodeData(ByteBuffer buffer, int length) {
            bytes = Arrays.copyOfRange(buffer.array(), 12, length);
            if (compress && CameraManager.getInstance().needCompress()) {
                bytes = PhotographHomeUtils.compressBytes(bytes);
            }
        }
    }
}
