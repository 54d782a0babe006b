/*
 * Produces a person-confidence mask and blends a background-graded bitmap with a person-graded
 * bitmap so that people keep gentler colour changes. BodyMaskSegmenter runs MediaPipe's selfie
 * segmenter on a copy whose long edge is at most 512 pixels and returns a PersonMask at that small
 * size. personProcessParams derives the person grading from the background parameters.
 * compositeBodyProtect stretches the mask bilinearly to full size and mixes the two bitmaps pixel
 * by pixel; they must share dimensions. Plan bundles the person parameters, the mask and the
 * bright-pixel flag.
 */
package cn.garleria.sdk.beauty

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import cn.garleria.sdk.ChromaAutoColorParams40
import cn.garleria.sdk.ChromaLayeredColor
import cn.garleria.sdk.ChromaManualAdjust
import cn.garleria.sdk.ChromaSmokeControlState
import cn.garleria.sdk.NativeBridge

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter

import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * 背景调色与人物调色隔离：按分割出的人物掩码把两者逐像素合成（保护肤色）。
 */
object BodyProtect {
    private const val TAG = "chroma-body-protect"

    /** 人物 Style LUT 强度系数（相对背景参数中的强度）。 */
    const val PERSON_STYLE_LUT_INTENSITY_FACTOR = 0.4f

    /**
     * compositeBodyProtect gives every pixel weight 0 with this mask, so it returns the background
     * unless boostBrightAvoid is set.
     */
    val EMPTY_MASK = PersonMask(FloatArray(0), 0, 0)

    data class PersonMask(
        val data: FloatArray,
        val width: Int,
        val height: Int,
    ) {
        // Counts values of at least 0.5 as person; for example 3 of 4 values gives 0.75. An empty
        // mask returns 0 rather than dividing by zero.
        fun coverage(): Float {
            if (data.isEmpty()) return 0f
            var sum = 0
            for (v in data) if (v >= 0.5f) sum++
            return sum.toFloat() / data.size.toFloat()
        }
    }

    data class Plan(
        val personParams: NativeBridge.ProcessParams,
        val mask: PersonMask,
        /** 是否让人物图中的高亮像素也取人物结果。 */
        val boostBrightAvoid: Boolean = false,
    )

    /**
     * Luminance limits on the 0..255 scale: 165 or below adds no person weight, 205 or above
     * forces the person pixel, and 185 gives 0.5.
     */
    private const val BRIGHT_AVOID_LO = 165f
    private const val BRIGHT_AVOID_HI = 205f

    /**
     * 人体分支的 ProcessParams：
     * - 有 [preBoost40] 时按 [strength] 缩放，其逐段 HSL 饱和度/亮度与手动逐段值合并。
     * - Style LUT：强度 ×[PERSON_STYLE_LUT_INTENSITY_FACTOR]。
     */
    fun personProcessParams(
        bgParams: NativeBridge.ProcessParams,
        preBoost40: ChromaAutoColorParams40?,
        strength: Float,
        manual: ChromaManualAdjust,
    ): NativeBridge.ProcessParams {
        // copy replaces only the named fields, so every other background setting carries over to
        // the person branch.
        var out = bgParams
        if (preBoost40 != null) {
            // Only the band saturation and lightness of the scaled auto parameters are used,
            // merged with the manual bands.
            val scaled = scaleAutoColorParams40(preBoost40, strength)
            out = out.copy(
                hslBandSaturation = ChromaLayeredColor.combineBands(
                    scaled.hslBandSaturation,
                    manual.hslBandSaturation,
                    ChromaSmokeControlState.hslBandSaturationSpec,
                ),
                hslBandLightness = ChromaLayeredColor.combineBands(
                    scaled.hslBandLightness,
                    manual.hslBandLightness,
                    ChromaSmokeControlState.hslBandLightnessSpec,
                ),
            )
        }
        // Reduced only when a LUT exists and is active; for example 0.8 becomes 0.32.
        if (out.styleLut != null && out.styleLutIntensity > 0f) {
            out = out.copy(styleLutIntensity = out.styleLutIntensity * PERSON_STYLE_LUT_INTENSITY_FACTOR)
        }
        return out
    }

