/*
 * Finds the hue band that dominates a thumbnail's colourful pixels and, when that band covers
 * enough of them, raises the band's saturation slot and lowers its lightness slot in a copy of the
 * parameter array. boost classifies every pixel, using isSkinPixel first and hueDegrees for the
 * rest, and tallies per-band counts and saturation sums. It then applies a series of gates, any of
 * which returns the input copy unchanged with band -1. dominantStrength turns coverage into a
 * scale factor, and clampSlider followed by quantise bounds and rounds the new values. The object
 * keeps no state between calls.
 */
package cn.garleria.sdk

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * ChromaDominantColor — coverage-driven per-colour baseline boost.
 *
 * Pure math, no Android deps.
 */
object ChromaDominantColor {

    private const val SLIDER_MIN = -1.0f
    private const val SLIDER_MAX = 1.0f

    private const val BAND_COUNT = 8
    private val BAND_HUE_CENTERS = floatArrayOf(0f, 30f, 60f, 120f, 180f, 240f, 270f, 300f)

    private const val SAT_BAND_OFFSET = 23
    private const val LIGHT_BAND_OFFSET = 31
    private const val TAPER_START = 0.55f
    private const val TAPER_END = 0.85f
    private const val TAPER_FLOOR = 0.75f
    private const val SAT_TAPER_FLOOR = -0.60f
    private const val MIN_COVERAGE = 0.30f
    private const val FULL_COVERAGE = 0.40f
    private const val SAT_BOOST = 0.42f
    private const val LIGHT_DROP = 0.40f
    private const val COLOURFUL_FLOOR = 0.08f
    private const val HSV_SAT_MIN = 0.20f
    private const val BAND_SAT_GATE = 0.55f
    private const val PARAM_STEP = 0.05f

    private const val SKIN_PROTECT_FRACTION = 0.04f
    private val SKIN_ADJACENT_BANDS = intArrayOf(0, 1, 2) // reds / orange / yellow

    data class Result(
        val params60: FloatArray,
        val bandIndex: Int,
        val coverage: Float,
        val strength: Float,
        val skinFraction: Float,
    )

    /**
     * Pure-pass entry point. [thumbRgb] is row-major r,g,b floats in [0,1].
     */
    fun boost(params60: FloatArray, thumbRgb: FloatArray, width: Int, height: Int): Result {
        val out = params60.copyOf()
        val n = width * height
        // An empty size, or a buffer shorter than width*height*3 floats, returns an unchanged copy
        // with band -1 instead of reading past the array.
        if (n <= 0 || thumbRgb.size < n * 3) return Result(out, -1, 0f, 0f, 0f)

        val bandCount = IntArray(BAND_COUNT)
        val bandSatSum = FloatArray(BAND_COUNT)
        var colourful = 0
        var skin = 0

        for (i in 0 until n) {
            val base = i * 3
            // Truncation maps 0.5 to 127, and coerceIn absorbs inputs outside [0,1].
            val r = (thumbRgb[base] * 255f).toInt().coerceIn(0, 255)
            val g = (thumbRgb[base + 1] * 255f).toInt().coerceIn(0, 255)
            val b = (thumbRgb[base + 2] * 255f).toInt().coerceIn(0, 255)
            // Skin pixels count toward skinFraction but never toward colourful or any band.
            if (isSkinPixel(r, g, b)) { skin++; continue }

            val maxc = max(r, max(g, b))
            val minc = min(r, min(g, b))
            val delta = maxc - minc
            // Dark pixels (max below 40) and grey pixels (delta 0) are skipped, and the delta
            // check also keeps hueDegrees from dividing by zero.
            if (maxc < 40 || delta == 0) continue
            val sat = delta.toFloat() / maxc
            if (sat < HSV_SAT_MIN) continue
            colourful++

            val hue = hueDegrees(r, g, b, maxc, delta)
            var nearest = 0
            var nearestDist = 999f
            for (k in 0 until BAND_COUNT) {
                // The band with the smallest distance wins, and a tie keeps the lower index.
                // Example: hue 20 against centre 30 gives (170 % 360) - 180 = -10, so the distance
                // is 10.
                val d = abs(((hue - BAND_HUE_CENTERS[k] + 180f) % 360f) - 180f)
                if (d < nearestDist) { nearestDist = d; nearest = k }
            }
            bandCount[nearest]++
            bandSatSum[nearest] += sat
        }

        val skinFraction = skin.toFloat() / n
        // At least 8% of all pixels must be colourful; with n = 1000, 79 colourful pixels fail and
        // 80 pass.
        if (colourful < n * COLOURFUL_FLOOR) return Result(out, -1, 0f, 0f, skinFraction)

        var dominant = -1
        var coverage = 0f
        for (k in 0 until BAND_COUNT) {
            // Coverage is a share of colourful pixels, not of all pixels. Because the comparison
            // is strict, an equal count never displaces the earlier band.
            val cov = bandCount[k].toFloat() / colourful
            if (cov > coverage) { coverage = cov; dominant = k }
        }
        if (dominant < 0 || coverage < MIN_COVERAGE) return Result(out, -1, coverage, 0f, skinFraction)

        // A warm dominant band (indices 0 to 2) is left alone once skin reaches 4% of the frame.
        if (dominant in SKIN_ADJACENT_BANDS && skinFraction >= SKIN_PROTECT_FRACTION) {
            return Result(out, -1, coverage, 0f, skinFraction)
        }

        val bandMeanSat = if (bandCount[dominant] > 0) bandSatSum[dominant] / bandCount[dominant] else 0f
        if (bandMeanSat < BAND_SAT_GATE) return Result(out, -1, coverage, 0f, skinFraction)

        // Lightness uses floor 0.75, but saturation uses floor -0.60, so near-total coverage turns
        // the saturation boost into a cut.
        val strength = dominantStrength(coverage, TAPER_FLOOR)
        if (strength <= 0f) return Result(out, -1, coverage, 0f, skinFraction)
        val satStrength = dominantStrength(coverage, SAT_TAPER_FLOOR)

        val satIdx = SAT_BAND_OFFSET + dominant
        val lightIdx = LIGHT_BAND_OFFSET + dominant
        // Dominant band 3 writes slots 26 and 34. With a saturation value of 0.1 and satStrength
        // 0.5: 0.1 + 0.21 = 0.31, quantised to 0.30.
        out[satIdx] = quantise(clampSlider(out[satIdx] + SAT_BOOST * satStrength))
        out[lightIdx] = quantise(clampSlider(out[lightIdx] - LIGHT_DROP * strength))

        return Result(out, dominant, coverage, strength, skinFraction)
    }

