/*
 * Fetches only the start of an object with GetPartialObject and searches those bytes for an
 * embedded JPEG. It re-encodes the first candidate that decodes, saves it as exif_<name> in the
 * preview directory and posts a SonyPreviewEvent. getThumbnailPath is non-null only once that file
 * has been written; SonyEventAction uses this to tell the full GetObject to skip its own preview.
 * Every exception during decoding is logged and swallowed.
 */
package com.ixdazo.camera_album.upload.rycusboss.ptp.commands.sony;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.event.SonyPreviewEvent;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpCamera;
import com.ixdazo.camera_album.upload.rycusboss.ptp.PtpConstants;
import com.ixdazo.camera_album.upload.rycusboss.ptp.commands.Command;
import com.ixdazo.camera_album.utils.log.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;

/**
 * EXIF 缩略图快速预览命令。
 *
 * 通过 GetPartialObject (0x101B) 仅传输 JPEG 前 64KB，
 * 从中解析出 EXIF 缩略图，并发射 SonyPreviewEvent。
 */
public class SonyGetPartialObjectCommand extends Command {

    private static final int MAX_BYTES = 65536; // 64KB — EXIF 缩略图在 JPEG 流前段
    private final int objectHandle;
    private final String fileName;
    private String thumbnailPath;

    public SonyGetPartialObjectCommand(PtpCamera camera, int objectHandle, String fileName) {
        super(camera);
        this.objectHandle = objectHandle;
        this.fileName = fileName;
    }

    @Override
    protected void decodeData(ByteBuffer buffer, int responseLen) {
        long startTime = System.currentTimeMillis();
        // A reply of 12 bytes or fewer holds only the header, so there is nothing to search.
        if (responseLen <= 12) return;

        int dataLen = responseLen - 12;
        byte[] headData = new byte[dataLen];
        buffer.position(12);
        buffer.get(headData);

        try {
            byte[] thumbnail = extractAndValidateThumbnail(headData, dataLen);
            long elapsed = System.currentTimeMillis();

            if (thumbnail == null) {
                XLog.d("EXIF 缩略图未找到: " + fileName + " (耗时" + (elapsed - startTime) + "ms)");
                return;
            }

            String sonyDir = CameraManager.getInstance().getFilePathPhotoPreview();
            File dir = new File(sonyDir);
            if (!dir.exists()) dir.mkdirs();
            File f = new File(sonyDir + "exif_" + new File(fileName).getName());
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(thumbnail);
            }
            // thumbnailPath is set before the id is parsed. A filename without digits therefore
            // still reports a saved preview to the caller, even though no event is posted.
            thumbnailPath = f.getAbsolutePath();

            // 从文件名提取编号用于事件关联
            String[] parts = fileName.split("\\.");
            if (parts.length == 0) return;
            String countStr = parts[0].replaceAll("[^0-9]", "").trim();
            if (TextUtils.isEmpty(countStr)) return;
            int handle = Integer.parseInt(countStr);

            SonyPreviewEvent event = new SonyPreviewEvent(
                    thumbnailPath, thumbnailPath, fileName, handle);
            EventBus.getDefault().post(event);
            long totalElapsed = System.currentTimeMillis();
            XLog.d("EXIF 缩略图已发送: " + fileName +
                    " (" + thumbnail.length + "B, 总" + (totalElapsed - startTime) + "ms)");
        } catch (Exception e) {
            XLog.e("EXIF 缩略图提取失败: " + e.getMessage());
        }
    }

    /**
     * 在数据前 64KB 中依次搜索内嵌 JPEG 的 SOI→EOI，
     * 通过 BitmapFactory 验证并重新编码为标准 JPEG，返回第一个有效结果。
     */
    private byte[] extractAndValidateThumbnail(byte[] data, int dataLen) {
        if (dataLen < 20) return null;

        // 验证 JPEG SOI 头
        if ((data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) return null;

        // The outer data must itself start with FF D8. The search then begins at offset 2, so the
        // outer SOI is not matched again. It stops before 65000 bytes, or one byte short of the
        // end, so data[i + 1] stays in bounds.
        int searchLimit = Math.min(dataLen - 1, 65000);
        int searchStart = 2;

        while (searchStart < searchLimit - 4) {
            int soiPos = -1;
            // Each round finds the next FF D8 at or after searchStart, then the first FF D9 after
            // it; the candidate runs through the second byte of that end marker.
            for (int i = searchStart; i < searchLimit; i++) {
                if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8) {
                    soiPos = i;
                    break;
                }
            }
            if (soiPos < 0) return null;

            int eoiPos = -1;
            for (int i = soiPos + 2; i < searchLimit; i++) {
                if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD9) {
                    eoiPos = i + 2;
                    break;
                }
            }
            // A missing SOI or EOI ends the whole search with null instead of trying later data.
            if (eoiPos < 0) return null;

            int thumbLen = eoiPos - soiPos;
            // Candidates under 100 bytes are skipped. For example, an SOI at 500 and end-marker
            // bytes at 8000-8001 give eoiPos 8002 and thumbLen 7502, which is then copied and
            // decoded.
            if (thumbLen >= 100) {
                // 用 BitmapFactory 验证并重新编码，确保标准 JPEG
                byte[] thumbData = new byte[thumbLen];
                System.arraycopy(data, soiPos, thumbData, 0, thumbLen);

                Bitmap thumb = BitmapFactory.decodeByteArray(thumbData, 0, thumbLen);
                // Only a candidate that decodes is accepted, and it is returned re-encoded at
                // quality 85 rather than as the camera's own bytes.
                if (thumb != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    thumb.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    thumb.recycle();
                    return baos.toByteArray();
                }
            }

            // 继续在 EOI 之后搜索
            searchStart = eoiPos;
        }
        return null;
    }

    @Override
    public void encodeCommand(ByteBuffer outBuffer) {
        // Offset 0 with MAX_BYTES as the length asks the camera for just the head of the file.
        encodeCommand(outBuffer, PtpConstants.Operation.GetPartialObject, objectHandle, 0, MAX_BYTES);
    }

    @Override
    public void exec(PtpCamera.PtpIO io) {
        // Unlike the other commands, a DeviceBusy reply is not forwarded to onDeviceBusy;
        // SonyEventAction only checks for OK.
        io.handleCommand(this);
    }

    @Override
    public void reset() {
        super.reset();
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
