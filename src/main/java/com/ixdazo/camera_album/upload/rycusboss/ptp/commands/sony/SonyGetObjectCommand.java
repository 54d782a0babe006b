/*
 * Runs GetObject for a handle and, only for handle -16383, turns the returned JPEG into files and
 * events. decodeData copies the payload after a 12-byte header and derives a numeric id from the
 * digits in the filename. On the calling thread it makes a downsampled preview, unless
 * setPreviewAlreadySent(true) was called first. A background thread then writes the full image and
 * a thumbnail, posting SonyPhotoEvent on success or ReadBigPhotoEvent with a null path on failure.
 * objectInfo must be non-null whenever the handle is -16383.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands.sony;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.event.ReadBigPhotoEvent;
import com.ixdazo.camera_album.upload.event.SonyPhotoEvent;
import com.ixdazo.camera_album.upload.event.SonyPreviewEvent;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.Command;
import com.ixdazo.camera_album.upload.rycusboss.ptp.model.ObjectInfo;
import com.ixdazo.camera_album.upload.utils.PhotographHomeUtils;
import com.ixdazo.camera_album.utils.log.XLog;
import com.hjq.toast.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;

public class SonyGetObjectCommand extends Command {

    private final int objectHandle;
    public ObjectInfo objectInfo;
    /**
     * Set by SonyEventAction before exec; when true, decodeData skips the synchronous preview
     * because the partial-object step already posted one.
     */
    private boolean previewAlreadySent = false;

    /**
     * filePath and thumbnailFilePath are written by the background thread after handleCommand
     * returns, so they can still be null when read immediately afterwards.
     */
    public String filePath;
    public String thumbnailFilePath;

    public SonyGetObjectCommand(PtpCamera camera, int objectHandle, ObjectInfo objectInfo) {
        super(camera);
        this.objectHandle = objectHandle;
        this.objectInfo = objectInfo;
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int responseLen) {
        // Only the -16383 handle carries a photo that is saved; data for any other handle is
        // dropped, which is why callers can pass a null objectInfo.
        if (objectHandle != -16383) {
            return;
        }

        String[] nameParts = objectInfo.filename.split("\\.");
        if (nameParts.length == 0) {
            ToastUtils.show("照片解析异常");
            return;
        }
        // The id is the digits of the part before the first dot. For example, DSC01234.JPG gives
        // "01234", and parseInt turns that into 1234.
        String countStr = nameParts[0].replaceAll("[^0-9]", "").trim();
        if (TextUtils.isEmpty(countStr)) {
            ToastUtils.show("照片解析异常");
            return;
        }
        final int handle = Integer.parseInt(countStr);

        // These values are copied into locals before the thread starts, so the thread keeps them
        // even if the public objectInfo field is replaced later.
        final String captured_filename = new File(objectInfo.filename).getName();
        final long captured_compressedSize = objectInfo.objectCompressedSize;

        // The first 12 bytes are the PTP container header, so the image is responseLen - 12 bytes
        // read from position 12. For example, a responseLen of 5,000,012 yields a 5,000,000-byte
        // array.
        final byte[] imageData = new byte[responseLen - 12];
        buffer.position(12);
        buffer.get(imageData);

        // ══════════════════════════════════════════════════════════════
        // Phase 1: 同步软解码快速预览
        // 仅当 Phase 1 未发送预览时才执行（兜底方案）
        // ══════════════════════════════════════════════════════════════
        if (!previewAlreadySent) {
            // Preview errors are only logged, so the full-image save below still runs.
            try {
                generateAndSendPreview(imageData, captured_filename, handle);
            } catch (Exception e) {
                XLog.e("快速预览生成失败: " + e.getMessage());
            }
        } else {
            XLog.d("EXIF 缩略图已发送，跳过 Phase1 软解码: " + captured_filename);
        }

        // ══════════════════════════════════════════════════════════════
        // Phase 2: 异步全图处理（后台线程）
        // ══════════════════════════════════════════════════════════════
        new Thread(() -> {
            // If a directory cannot be created, the FileOutputStream below throws IOException, and
            // the catch posts the failure event.
            File dir = new File(CameraManager.getInstance().getFilePathPhoto());
            if (!dir.exists()) dir.mkdirs();
            File dirThumail = new File(CameraManager.getInstance().getFilePathThumbnailPhoto());
            if (!dirThumail.exists()) dirThumail.mkdirs();

            // The filename is appended directly to the directory string, so the file lands inside
            // that directory only when the getter's value ends with a separator.
            File outputFile = new File(CameraManager.getInstance().getFilePathPhoto() + captured_filename);
            File thumbnailFile = new File(CameraManager.getInstance().getFilePathThumbnailPhoto() + captured_filename);

            boolean originalPreserved = false;
            try {
                // ① 读取 EXIF 方向
                int orientation = PhotographHomeUtils.getJpegOrientationFromBytes(imageData);

                // An orientation of zero writes the camera's bytes unchanged. Any other value goes
                // through preserveOriginalWithRotation, and a null or empty result leaves
                // originalPreserved false.
                if (orientation == 0) {
                    // 无旋转：原始字节直接写入，零编码损失
                    // 注意: outputFile.getParentFile() 即 dir，已存在
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        fos.write(imageData);
                    }
                    originalPreserved = true;
                } else {
                    // 有旋转：按方向处理后写入
                    byte[] rotatedBytes = PhotographHomeUtils.preserveOriginalWithRotation(imageData);
                    if (rotatedBytes != null && rotatedBytes.length > 0) {
                        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                            fos.write(rotatedBytes);
                        }
                        originalPreserved = true;
                    }
                }

                // This failure posts ReadBigPhotoEvent(handle, null, 0) and returns before any
                // thumbnail is written.
                if (!originalPreserved) {
                    // 全图处理失败 → 发送失败事件
                    XLog.e("全图处理失败, handle=" + handle);
                    EventBus.getDefault().post(new ReadBigPhotoEvent(handle, null, 0));
                    return;
                }

                // ② 生成缩略图
                byte[] thumbBytes = PhotographHomeUtils.generateThumbnailFromBytes(imageData);
                if (thumbBytes != null && thumbBytes.length > 0) {
                    // A failed thumbnail write loses only the thumbnail; the saved photo is kept.
                    try (FileOutputStream fos = new FileOutputStream(thumbnailFile)) {
                        fos.write(thumbBytes);
                    } catch (IOException e) {
                        deletePartialFile(thumbnailFile);
                    }
                }

                // ③ 发射成功事件
                filePath = outputFile.getAbsolutePath();
                thumbnailFilePath = thumbnailFile.getAbsolutePath();
                SonyPhotoEvent event = new SonyPhotoEvent(
                        outputFile.getAbsolutePath(),
                        thumbnailFile.getAbsolutePath(),
                        captured_filename,
                        captured_compressedSize,
                        handle
                );
                EventBus.getDefault().post(event);
                XLog.d("全图处理完成: " + captured_filename);

            } catch (IOException | OutOfMemoryError e) {
                // An IOException or OutOfMemoryError removes any partly written photo and
                // thumbnail and posts the null-path ReadBigPhotoEvent.
                XLog.e("SonyGetObject 全图处理异常, handle=" + handle + ": " + e.getMessage());
                deletePartialFile(outputFile);
                deletePartialFile(thumbnailFile);
                // 发送失败事件（含 handle）
                EventBus.getDefault().post(new ReadBigPhotoEvent(handle, null, 0));
            }
        }, "SonyFullImage-" + handle).start();
    }

    /**
     * Phase 1: 从原始字节快速生成预览图并发射 SonyPreviewEvent（软解码兜底）
     */
    private void generateAndSendPreview(byte[] imageData, String filename, int handle) {
        // 降采样
        BitmapFactory.Options boundsOpts = new BitmapFactory.Options();
        boundsOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, boundsOpts);

        int maxDim = Math.max(boundsOpts.outWidth, boundsOpts.outHeight);
        // sampleSize doubles until the longer side divided by it is at most 800. For example, 6000
        // px gives 3000, 1500 and then 750, so sampleSize is 8. If bounds decoding fails, the
        // dimensions are -1 and sampleSize stays 1.
        int sampleSize = 1;
        while (maxDim / sampleSize > 800) sampleSize *= 2; // 降采样到约 800px

        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = sampleSize;
        decodeOpts.inPreferredConfig = Bitmap.Config.RGB_565; // 每像素 2 字节

        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, decodeOpts);
        if (bitmap == null) {
            XLog.e("预览解码失败");
            return;
        }

        // 方向纠正
        try {
            int orientation = PhotographHomeUtils.getJpegOrientationFromBytes(imageData);
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                bitmap = rotated;
            }

            // 保存预览文件
            String previewSonyDir = CameraManager.getInstance().getFilePathPhotoPreview();
            File previewDir = new File(previewSonyDir);
            if (!previewDir.exists()) previewDir.mkdirs();

            // The preview_ prefix keeps these files apart from the exif_ thumbnails that
            // SonyGetPartialObjectCommand writes to the same preview directory.
            File previewFile = new File(previewSonyDir + "preview_" + filename);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            byte[] previewBytes = baos.toByteArray();

            try (FileOutputStream fos = new FileOutputStream(previewFile)) {
                fos.write(previewBytes);
            }
            bitmap.recycle();

            // 发射快速预览事件
            String path = previewFile.getAbsolutePath();
            SonyPreviewEvent previewEvent = new SonyPreviewEvent(
                    path, path, filename, handle
            );
            EventBus.getDefault().post(previewEvent);
            XLog.d("快速预览已发送: " + filename +
                    " (sampleSize=" + sampleSize + ", size=" + previewBytes.length + "B)");

        } catch (Exception e) {
            XLog.e("预览保存失败: " + e.getMessage());
            bitmap.recycle();
        }
    }

    /**
     * 删除部分写入的文件
     */
    private void deletePartialFile(File file) {
        if (file != null && file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                XLog.d("部分写入的文件已删除: " + file.getAbsolutePath());
            } else {
                XLog.e("部分写入的文件删除失败: " + file.getAbsolutePath());
            }
        }
    }

    @Override
    public void encodeCommand(ByteBuffer outBuffer) {
        // 0x1009= 4105 GetObject
        encodeCommand(outBuffer, PtpConstants.Operation.GetObject, objectHandle);
    }

    @Override
    public void exec(PtpCamera.PtpIO io) {
        io.handleCommand(this);

        // DeviceBusy is passed to onDeviceBusy with true, whereas the event-check commands pass
        // false.
        if (responseCode == PtpConstants.Response.DeviceBusy) {
            camera.onDeviceBusy(this, true);
        }
    }

    @Override
    public void reset() {
        super.reset();
    }

    /**
     * 标记 Phase 1 是否已发送 EXIF 缩略图预览
     */
    public void setPreviewAlreadySent(boolean sent) {
        // Must be called before exec, because decodeData reads this flag while handleCommand runs.
        this.previewAlreadySent = sent;
    }
}
