package cn.garleria.sdk.beauty

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Face landmark detection built on the `face_landmarker.task` model.
 *
 * Faces are located with SCRFD when available and refined per face on a cropped
 * ROI; otherwise the Landmarker runs on the whole frame. Landmarks are returned
 * in normalized image space together with a geometric summary
 * (centerX / chinY / width).
 */
object FaceLandmarks {

    private const val TAG = "chroma-face-landmarks"
    private const val MODEL_ASSET = "face_landmarker.task"
    private const val MAX_FACES = 10
    private const val MIN_DETECTION_CONF = 0.3f
    private const val MIN_PRESENCE_CONF = 0.3f

    /** Upper limit (long edge in px) for the input image fed to the full-image landmarker. */
    private const val DETECT_MAX_EDGE = 1024

    /** Face crops whose short edge is below this (px) are upscaled to it. */
    private const val MIN_CROP_DIM = 384

    /** Chin-tip landmark index. */
    private const val IDX_CHIN = 152

    /**
     * Per-face summary derived from the [landmarks] list.
     */
    data class FaceGeom(
        val centerX: Float,
        val chinY: Float,
        val width: Float,
        /** Interleaved normalized [x0, y0, x1, y1, ...] landmarks. */
        val landmarks: FloatArray = FloatArray(0),
    ) {
        val pointCount: Int get() = landmarks.size / 2
        /**
         * Out-of-range indices yield 0 rather than throwing.
         */
        fun lx(i: Int): Float = if (i * 2 < landmarks.size) landmarks[i * 2] else 0f
        fun ly(i: Int): Float = if (i * 2 + 1 < landmarks.size) landmarks[i * 2 + 1] else 0f
    }

    class Detector(context: Context) {
        /**
         * Optional two-stage path. When non-null, [detect] runs SCRFD
         * first, then feeds each enlarged face crop to the Landmarker.
         * Null when SCRFD model is missing or fails to init -> [detect]
         * falls back to the full-image Landmarker path.
         */
        private val scrfd: ScrfdFaceDetector? = try {
            // An SCRFD detector that reports itself unavailable is treated the same as a failed
            // init.
            ScrfdFaceDetector(context).takeIf { it.available }
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "SCRFD init failed: ${t.message}")
            null
        }

