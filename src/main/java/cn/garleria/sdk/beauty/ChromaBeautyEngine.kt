/*
 * Runs the beauty pipeline on one bitmap. It detects faces and poses, segments the person and
 * merges the pose mask with the segmentation mask. From that it builds a skin mask and passes
 * everything to BeautyPipeline.apply. Detectors and the retouch engine are created lazily on first
 * use and kept until close, after which a later process creates them again.
 */
package cn.garleria.sdk.beauty

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import cn.garleria.sdk.ChromaSkinRetouchEngine

class ChromaBeautyEngine(private val context: Context) {

    private var faceDetector: FaceLandmarks.Detector? = null
    private var poseDetector: BodyPose.Detector? = null
    private var bodySegmenter: BodyProtect.BodyMaskSegmenter? = null
    private var retouchEngine: ChromaSkinRetouchEngine? = null
    private var retouchLoaded = false

    private fun face(): FaceLandmarks.Detector =
        faceDetector ?: FaceLandmarks.Detector(context).also { faceDetector = it }

    private fun pose(): BodyPose.Detector =
        poseDetector ?: BodyPose.Detector(context).also { poseDetector = it }

    private fun segmenter(): BodyProtect.BodyMaskSegmenter =
        bodySegmenter ?: BodyProtect.BodyMaskSegmenter(context).also { bodySegmenter = it }

    private fun retouch(): ChromaSkinRetouchEngine? {
        // retouchLoaded records that loading was tried, so fromAsset runs once per engine even
        // when it returns null.
        if (!retouchLoaded) {
            retouchEngine = ChromaSkinRetouchEngine.fromAsset(context)
            retouchLoaded = true
        }
        return retouchEngine
    }

    fun process(bitmap: Bitmap, params: BeautyPipeline.Params): Bitmap {
        return try {
            val faces = face().detect(bitmap)
            val poses = pose().detectAll(bitmap)
            val person = segmenter().segment(bitmap)
            val bodyMask = BodyRegionMask.union(
                BodyRegionMask.fromPoses(poses, bitmap.width, bitmap.height),
                person,
            )
            // Without a body mask there is no skin mask, and then the retouch engine is neither
            // loaded nor passed.
            val skin = bodyMask?.let { SkinMask.build(bitmap, it) }
            // A pose is passed only when at most one face was found; with several faces, or no
            // pose, it is null.
            val leanPose = if (faces.size <= 1) poses.firstOrNull() else null
            BeautyPipeline.apply(bitmap, skin, faces, leanPose, bodyMask, params,
                if (skin != null) retouch() else null)
        } catch (e: Throwable) {
            Log.w(TAG, "beauty process failed (${e::class.simpleName}: ${e.message}); 返回原图")
            bitmap
        }
    }

    fun close() {
        // A failing close of the face or pose detector does not stop the later resources from
        // being closed.
        try {
            faceDetector?.close()
        } catch (_: Throwable) {
        }
        try {
            poseDetector?.close()
        } catch (_: Throwable) {
        }
        bodySegmenter?.close()
        try {
            retouchEngine?.close()
        } catch (_: Throwable) {
        }
        // Clearing the fields and the flag makes the next process rebuild every component, retouch
        // included.
        faceDetector = null
        poseDetector = null
        bodySegmenter = null
        retouchEngine = null
        retouchLoaded = false
    }

    private companion object {
        const val TAG = "chroma-beauty-engine"
    }
}
