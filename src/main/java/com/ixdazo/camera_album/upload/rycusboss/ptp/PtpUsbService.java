/*
 * Finds a camera, gets its USB permission, opens it, and passes the connection to the brand
 * handler that its vendor id selects. initialize registers the permission receiver once, picks the
 * device, and then either connects at once or asks for permission; a granted broadcast re-enters
 * connect. The handler answers through cameraCallback, which keeps one started PtpCamera at a
 * time. shutdown stops that camera and unregisters the receiver, and it also runs when a watched
 * lifecycle owner is destroyed. setCameraListener must come before initialize, because every
 * outcome goes to the listener without a null check.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ixdazo.camera_album.brand.BrandHandler;
import com.ixdazo.camera_album.brand.BrandRegistry;

/**
 * The USB side of {@link PtpService}: a camera is a device whose vendor id a brand handler serves.
 * With the permission held, the device is opened, its still-image interface (else its first one)
 * claimed, and the brand handler takes the connection: it hands back a PTP camera, which is
 * started here, or asks for MTP, which the listener opens (onMtpCamera).
 */
public class PtpUsbService implements PtpService {
    private static final String TAG = "PtpUsbService";
    /**
     * The same action names both the pending intent and the receiver's filter. setPackage together
     * with RECEIVER_NOT_EXPORTED keeps the broadcast inside this app.
     */
    private static final String ACTION_USB_PERMISSION = "com.ixdazo.camera_album.USB_PERMISSION";
    /**
     * This message goes to onError when the attempt ends for lack of a device, a handler or a
     * connection, or because the handler refuses.
     */
    static final String NO_CAMERA = "未找到可兼容的相机";

    /**
     * Set once the permission dialog has been asked for, so that it is asked for once per
     * attachment; cleared on detach.
     */
    public static boolean iShowUsbPermissionDialog = false;

    private Camera.CameraListener listener;
    private Context context;
    private UsbManager usbManager;
    private PtpCamera camera;
    /**
     * Guards against registering the receiver twice, and against unregistering it while it is not
     * registered, which throws.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // A denial, or a broadcast without a device, is reported as onPermissionAuth(1). The
            // dialog flag is not reset here.
            if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connect(device);
            } else {
                listener.onPermissionAuth(1);
            }
        }
    };

    private final LifecycleEventObserver lifecycleObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) {
            shutdown();
        }
    };

    private final BrandHandler.PtpCameraCallback cameraCallback = new BrandHandler.PtpCameraCallback() {
        @Override
        public void onPtpCameraCreated(PtpCamera ptpCamera) {
            // The previous camera is shut down before it is replaced, so two PtpCameras never run
            // on the service at once.
            stopCamera();
            camera = ptpCamera;
            ptpCamera.start();
        }

        @Override
        public void onMtpModeRequired(UsbDevice device, UsbDeviceConnection usbConnection) {
            // A false return means the listener could not open the device, so the connection is
            // closed here; otherwise the listener keeps the connection.
            if (!listener.onMtpCamera(device, usbConnection)) {
                usbConnection.close();
                listener.onError("Couldn't open the MTP device");
            }
        }
    };

    @Override
    public void setCameraListener(Camera.CameraListener listener) {
        this.listener = listener;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner owner) {
        owner.getLifecycle().addObserver(lifecycleObserver);
    }

    @Override
    public void initialize(Context context, Intent intent) {
        // The application context is kept so that the receiver and the pending intent are not tied
        // to the caller. shutdown unregisters on this same context.
        this.context = context.getApplicationContext();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(this.context, permissionReceiver,
                    new IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        // A null intent, or one without EXTRA_DEVICE, falls back to the scan. getDeviceList
        // returns a HashMap, so with several supported cameras attached, the pick follows its
        // iteration order.
        UsbDevice device = intent == null ? null : intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) {
            for (UsbDevice attached : usbManager.getDeviceList().values()) {
                if (BrandRegistry.isSupportedVendor(attached.getVendorId())) {
                    device = attached;
                    break;
                }
            }
        }
        if (device == null) {
            listener.onError(NO_CAMERA);
        } else if (usbManager.hasPermission(device)) {
            connect(device);
        } else if (!iShowUsbPermissionDialog) {
            iShowUsbPermissionDialog = true;
            Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(this.context.getPackageName());
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
            // broadcast that the receiver reads.
            usbManager.requestPermission(device,
                    PendingIntent.getBroadcast(this.context, 0, permission, PendingIntent.FLAG_MUTABLE));
        }
    }

    @Override
    public void shutdown() {
        stopCamera();
        if (receiverRegistered) {
            context.unregisterReceiver(permissionReceiver);
            receiverRegistered = false;
        }
    }

    private void stopCamera() {
        if (camera != null) {
            camera.shutdown();
            camera = null;
        }
    }

    private void connect(UsbDevice device) {
        BrandHandler handler = BrandRegistry.getHandlerByVendorId(device.getVendorId());
        // openDevice is tried only when a handler exists, so a null handler and a failed open
        // share one error path.
        UsbDeviceConnection connection = handler == null ? null : usbManager.openDevice(device);
        if (connection == null) {
            Log.e(TAG, "no handler or connection for vendor 0x" + Integer.toHexString(device.getVendorId()));
            listener.onError(NO_CAMERA);
            return;
        }
        // Defaults to the first interface and is replaced by the first interface of the
        // still-image class. A device with no interfaces leaves this null, and every endpoint
        // stays null as well.
        UsbInterface usbInterface = device.getInterfaceCount() > 0 ? device.getInterface(0) : null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                usbInterface = device.getInterface(i);
                break;
            }
        }
        UsbEndpoint bulkIn = null;
        UsbEndpoint bulkOut = null;
        UsbEndpoint eventIn = null;
        if (usbInterface != null) {
            // With force set to true, the claim can take the interface away from a kernel driver.
            connection.claimInterface(usbInterface, true);
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                boolean in = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
                // A later endpoint of the same kind replaces an earlier one, so the last bulk in
                // and bulk out found are used. Only an interrupt IN endpoint becomes eventIn.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (in) {
                        bulkIn = endpoint;
                    } else {
                        bulkOut = endpoint;
                    }
                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && in) {
                    eventIn = endpoint;
                }
            }
        }
        // The handler may receive null endpoints. A true result means it took the connection and
        // will report through cameraCallback; false means it refused, so the connection is closed.
        if (!handler.onUsbConnected(device, connection, bulkIn, bulkOut, eventIn, listener,
                usbInterface, usbManager, cameraCallback)) {
            connection.close();
            listener.onError(NO_CAMERA);
        }
    }
}
