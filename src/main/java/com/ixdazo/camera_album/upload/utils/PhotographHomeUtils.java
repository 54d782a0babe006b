/*
 * Stateless helpers that turn camera JPEG bytes into upload-ready data. Each decodes to a Bitmap,
 * applies the EXIF rotation, then re-encodes either to a full-resolution JPEG within 5 MB or to a
 * tiny thumbnail within 2048 bytes. For the thumbnail, the image is downscaled to about 120px and
 * JPEG quality is found by binary search. CameraManager's needCompress() decides whether original
 * bytes pass through untouched or are re-encoded. The "Both" methods decode once and return both
 * outputs in a CompressedResult. Bitmaps created inside a method are recycled before it returns,
 * and most failures are caught and turned into null, an empty array or the unchanged input.
 */
package com.ixdazo.camera_album.upload.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.blankj.utilcode.util.ImageUtils;
import com.ixdazo.camera_album.upload.camera.CameraManager;
import com.ixdazo.camera_album.upload.rycusboss.ptp.CameraBrand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PhotographHomeUtils {
    //压缩到5MB
    public static final long TARGET_SIZE_BYTES = 5 * 1024 * 1024;

    /**
     * 同时压缩 原图和小图，只需要解码一次！
     */
    public static class CompressedResult {
        public final byte[] original; // 原图JPEG数据（需要压缩时压缩到5MB以内）
        public final byte[] thumbnail; // 压缩到2KB以内的小图JPEG数据

        /**
         * Stores the two arrays by reference, so the result shares them with whatever produced
         * them; on the pass-through paths original is the very input array.
         */
        public CompressedResult(byte[] original, byte[] thumbnail) {
            this.original = original;
            this.thumbnail = thumbnail;
        }
    }

    //写入到文件
    public static boolean writeToFile(byte[] result, File file) {
        // Null or empty data returns false before any stream is opened, so an existing file at
        // that path is not truncated.
        if (result == null || result.length <= 0) {
            return false;
        }
        // An IOException while opening or writing yields false; try-with-resources closes the
        // stream in both cases.
        try {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(result);
                fos.flush();
            }
            return true;
        } catch (IOException ignored) {
        }
        return false;
    }

    //压缩图片
    public static byte[] compressBytes(byte[] data) {

        // Throwable is caught, including OutOfMemoryError from decoding a large photo, so callers
        // get null instead of a crash.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // 使用 BitmapFactory 解码图片字节数组
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 设置 Bitmap 配置为 ARGB_8888
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // Null data fails on data.length and ends in the catch as null; bytes the decoder
            // cannot read make decodeByteArray return null, handled just below.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) {
                return null;
            }

            // 读取EXIF方向
            int orientation = getJpegOrientation(data);

            // 如果有旋转信息，先旋转Bitmap
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // The rotation matrix swaps width and height for 90 and 270 degrees; the unrotated
                // bitmap is recycled once the rotated one replaces it.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle(); // 释放原始bitmap
                bitmap = rotatedBitmap;
            }

            // Quality starts at 95 and drops by 5 until the encoding fits TARGET_SIZE_BYTES. That
            // is at most 18 encodes (95, 90 ... 10): a photo that is 6 MB at 95 but 4.8 MB at 90
            // stops after two.
            int quality = 95;
            while (quality >= 10) {
                // Resetting keeps each attempt's size measured on its own encoding only.
                baos.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                if (baos.size() <= TARGET_SIZE_BYTES) {
                    // 达到目标，返回压缩后的数据
                    bitmap.recycle(); // 释放bitmap
                    return baos.toByteArray();
                }
                quality -= 5;
            }

            // 如果还大，最低质量而已
            byte[] result = baos.toByteArray();
            bitmap.recycle(); // 释放bitmap
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将字节数组写入文件
     */
    private static boolean writeBytesToFile(byte[] data, File file) {
        // Missing parent directories are created before the stream opens; an IOException during
        // writing returns false.
        try {
            // 创建父目录
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Public access to the private EXIF lookup; it returns 0, 90, 180 or 270 degrees.
     */
    public static int getJpegOrientationFromBytes(byte[] data) {
        return getJpegOrientation(data);
    }

    /**
     * 读取JPEG图片的EXIF方向信息
     */
    private static int getJpegOrientation(byte[] data) {
        // ExifInterface parses the in-memory copy, and a missing tag reads as ORIENTATION_NORMAL.
        // Mirrored or transposed orientations fall to the default, so only the three plain
        // rotations give a nonzero angle.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ExifInterface exif = new ExifInterface(bais);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // Unreadable EXIF counts as no rotation, so callers still proceed with the image as
            // stored.
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 从 ByteBuffer 读取 JPEG 数据（跳过 12 字节对象头），同时压缩原图和小图
     *
     * @param buf    ByteBuffer，数据前 12 字节为对象头
     * @param length 有效数据长度（包含对象头）
     * @return CompressedResult 包含原图和缩略图字节数组，失败返回 null
     */
    public static CompressedResult compressFromByteBufferBoth(ByteBuffer buf, int length) {
        try {
            // The first 12 bytes are an object header: for length 5012 the JPEG is the 5000 bytes
            // from index 12 to 5011. A length below 12 gives a negative array size, which the
            // catch turns into null.
            int rawLength = length - 12; // 跳过对象头
            byte[] rawData = new byte[rawLength];
            // The absolute position ignores wherever the buffer was, and the buffer is left at
            // position length. Too few remaining bytes throw BufferUnderflowException, also caught
            // as null.
            buf.position(12);
            buf.get(rawData);

            // The angle is read here but only applied on the compressed branch.
            int orientation = getJpegOrientation(rawData);

            // 从 byte[] 解码 Bitmap，不碰 ByteBuffer 的 position
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap largeBitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.length, options);
            if (largeBitmap == null) {
                return null;
            }

            // Without compression, the raw bytes go out as original with their EXIF intact, and the
            // thumbnail keeps the stored pixel orientation. The re-encode drops EXIF, so the
            // compressed path rotates the pixels first.
            if (!CameraManager.getInstance().needCompress()) {
                // 压缩小图
                byte[] compressedSmallData = compressToSmall(largeBitmap);
                // 释放资源
                largeBitmap.recycle();

                // original is a copy of the buffer bytes taken above, so it stays valid after the
                // buffer is reused.
                return new CompressedResult(rawData, compressedSmallData);
            } else {
                // The last argument makes ImageUtils recycle the source, so from here largeBitmap
                // is the rotated bitmap that both encoders read.
                largeBitmap = ImageUtils.rotate(largeBitmap, orientation, 0, 0, true);
                // 压缩大图
                byte[] originalData = compressBitmapKeepResolution(largeBitmap);

                // 压缩小图
                byte[] compressedSmallData = compressToSmall(largeBitmap);

                // 释放资源
                largeBitmap.recycle();

                // Both arrays come from the same rotated bitmap, so original and thumbnail agree
                // in orientation; compressBitmapKeepResolution runs its size-limited loop because
                // this branch means needCompress() is true.
                return new CompressedResult(originalData, compressedSmallData);
            }
        } catch (Throwable e) {
            // Any failure, OutOfMemoryError included, returns null instead of a partial result.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 保留原图数据和旋转信息
     * 旋转应用了，但保留原始尺寸
     *
     * @param imageData 原始图片数据
     * @return byte[] 带旋转信息的原图数据，失败时返回原始数据
     */
    public static byte[] preserveOriginalWithRotation(byte[] imageData) {
        try {
            int jpegOrientation = getJpegOrientation(imageData);
            // Unrotated images come back as the same array, with no re-encode and no quality loss.
            if (jpegOrientation == 0) {
                return imageData;
            }

            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
            android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

            if (b == null) {
                // Bytes that will not decode are also returned unchanged, so a non-null input
                // always gives a non-null output.
                return imageData;
            }

            android.graphics.Matrix m = new android.graphics.Matrix();
            m.postRotate(jpegOrientation);
            android.graphics.Bitmap rotated = android.graphics.Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            b.recycle();

            android.graphics.Bitmap.CompressFormat fmt = android.graphics.Bitmap.CompressFormat.JPEG;
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            // Quality 100 limits loss, but the new JPEG has no EXIF, so the pixel rotation is the
            // only orientation left and the output can be larger than the input.
            rotated.compress(fmt, 100, baos);
            rotated.recycle();

            return baos.toByteArray();

        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure, OutOfMemoryError included, falls back to the input bytes.
            return imageData;
        }
    }

    /**
     * 生成缩略图
     *
     * @param imageData 原始图片数据
     * @return byte[] 压缩后的缩略图，失败返回 null
     */
    public static byte[] generateThumbnailFromBytes(byte[] imageData) {
        try {
            // 读取旋转方向
            int orientation = getJpegOrientation(imageData);

            // 第一步：只解码边界信息
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixel memory.
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, boundsOptions);

            // 计算采样倍数以达到约 480px 大小
            int targetMaxDimension = 480;
            // If the bounds decode fails, both sizes are -1, the loop below never runs, and the
            // full decode returns null.
            int scaledMaxDim = Math.max(boundsOptions.outWidth, boundsOptions.outHeight);
            int inSampleSize = 1;
            // inSampleSize doubles until the longest side divided by it is at most 480. For
            // 6000x4000: 6000/8 = 750 is still too big, 6000/16 = 375 fits, so 16.
            while (scaledMaxDim / inSampleSize > targetMaxDimension) {
                inSampleSize *= 2;
            }

            // 第二步：以合适的 inSampleSize 解码
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            // RGB_565 uses half the memory per pixel of ARGB_8888. compressToSmall later scales
            // the image to about 120px, so 480 is only an intermediate size.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            if (bitmap == null) {
                return null;
            }

            // 应用旋转
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                Bitmap rotatedBitmap = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }

            // 压缩到 2KB 以内
            byte[] compressed = compressToSmall(bitmap);
            bitmap.recycle();

            return compressed;

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 规范化文件旋转方向
     * 读取原始文件，应用旋转信息，保存回文件
     *
     * @param filePath 文件路径
     */
    public static void normalizeFileRotation(String filePath) {
        try {
            File file = new File(filePath);
            // A missing or empty file is left as it is.
            if (!file.exists() || file.length() == 0) {
                return;
            }

            // 读取原始文件
            byte[] fileData = new byte[(int) file.length()];
            try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
                // A single read shorter than the file length aborts without changing the file.
                if (fis.read(fileData) != fileData.length) {
                    return;
                }
            }

            // 读取旋转信息
            int orientation = getJpegOrientation(fileData);
            // Files without rotation are not rewritten, so they keep their original bytes and
            // EXIF.
            if (orientation == 0) {
                return; // 无旋转，不需要处理
            }

            // 解码 Bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length, options);
            if (bitmap == null) {
                return;
            }

            // 应用旋转
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            Bitmap rotatedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();

            // 保存回文件
            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                // The file is overwritten in place with a quality-100 JPEG without EXIF, so the
                // rotation lives in the pixels and viewers do not rotate it a second time.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            rotatedBitmap.recycle();

        } catch (Throwable e) {
            // 旋转规范化失败时忽略
        }
    }

    /**
     * Works like compressFromByteBufferBoth on a plain array, but rotates before checking
     * needCompress(). The pass-through branch therefore pairs the original bytes, EXIF tag intact,
     * with an already rotated thumbnail.
     */
    public static CompressedResult compressFromByteArrayBoth(byte[] data) {
        try {
            int orientation = getJpegOrientation(data);

            // 解码 Bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (b == null) {
                return null;
            }

            // 如果有旋转信息，先旋转Bitmap
            if (orientation != 0) {
                Matrix m = new Matrix();
                m.postRotate(orientation);
                Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                b.recycle();
                b = rotated;
            }

            if (!CameraManager.getInstance().needCompress()) {
                // 压缩小图
                byte[] small = compressToSmall(b);

                // 释放资源
                b.recycle();

                // data is the caller's own array, returned as is.
                return new CompressedResult(data, small);
            } else {
                // 压缩大图
                byte[] originalData = compressBitmapKeepResolution(b);

                // 压缩小图
                byte[] compressedSmallData = compressToSmall(b);

                // 释放资源
                b.recycle();

                // The bitmap is recycled only after both encoders have read it; compressToSmall
                // never recycles its input.
                return new CompressedResult(originalData, compressedSmallData);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 压缩到小图（< 2KB）：降采样后质量压缩
     *
     * @param originalBitmap 原始 Bitmap
     * @return 压缩后的 byte[] 数组
     */
    private static byte[] compressToSmall(Bitmap originalBitmap) {
        // smallBitmap starts as the input so that finally can tell whether a scaled copy was made
        // and needs recycling.
        Bitmap smallBitmap = originalBitmap;
        try {
            if (originalBitmap == null || originalBitmap.isRecycled()) {
                // Null or recycled input yields an empty array, not null.
                return new byte[0];
            }

            // 第一步：降采样到约 120px
            int targetMaxDimension = 120;
            // The scale is capped at 1, so images of 120px or less are never enlarged. For
            // 2400x1600 the scale is 120/2400 = 0.05, giving 120x80.
            float scale = Math.min(1.0f, (float) targetMaxDimension / Math.max(
                    originalBitmap.getWidth(), originalBitmap.getHeight()));

            int targetWidth = (int) (originalBitmap.getWidth() * scale);
            int targetHeight = (int) (originalBitmap.getHeight() * scale);

            if (scale < 1.0f) {
                // 创建新的缩放版本
                while (true) {
                    try {
                        smallBitmap = Bitmap.createScaledBitmap(originalBitmap,
                                Math.max(1, targetWidth), Math.max(1, targetHeight), true);
                        break;
                    } catch (OutOfMemoryError e) {
                        // OOM 时进一步缩小
                        scale = scale / 2;
                        targetWidth = (int) (originalBitmap.getWidth() * scale);
                        targetHeight = (int) (originalBitmap.getHeight() * scale);
                    }
                }
            } else {
                smallBitmap = originalBitmap;  // 如果不需要缩放，直接使用原始bitmap
            }

            // 第二步：应用压缩
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte[] result = null;

            // 尝试多个质量级别
            int minQuality = 1;
            int maxQuality = 100;

            // 二分搜索找到最优质量
            while (minQuality <= maxQuality) {
                // The binary search over quality 1..100 keeps the highest quality whose JPEG is at
                // most 2048 bytes. A fit raises the floor and a miss lowers the ceiling, taking
                // about seven encodes. If 50 gives 1500 bytes and 75 gives 2600, 62 is tried next.
                int midQuality = (minQuality + maxQuality) / 2;
                baos.reset();
                smallBitmap.compress(Bitmap.CompressFormat.JPEG, midQuality, baos);
                byte[] data = baos.toByteArray();

                if (data.length <= 2048) {
                    result = data;
                    minQuality = midQuality + 1;
                } else {
                    maxQuality = midQuality - 1;
                }
            }

            // result is null here only if even quality 1 was over 2048 bytes. The loop then tries
            // 100, 90 ... 10 and keeps the last encoding, so the output can exceed 2 KB.
            if (result == null) {
                // 逐级降低质量，保留最后一次的结果
                for (int quality = 100; quality >= 1; quality -= 10) {
                    baos.reset();
                    smallBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    result = baos.toByteArray();
                    if (result.length <= 2048) {
                        break;
                    }
                }
            }

            // 最后兜底
            if (result == null) {
                baos.reset();
                smallBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                result = baos.toByteArray();
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        } finally {
            // Only a scaled copy is recycled; the caller's bitmap stays alive and the caller must
            // recycle it, as the "Both" methods do.
            if (smallBitmap != null && smallBitmap != originalBitmap && !smallBitmap.isRecycled()) {
                smallBitmap.recycle();
            }
        }
    }

    /**
     * 压缩 Bitmap 保持原分辨率（< 5MB）：逐步降低质量压缩
     *
     * @param originalBitmap 原始 Bitmap
     * @return 压缩后的 byte[] 数组
     */
    public static byte[] compressBitmapKeepResolution(Bitmap originalBitmap) {
        try {
            // 如果不需要压缩，以最高质量编码
            if (!CameraManager.getInstance().needCompress()) {
                java.io.ByteArrayOutputStream originalBaos = new java.io.ByteArrayOutputStream();
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, originalBaos);
                return originalBaos.toByteArray();
            }
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();

            // 逐步降低质量直到达到目标大小
            int quality = 95;
            // The same 95-to-10 step-down as compressBytes, at most 18 encodes, stopping at the
            // first one within 5 MB.
            while (quality >= 10) {
                baos.reset();
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                byte[] data = baos.toByteArray();

                if (data.length <= TARGET_SIZE_BYTES) {
                    return data;
                }

                quality -= 5;
            }

            // 如果仍过大，返回最小质量的数据
            return baos.toByteArray();

        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A null bitmap or an OutOfMemoryError ends in the catch, giving null.
        return null;
    }


    /**
     * 压缩 Bitmap 到目标文件路径（< 2KB）：返回实际写入的文件路径
     *
     * @param bitmap     原始 Bitmap
     * @param targetPath 目标文件路径
     * @return 实际写入的文件路径
     */
    public static String compressAndSaveSmall(Bitmap bitmap, String targetPath) {
        // The working bitmap and the stream are declared outside try so that the fallback and
        // finally can reach them.
        Bitmap smallBitmap = bitmap;
        FileOutputStream outputStream = null;
        try {
            if (bitmap == null || bitmap.isRecycled()) {
                // Null or recycled input returns an empty string instead of a path.
                return "";
            }

            // 第一步：降采样到约 120px
            int targetMaxDimension = 120;
            // Same downscaling to about 120px as compressToSmall, with the same OutOfMemoryError
            // halving and 1-pixel minimum.
            float scale = Math.min(1.0f, (float) targetMaxDimension / Math.max(
                    bitmap.getWidth(), bitmap.getHeight()));

            int targetWidth = (int) (bitmap.getWidth() * scale);
            int targetHeight = (int) (bitmap.getHeight() * scale);

            // No else branch is needed, because smallBitmap already equals bitmap when the scale
            // is 1.
            if (scale < 1.0f) {
                // 当需要缩放时，创建新的缩放版本
                while (true) {
                    try {
                        smallBitmap = Bitmap.createScaledBitmap(bitmap,
                                Math.max(1, targetWidth), Math.max(1, targetHeight), true);
                        break;
                    } catch (OutOfMemoryError e) {
                        scale = scale / 2;
                        targetWidth = (int) (bitmap.getWidth() * scale);
                        targetHeight = (int) (bitmap.getHeight() * scale);
                    }
                }
            }

            // 第二步：质量压缩
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte[] result = null;
            boolean isNikon;
            // The brand lookup is guarded, so any CameraManager failure just selects the generic
            // path.
            try {
                isNikon = CameraManager.getInstance().getCameraBrand() == CameraBrand.NIKON;
            } catch (Throwable ignored) {
                isNikon = false;
            }
            // For the NIKON brand, one quality-90 encode is tried first and kept if it is within
            // 2048 bytes, skipping the binary search; a larger one is discarded.
            if (isNikon) {
                baos.reset();
                smallBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                result = baos.toByteArray();
                if (result.length > 2048) {
                    result = null;
                }
            }
            if (result == null) {
                int minQuality = 1;
                int maxQuality = 100;
                // 二分搜索
                while (minQuality <= maxQuality) {
                    int midQuality = (minQuality + maxQuality) / 2;
                    baos.reset();
                    smallBitmap.compress(Bitmap.CompressFormat.JPEG, midQuality, baos);
                    byte[] data = baos.toByteArray();

                    if (data.length <= 2048) {
                        result = data;
                        minQuality = midQuality + 1;
                    } else {
                        maxQuality = midQuality - 1;
                    }
                }
            }

            // If no quality fits, the step-down keeps the quality-10 encoding, which may be over 2
            // KB.
            if (result == null) {
                // 逐级降低质量，保留最后一次的结果
                for (int quality = 100; quality >= 10; quality -= 10) {
                    baos.reset();
                    smallBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    result = baos.toByteArray();
                    if (result.length <= 2048) {
                        break;
                    }
                }
            }

            // 最后兜底
            if (result == null) {
                baos.reset();
                smallBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                result = baos.toByteArray();
            }

            // 写入到目标文件
            File targetFile = new File(targetPath);

            // 确保父目录存在
            File parentDir = targetFile.getParentFile();
            // getParentFile() is null for a bare file name, hence the null check before mkdirs.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            outputStream = new FileOutputStream(targetFile);
            outputStream.write(result);
            outputStream.flush();
            // The absolute path is returned and may differ in form from the targetPath passed in.
            return targetFile.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();

            // The fallback writes the full-size input bitmap at quality 80, with no downscaling
            // and no size limit, so the file can be far above 2 KB.
            try {
                // 兜底：尝试直接保存质量压缩版本
                File targetFile = new File(targetPath);
                File parentDir = targetFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }
                // The stream of the failed write is closed before the fallback opens its own.
                if (outputStream != null) {
                    outputStream.close();
                }
                outputStream = new FileOutputStream(targetFile);
                java.io.ByteArrayOutputStream fallbackBaos = new java.io.ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fallbackBaos);
                outputStream.write(fallbackBaos.toByteArray());
                return targetFile.getAbsolutePath();
            } catch (Exception ex) {
                // If the fallback also fails, the requested path is still returned, even though
                // the file there may be missing or incomplete.
                return targetPath;
            }
        } finally {
            // 释放临时缩放的bitmap
            if (smallBitmap != null && smallBitmap != bitmap && !smallBitmap.isRecycled()) {
                smallBitmap.recycle();
            }
            // 使用 finally 确保文件关闭
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