    /**
     * 按人物蒙版 mask（经 smoothstep 0.35..0.75）逐像素合成 `bg` 与 `person`：
     * - 权重=1 → `person`
     * - 权重=0 → `bg`
     * - 权重∈(0,1) → 线性混合
     *
     * [boostBrightAvoid] 时，`person` 中亮度较高的像素会提高人物权重。
     * 像素尺寸不匹配时直接返回 [bg]（不合成）。
     */
    fun compositeBodyProtect(
        bg: Bitmap,
        person: Bitmap,
        mask: PersonMask,
        boostBrightAvoid: Boolean = false,
    ): Bitmap {
        val w = bg.width
        val h = bg.height
        // Returns the same bg object, not a copy.
        if (person.width != w || person.height != h) return bg
        val empty = mask.data.isEmpty()
        // Without a mask or bright boost every weight is 0, so blending would only reproduce bg.
        if (empty && !boostBrightAvoid) return bg
        val n = w * h
        val bgPix = IntArray(n); val personPix = IntArray(n)
        bg.getPixels(bgPix, 0, w, 0, 0, w, h)
        person.getPixels(personPix, 0, w, 0, 0, w, h)
        val out = IntArray(n)
        val mw = mask.width; val mh = mask.height
        // Maps pixel 0 to mask column 0 and pixel w-1 to column mw-1; w=1024, mw=256 gives about
        // 0.249. With one column or no mask the scale is 0, which avoids dividing by zero.
        val sx = if (!empty && w > 1) (mw - 1f) / (w - 1f) else 0f
        val sy = if (!empty && h > 1) (mh - 1f) / (h - 1f) else 0f
        for (y in 0 until h) {
            val myf = y * sy
            val rowOff = y * w
            for (x in 0 until w) {
                var m = if (empty) 0f else sampleMaskBilinear(mask, x * sx, myf)
                // Confidence below 0.35 becomes 0 and above 0.75 becomes 1; 0.55 gives 0.5.
                m = smoothstep(0.35f, 0.75f, m)
                val idx = rowOff + x
                // Uses Rec. 709 luma of the person pixel. maxOf means brightness can only raise
                // the person weight.
                if (boostBrightAvoid && m < 1f) {
                    val p = personPix[idx]
                    val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
                    val lum = 0.2126f * r + 0.7152f * g + 0.0722f * b
                    val avoid = smoothstep(BRIGHT_AVOID_LO, BRIGHT_AVOID_HI, lum)
                    m = maxOf(m, avoid)
                }
                // At either end the source pixel is copied with its own alpha; mixed pixels are
                // forced opaque by lerpArgb.
                out[idx] = when {
                    m <= 0f -> bgPix[idx]
                    m >= 1f -> personPix[idx]
                    else -> lerpArgb(bgPix[idx], personPix[idx], m)
                }
            }
        }
        // Builds a new bitmap; neither input is modified.
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun sampleMaskBilinear(mask: PersonMask, fx: Float, fy: Float): Float {
        val mw = mask.width
        val mh = mask.height
        // fx and fy are non-negative, so toInt floors them. Clamping the neighbours to the last
        // row or column repeats edge values.
        val x0 = fx.toInt().coerceIn(0, mw - 1)
        val y0 = fy.toInt().coerceIn(0, mh - 1)
        val x1 = (x0 + 1).coerceAtMost(mw - 1)
        val y1 = (y0 + 1).coerceAtMost(mh - 1)
        val dx = fx - x0
        val dy = fy - y0
        val d = mask.data
        val a = d[y0 * mw + x0]
        val b = d[y0 * mw + x1]
        val c = d[y1 * mw + x0]
        val e = d[y1 * mw + x1]
        val top = a + (b - a) * dx
        val bot = c + (e - c) * dx
        return top + (bot - top) * dy
    }

    private fun lerpArgb(a: Int, b: Int, t: Float): Int {
        val aR = (a shr 16) and 0xFF
        val aG = (a shr 8) and 0xFF
        val aB = a and 0xFF
        val bR = (b shr 16) and 0xFF
        val bG = (b shr 8) and 0xFF
        val bB = b and 0xFF
        val inv = 1f - t
        val r = (aR * inv + bR * t).toInt().coerceIn(0, 255)
        val g = (aG * inv + bG * t).toInt().coerceIn(0, 255)
        val bch = (aB * inv + bB * t).toInt().coerceIn(0, 255)
        // toInt truncates, so red 100 and 200 at t=0.25 give 125. Alpha is always 255.
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or bch
    }

    /** GLSL `smoothstep` 的 CPU 等价。 */
    private fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
        // If the edges are equal or reversed, this becomes a hard step at edge0.
        if (edge1 <= edge0) return if (x < edge0) 0f else 1f
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        // Hermite curve 3t²−2t³, which is flat at both ends: 0 and 1 stay fixed and 0.5 maps to
        // 0.5.
        return t * t * (3f - 2f * t)
    }

