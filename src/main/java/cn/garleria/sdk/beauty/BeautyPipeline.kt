/*
 * Runs the beauty steps on a Bitmap in a fixed order, with each step's output becoming the next
 * step's input, and logs each step's time and the total time. The skin-dependent steps run only
 * when a skin alpha mask is given, while reshape and body slimming always run. Params carries one
 * strength or sub-parameter set per step.
 */
package cn.garleria.sdk.beauty

import android.graphics.Bitmap
import android.util.Log
import cn.garleria.sdk.ChromaSkinRetouchEngine

/** 整条美颜流水线（算法门面）。 */
object BeautyPipeline {

    /** 每道工序的强度参数。 */
    data class Params(
        val skinRetouch: Float,
        val skinWhiten: Float,
        val skinRosy: Float,
        val neckSmooth: Float,
        val deoil: Float,
        val darkCircle: Float,
        val reshape: FaceReshape.Params,
        val bodySlim: BodySlim.Params,
    )

    private const val TAG = "chroma-beauty-timing"

    /**
     * 返回处理后的 Bitmap。
     * skinAlpha==null 时跳过依赖肤色的工序（磨皮、去油/黑眼圈、颈部平滑、美白），只做美型和身形。
     * 各工序用时打到 logcat `chroma-beauty-timing`，按 tag 看即可定位慢在哪。
     */
    fun apply(
        base: Bitmap,
        skinAlpha: SkinMask.SkinAlpha?,
        faceGeoms: List<FaceLandmarks.FaceGeom>,
        bodyPose: BodyPose.Result?,
        personMask: BodyProtect.PersonMask?,
        params: Params,
        skinRetouchEngine: ChromaSkinRetouchEngine?,
    ): Bitmap {
        var cur = base
        val tAll = System.currentTimeMillis()
        var t = tAll
        // lap logs the time elapsed since the previous lap and then resets t, so each tag measures
        // only its own step.
        fun lap(tag: String) {
            val now = System.currentTimeMillis()
            Log.i(TAG, "$tag=${now - t}ms")
            t = now
        }
        if (skinAlpha != null) {
            cur = SkinRetouch.apply(cur, skinAlpha, params.skinRetouch, skinRetouchEngine); lap("skinRetouch")
            cur = FaceFix.apply(cur, skinAlpha, faceGeoms, params.deoil, params.darkCircle); lap("faceFix")
            cur = NeckSmooth.apply(cur, skinAlpha, faceGeoms, params.neckSmooth); lap("neckSmooth")
            // Whitening is skipped when both strengths are 0, but the whiten lap is still logged.
            if (params.skinWhiten > 0f || params.skinRosy > 0f) {
                // A separate mask derived from skinAlpha and faceGeoms is used only for whitening,
                // while the earlier skin steps receive skinAlpha unchanged.
                val whitenAlpha = SkinMask.excludeFacialFeatures(skinAlpha, faceGeoms)
                cur = SkinMask.whiten(cur, whitenAlpha, params.skinWhiten, params.skinRosy)
            }
            lap("whiten")
        }
        // Reshaping runs after the skin steps, so it deforms the already retouched pixels.
        cur = FaceReshape.apply(cur, faceGeoms, params.reshape); lap("reshape")
        cur = BodySlim.apply(cur, bodyPose, personMask, params.bodySlim); lap("bodySlim")
        // The threads value reports BeautyParallel.maxThreads, the slice cap for any step that
        // uses forRange.
        Log.i(TAG, "TOTAL=${System.currentTimeMillis() - tAll}ms threads=${BeautyParallel.maxThreads}")
        return cur
    }
}
