/*
 * Runs MediaPipe pose detection on a bitmap and turns each detected person's landmarks into a
 * Result that holds the keypoints and averaged shoulder, hip, knee and ankle heights. A Detector
 * loads the model once, when it is constructed. If loading throws, the landmarker stays null and
 * every detection call returns no poses instead of failing. detectAll shrinks the image, runs the
 * landmarker and converts each non-empty landmark list through toResult, which calls avgY for the
 * heights. Call close when the detector is no longer needed, to release the landmarker.
 */
package cn.garleria.sdk.beauty

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker

/**
 * MediaPipe PoseLandmarker wrapper: returns normalized body keypoints per detected person,
 * plus averaged shoulder/hip/knee/ankle heights.
 */
object BodyPose {
    private const val TAG = "chroma-body-pose"
    private const val MODEL_ASSET = "pose_landmarker_heavy.task"
    private const val MAX_POSES = 8                              // multi-person
    private const val MIN_CONF = 0.2f
    private const val DETECT_MAX_EDGE = 1024  // long edge cap for the detection input

    /**
     * x and y are normalized to the downscaled input, which keeps the source aspect ratio, so they
     * also map onto the original bitmap; score is the landmark's visibility.
     */
    data class Keypoint(val x: Float, val y: Float, val score: Float)
    /**
     * Each height is a normalized y, or -1 when no landmark on either side was confident enough;
     * toResult always leaves segMask null.
     */
    data class Result(
        val keypoints: List<Keypoint>,
        val shoulderY: Float, val hipY: Float, val kneeY: Float, val ankleY: Float,
        val segMask: BodyProtect.PersonMask? = null,
    )

    class Detector(context: Context) {
        /**
         * Any Throwable during model loading, such as a missing asset, leaves this null instead of
         * failing construction.
         */
        private val landmarker: PoseLandmarker? = try {
            val opts = BaseOptions.builder().setModelAssetPath(MODEL_ASSET).build()
            PoseLandmarker.createFromOptions(
                context,
                PoseLandmarker.PoseLandmarkerOptions.builder()
                    .setBaseOptions(opts)
                    .setRunningMode(RunningMode.IMAGE)
                    .setNumPoses(MAX_POSES)
                    .setMinPoseDetectionConfidence(MIN_CONF)
                    .setMinPosePresenceConfidence(MIN_CONF)
                    .setMinTrackingConfidence(MIN_CONF)
                    .build(),
            )
        } catch (e: Throwable) {
            Log.w(TAG, "PoseLandmarker unavailable: ${e.message}"); null
        }

        /** The first detected pose, or null. */
        fun detect(bitmap: Bitmap): Result? = detectAll(bitmap).firstOrNull()

        /** All detected poses, one per person. */
        fun detectAll(bitmap: Bitmap): List<Result> {
            // Without a model, detectAll returns an empty list, so detect returns null.
            val lm = landmarker ?: run { Log.w(TAG, "detect: landmarker NULL (model load failed)"); return emptyList() }
            return try {
                val input = downscale(bitmap, DETECT_MAX_EDGE)
                val all = lm.detect(BitmapImageBuilder(input).build()).landmarks()
                Log.i(TAG, "detect: input=${input.width}x${input.height} poses=${all.size}")
                // Empty landmark lists are dropped, so the result can be shorter than the pose
                // count logged above.
                all.mapNotNull { pts ->
                    if (pts.isEmpty()) null
                    else toResult(pts)
                }
            } catch (e: Throwable) { Log.w(TAG, "pose detect failed: ${e.message}"); emptyList() }
        }

        private fun toResult(pts: List<NormalizedLandmark>): Result {
            // Missing visibility counts as fully visible.
            val kps = pts.map { lm ->
                val s = if (lm.visibility().isPresent) lm.visibility().get() else 1f
                Keypoint(lm.x(), lm.y(), s)
            }
            // In MediaPipe's 33-point pose layout, indices 11/12, 23/24, 25/26 and 27/28 are the
            // left and right shoulders, hips, knees and ankles.
            return Result(
                keypoints = kps,
                shoulderY = avgY(kps, 11, 12),
                hipY = avgY(kps, 23, 24),
                kneeY = avgY(kps, 25, 26),
                ankleY = avgY(kps, 27, 28),
                segMask = null,
            )
        }

        /** Mean y of the given keypoints scoring above 0.3, or -1 if none qualify. */
        private fun avgY(kps: List<Keypoint>, vararg idx: Int): Float {
            var s = 0f; var n = 0
            // Indices past the end of the list, or with a score of 0.3 or below, are skipped; for
            // example, shoulders scoring 0.9 and 0.2 give just the first shoulder's y.
            for (i in idx) if (i < kps.size && kps[i].score > 0.3f) { s += kps[i].y; n++ }
            return if (n > 0) s / n else -1f
        }

        /**
         * Errors from closing are swallowed, so cleanup never throws.
         */
        fun close() { try { landmarker?.close() } catch (_: Throwable) {} }

        private fun downscale(src: Bitmap, maxEdge: Int): Bitmap {
            val longEdge = maxOf(src.width, src.height)
            if (longEdge <= maxEdge) return src
            // One ratio scales both sides, which keeps the aspect ratio: 4000x3000 gives 1024/4000
            // = 0.256 and a 1024x768 bitmap. coerceAtLeast keeps a very thin image from reaching a
            // zero width or height.
            val ratio = maxEdge.toDouble() / longEdge
            return Bitmap.createScaledBitmap(
                src,
                (src.width * ratio).toInt().coerceAtLeast(1),
                (src.height * ratio).toInt().coerceAtLeast(1),
                true,
            )
        }
    }
}