    /** 自拍分割：在长边受限的小图上推理，输出置信度掩码。 */
    class BodyMaskSegmenter(context: Context) {
        /**
         * Any setup failure, such as a missing model asset, is logged and leaves this null, and
         * segment then always returns null.
         */
        private val segmenter: ImageSegmenter? = try {
            val base = BaseOptions.builder().setModelAssetPath(MODEL_ASSET).build()
            val opts = ImageSegmenter.ImageSegmenterOptions.builder()
                .setBaseOptions(base)
                .setRunningMode(RunningMode.IMAGE)
                .setOutputConfidenceMasks(true)
                .setOutputCategoryMask(false)
                .build()
            ImageSegmenter.createFromOptions(context, opts)
        } catch (t: Throwable) {
            Log.w(TAG, "MediaPipe selfie segmenter unavailable: ${t.message}")
            null
        }

        fun segment(bitmap: Bitmap): PersonMask? {
            val seg = segmenter ?: return null
            return runCatching {
                val small = downscaleForSeg(bitmap, SEG_MAX_EDGE)
                val result = seg.segment(BitmapImageBuilder(small).build())
                val confidence = result.confidenceMasks()
                // runCatching is inline, so this return exits segment with null and logs nothing.
                if (!confidence.isPresent || confidence.get().isEmpty()) return null
                // Only the first confidence mask is read; it has the downscaled image's size.
                val mpImage = confidence.get()[0]
                val mw = mpImage.width
                val mh = mpImage.height
                val buffer = ByteBufferExtractor.extract(mpImage)
                // Floats are read in native byte order.
                buffer.order(ByteOrder.nativeOrder())
                val fb: FloatBuffer = buffer.asFloatBuffer()
                val data = FloatArray(mw * mh)
                // Copies at most the floats available; if the buffer is short, the remaining
                // entries stay 0.
                fb.get(data, 0, minOf(data.size, fb.remaining()))
                // The mask keeps the small image's size; compositeBodyProtect rescales it to the
                // output.
                PersonMask(data, mw, mh)
            }.onFailure { t ->
                Log.w(TAG, "selfie segmentation failed: ${t.message}")
            }.getOrNull()
        }

        /** Releases the native segmenter; any error while closing is ignored. */
        fun close() { try { segmenter?.close() } catch (_: Throwable) {} }

        private fun downscaleForSeg(bitmap: Bitmap, maxEdge: Int): Bitmap {
            val longEdge = maxOf(bitmap.width, bitmap.height)
            // Never upscales; small inputs are passed through unchanged.
            if (longEdge <= maxEdge) return bitmap
            // For example 4000×3000 gives scale 0.128 and a 512×384 copy.
            val scale = maxEdge.toDouble() / longEdge.toDouble()
            val nw = (bitmap.width * scale).toInt().coerceAtLeast(1)
            val nh = (bitmap.height * scale).toInt().coerceAtLeast(1)
            return Bitmap.createScaledBitmap(bitmap, nw, nh, true)
        }

        companion object {
            private const val MODEL_ASSET = "selfie_segmenter.tflite"
            /** 分割输入图的长边上限。 */
            private const val SEG_MAX_EDGE = 512
        }
    }
}