        private val landmarker: FaceLandmarker? = try {
            FaceLandmarker.createFromOptions(
                context,
                FaceLandmarker.FaceLandmarkerOptions.builder()
                    .setBaseOptions(
                        BaseOptions.builder().setModelAssetPath(MODEL_ASSET).build(),
                    )
                    .setRunningMode(RunningMode.IMAGE)
                    .setNumFaces(MAX_FACES)
                    .setMinFaceDetectionConfidence(MIN_DETECTION_CONF)
                    .setMinFacePresenceConfidence(MIN_PRESENCE_CONF)
                    .build(),
            )
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "FaceLandmarker unavailable: ${t.message}")
            null
        }

        fun detect(bitmap: Bitmap): List<FaceGeom> {
            // Without a landmarker, both paths are skipped and the result is always empty.
            val lm = landmarker ?: return emptyList()
            val srcOrig = ensureArgb(bitmap)

            // Path 1: SCRFD candidates + per-face ROI Landmarker refine.
            // Path 2 (fallback): full-image Landmarker. Used when SCRFD is
            //         unavailable, returns no boxes, or no box could be refined.
            val scrfd = this.scrfd
            if (scrfd != null) {
                try {
                    val candidates = scrfd.detect(srcOrig)
                    if (candidates.isNotEmpty()) {
                        val refined = buildList {
                            for ((i, det) in candidates.withIndex()) {
                                val g = refineFace(lm, srcOrig, det.rect, i)
                                if (g != null) add(g)
                            }
                        }
                        if (refined.isNotEmpty()) {
                            android.util.Log.d(TAG,
                                "SCRFD+ROI refined ${refined.size}/${candidates.size} faces")
                            return refined
                        }
                    }
                } catch (t: Throwable) {
                    android.util.Log.w(TAG, "two-stage detect failed, falling back: ${t.message}")
                }
            }
            // This is also reached when SCRFD found boxes but none of them could be refined.
            return detectFullImage(lm, srcOrig)
        }

        /**
         * Run Landmarker on a SCRFD-derived ROI crop. Returns one geometry or null.
         * Crop is expanded and, if its short side is small, upscaled.
         */
        private fun refineFace(
            lm: FaceLandmarker,
            src: Bitmap,
            bbox: RectF,
            idx: Int,
        ): FaceGeom? {
            val srcW = src.width
            val srcH = src.height
            // Convert normalized bbox -> pixel Rect.
            var faceRect = Rect(
                (bbox.left * srcW).toInt(),
                (bbox.top * srcH).toInt(),
                (bbox.right * srcW).toInt(),
                (bbox.bottom * srcH).toInt(),
            ).let {
                // Clamping keeps the rect inside the image. A box lying fully off one side
                // collapses to about 1 px, and the size check below then rejects it.
                Rect(
                    it.left.coerceIn(0, srcW - 1),
                    it.top.coerceIn(0, srcH - 1),
                    it.right.coerceIn(1, srcW),
                    it.bottom.coerceIn(1, srcH),
                )
            }
            // Rejects tiny boxes and boxes whose clamped edges crossed, since either gives a width
            // or height of 8 or less.
            if (faceRect.width() <= 8 || faceRect.height() <= 8) return null

            val expand = calcExpandRatio(faceRect, srcW, srcH)
            val expanded = expandRect(faceRect, srcW, srcH, expand)
            if (expanded.width() <= 0 || expanded.height() <= 0) return null

            var crop: Bitmap? = null
            var upscaled: Bitmap? = null
            try {
                crop = Bitmap.createBitmap(
                    src, expanded.left, expanded.top,
                    expanded.width(), expanded.height(),
                )
                upscaled = upscaleIfNeeded(ensureArgb(crop))
                val result = lm.detect(BitmapImageBuilder(upscaled).build())
                if (result.faceLandmarks().isEmpty()) return null
                // Pick the detected face that best matches the SCRFD box.
                val pick = selectBestInRoi(result, expanded, srcW, srcH, bbox) ?: return null
                return geomFromFlat(pick)
            } catch (t: Throwable) {
                android.util.Log.w(TAG, "ROI refine #$idx failed: ${t.message}")
                return null
            } finally {
                // Upscaled is recycled only when it is a separate bitmap. When no scaling and no
                // ARGB copy were needed, it is the crop itself.
                if (upscaled != null && upscaled !== crop) upscaled.recycle()
                // createBitmap may hand back the source itself when the crop covers it.
                if (crop !== src) crop?.recycle()
            }
        }

        /**
         * Maps each face's crop-normalized landmarks back to source-image-normalized
         * coordinates and returns the flat list of the face closest to [targetBox].
         */
        private fun selectBestInRoi(
            result: FaceLandmarkerResult,
            cropRect: Rect,
            imgW: Int,
            imgH: Int,
            targetBox: RectF,
        ): FloatArray? {
            val roiCx = (targetBox.left + targetBox.right) * 0.5f
            val roiCy = (targetBox.top + targetBox.bottom) * 0.5f
            // The floor avoids dividing by zero for a degenerate SCRFD box.
            val roiSize = maxOf(targetBox.width(), targetBox.height()).coerceAtLeast(1e-4f)

            // The first non-empty face always beats MAX_VALUE, so null is returned only when every
            // landmark list is empty.
            var bestScore = Float.MAX_VALUE
            var bestFlat: FloatArray? = null
            for (lms in result.faceLandmarks()) {
                if (lms.isEmpty()) continue
                val flat = FloatArray(lms.size * 2)
                var minX = Float.MAX_VALUE
                // -Float.MAX_VALUE is the most negative float. Float.MIN_VALUE is the smallest
                // positive value and would break max tracking for coordinates near zero.
                var maxX = -Float.MAX_VALUE
                var minY = Float.MAX_VALUE
                var maxY = -Float.MAX_VALUE
                for (i in 0 until lms.size) {
                    // Landmarks are normalized to the crop, so upscaling the crop does not change
                    // them. With crop left 100 and width 200, x 0.5 becomes 200 px, which is 0.2
                    // on a 1000 px wide source.
                    val nx = (lms[i].x() * cropRect.width() + cropRect.left) / imgW
                    val ny = (lms[i].y() * cropRect.height() + cropRect.top) / imgH
                    flat[i * 2] = nx
                    flat[i * 2 + 1] = ny
                    if (nx < minX) minX = nx
                    if (nx > maxX) maxX = nx
                    if (ny < minY) minY = ny
                    if (ny > maxY) maxY = ny
                }
                // Lower is better: center distance relative to box size, minus half the IoU.
                val score = hypot((minX + maxX) * 0.5f - roiCx, (minY + maxY) * 0.5f - roiCy) / roiSize -
                    iou(RectF(minX, minY, maxX, maxY), targetBox) * 0.5f
                if (score < bestScore) {
                    bestScore = score
                    bestFlat = flat
                }
            }
            return bestFlat
        }

        private fun calcExpandRatio(faceBox: Rect, imgW: Int, imgH: Int): Float {
            // The multiply is done in Long to avoid Int overflow. For example, a 100x100 box in a
            // 1000x1000 image gives 0.01, which falls to the 0.75 ratio.
            val areaRatio = (faceBox.width().toLong() * faceBox.height()).toFloat() /
                (imgW.toLong() * imgH).toFloat()
            return when {
                areaRatio < 0.005f -> 1.2f
                areaRatio < 0.01f -> 1.0f
                areaRatio < 0.03f -> 0.75f
                areaRatio < 0.08f -> 0.6f
                else -> 0.4f
            }
        }

        private fun expandRect(rect: Rect, imgW: Int, imgH: Int, expandRatio: Float): Rect {
            // The ratio is added on each side. A 100 px wide box at 0.75 gains 75 px left and
            // right, so it is 250 px wide before clamping to the image.
            val extraW = (rect.width() * expandRatio).toInt()
            val extraH = (rect.height() * expandRatio).toInt()
            val left = max(0, rect.left - extraW)
            val top = max(0, rect.top - extraH)
            val right = min(imgW, rect.right + extraW)
            val bottom = min(imgH, rect.bottom + extraH)
            return Rect(left, top, right, bottom)
        }

        private fun iou(a: RectF, b: RectF): Float {
            val l = max(a.left, b.left); val t = max(a.top, b.top)
            val r = min(a.right, b.right); val bb = min(a.bottom, b.bottom)
            val inter = max(0f, r - l) * max(0f, bb - t)
            val area = a.width() * a.height() + b.width() * b.height() - inter
            return if (area > 0f) inter / area else 0f
        }

        private fun upscaleIfNeeded(crop: Bitmap): Bitmap {
            val short = min(crop.width, crop.height)
            // A 128x160 crop gets scale 3 and becomes 384x480. The aspect ratio is kept.
            if (short >= MIN_CROP_DIM) return crop
            val scale = MIN_CROP_DIM.toFloat() / short.toFloat()
            val w = (crop.width * scale).toInt()
            val h = (crop.height * scale).toInt()
            return Bitmap.createScaledBitmap(crop, w, h, true)
        }

        private fun ensureArgb(bitmap: Bitmap): Bitmap {
            if (bitmap.config == Bitmap.Config.ARGB_8888) return bitmap
            // If copy returns null, the original bitmap is passed on in its own config.
            return bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: bitmap
        }

        /**
         * Full-image detect path - runs Landmarker once on the whole
         * frame. Fallback when the two-stage path yields no faces.
         */
        private fun detectFullImage(lm: FaceLandmarker, src: Bitmap): List<FaceGeom> {
            return try {
                val scaled = downscale(src, DETECT_MAX_EDGE)
                val result = lm.detect(BitmapImageBuilder(scaled).build())
                val faces = result.faceLandmarks()
                if (faces.isEmpty()) return emptyList()
                buildList(faces.size) {
                    for (lms in faces) {
                        // Empty landmark lists are skipped, so the result can hold fewer entries
                        // than the faces reported.
                        if (lms.isEmpty()) continue
                        val flat = FloatArray(lms.size * 2)
                        for (i in 0 until lms.size) {
                            flat[i * 2] = lms[i].x()
                            flat[i * 2 + 1] = lms[i].y()
                        }
                        add(geomFromFlat(flat))
                    }
                }
            } catch (t: Throwable) {
                android.util.Log.w(TAG, "full-image detect failed: ${t.message}")
                emptyList()
            }
        }

        private fun geomFromFlat(flat: FloatArray): FaceGeom {
            val n = flat.size / 2
            var minX = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var bottomY = -Float.MAX_VALUE
            for (i in 0 until n) {
                val x = flat[i * 2]; val y = flat[i * 2 + 1]
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y > bottomY) bottomY = y
            }
            // The chin landmark is used when the model emits enough points. Otherwise the lowest
            // point stands in for it.
            val chinY = if (IDX_CHIN < n) flat[IDX_CHIN * 2 + 1] else bottomY
            return FaceGeom(
                centerX = (minX + maxX) * 0.5f,
                chinY = chinY.coerceIn(0f, 1f),
                width = (maxX - minX).coerceAtLeast(0.001f),
                landmarks = flat,
            )
        }

        /**
         * Downscale [src] so its long edge is at most [maxEdge]. Returns [src]
         * unchanged if already smaller. The Landmarker emits normalized
         * coordinates so the caller can safely reuse those with the ORIGINAL
         * src dimensions.
         */
        private fun downscale(src: Bitmap, maxEdge: Int): Bitmap {
            val longEdge = max(src.width, src.height)
            if (longEdge <= maxEdge) return src
            // A 4000x3000 frame gets scale 0.256 and becomes 1024x768. Output stays normalized, so
            // the coordinates are unaffected.
            val scale = maxEdge.toDouble() / longEdge.toDouble()
            val w = (src.width * scale).toInt().coerceAtLeast(1)
            val h = (src.height * scale).toInt().coerceAtLeast(1)
            return Bitmap.createScaledBitmap(src, w, h, true)
        }

        fun close() {
            // Each close is guarded on its own, so a failure in one still lets the other run.
            try { scrfd?.close() } catch (_: Throwable) {}
            try { landmarker?.close() } catch (_: Throwable) {}
        }
    }
}