    /**
     * Coverage 0.35 gives rise 0.5; any coverage from 0.40 to 0.55 gives 1. Coverage 0.70 gives
     * taper 0.5, so the function returns 0.875 with floor 0.75 and 0.2 with floor -0.60. From 0.85
     * upward it returns the floor itself.
     */
    private fun dominantStrength(coverage: Float, floor: Float): Float {
        if (coverage <= MIN_COVERAGE) return 0f
        val rise = minOf(1f, (coverage - MIN_COVERAGE) / (FULL_COVERAGE - MIN_COVERAGE))
        if (coverage <= TAPER_START) return rise
        val taper = minOf(1f, (coverage - TAPER_START) / (TAPER_END - TAPER_START))
        return floor + (1f - floor) * (1f - taper)
    }

    /** Skin when at least two of the YCbCr, HSV and RGB rules agree. */
    private fun isSkinPixel(r: Int, g: Int, b: Int): Boolean {
        val rf = r.toFloat(); val gf = g.toFloat(); val bf = b.toFloat()
        val cb = 128f - 0.169f * rf - 0.331f * gf + 0.5f * bf
        val cr = 128f + 0.5f * rf - 0.419f * gf - 0.081f * bf
        val lum = 0.299f * rf + 0.587f * gf + 0.114f * bf
        var votes = 0
        // The YCbCr vote also needs luma above 80, so very dark warm pixels cannot earn it.
        if (lum > 80f && cb in 77f..127f && cr in 133f..173f) votes++

        val maxc = max(r, max(g, b))
        val minc = min(r, min(g, b))
        val delta = maxc - minc
        var hue = 0f
        if (delta != 0) {
            hue = when (maxc) {
                // Kotlin's % keeps the dividend's sign, so a negative result is lifted by 360 on
                // the next lines. When r ties for the maximum, the r branch is taken.
                r -> ((g - b).toFloat() / delta) % 6f
                g -> (b - r).toFloat() / delta + 2f
                else -> (r - g).toFloat() / delta + 4f
            }
            hue *= 60f
            if (hue < 0f) hue += 360f
        }
        val sat = if (maxc == 0) 0f else delta.toFloat() / maxc
        val hsvSkin = hue <= 50f && 0.20f <= sat && sat <= 0.68f && maxc >= 89
        if (hsvSkin) votes++

        val rgbSkin = r > 95 && g > 40 && b > 20 && delta > 15 && abs(r - g) > 15 && r > g && r > b
        if (rgbSkin) votes++
        return votes >= 2
    }

    /**
     * Clamping runs before quantise, so every written value stays within [-1, 1].
     */
    private fun clampSlider(v: Float): Float = v.coerceIn(SLIDER_MIN, SLIDER_MAX)

    /**
     * kotlin.math.round sends exact halves to the even neighbour, and the result is a float close
     * to a multiple of 0.05.
     */
    private fun quantise(v: Float): Float = round(v / PARAM_STEP) * PARAM_STEP

    private fun hueDegrees(r: Int, g: Int, b: Int, maxc: Int, delta: Int): Float {
        val h = when (maxc) {
            r -> ((g - b).toFloat() / delta) % 6f
            g -> (b - r).toFloat() / delta + 2f
            else -> (r - g).toFloat() / delta + 4f
        } * 60f
        return if (h < 0f) h + 360f else h
    }
}
