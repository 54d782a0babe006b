/*
 * Builds a 64×64 ARGB test chart of 64 solid 8×8 patches and measures how far a processed copy of
 * it drifts from the reference colors. referenceChartArgb paints the chart, and the caller
 * processes it and passes the pixels back to analyze. analyze averages each output patch, converts
 * input and output to CIE Lab (D65) and scores each patch by CIE76 distance. It then sorts patches
 * worst first and rolls them up per category row. controlsAreNeutral and deltaE76SmokeBand help
 * the caller read the result: whether near-zero drift should be expected, and a coarse label for a
 * score.
 */
package cn.garleria.sdk

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

object RgbChartDiagnostics {
    private const val RGB_CHANNEL_COUNT = 3

    /**
     * Used as the number of patches per chart row and the number of patches per category, not as
     * the total, which is 8 × 8 = 64.
     */
    const val CHART_PATCH_COUNT: Int = 8
    const val CHART_DELTA_DISPLAY_LIMIT: Int = 8

    const val CHART_PATCH_SIZE: Int = 8
    /**
     * Equals CHART_PATCH_COUNT × CHART_PATCH_SIZE (8 × 8), so the patch grid exactly covers the
     * bitmap.
     */
    const val CHART_BITMAP_SIZE: Int = 64

    private const val NEUTRAL_PARAM = 0.0f
    private const val NEUTRAL_PARAM_EPSILON = 0.0001f

    private const val SRGB_8BIT_MAX = 255.0
    private const val SRGB_D65_TO_XYZ_00 = 0.4124564
    private const val SRGB_D65_TO_XYZ_01 = 0.3575761
    private const val SRGB_D65_TO_XYZ_02 = 0.1804375
    private const val SRGB_D65_TO_XYZ_10 = 0.2126729
    private const val SRGB_D65_TO_XYZ_11 = 0.7151522
    private const val SRGB_D65_TO_XYZ_12 = 0.0721750
    private const val SRGB_D65_TO_XYZ_20 = 0.0193339
    private const val SRGB_D65_TO_XYZ_21 = 0.1191920
    private const val SRGB_D65_TO_XYZ_22 = 0.9503041
    private const val SRGB_TRANSFER_THRESHOLD = 0.04045
    private const val SRGB_TRANSFER_OFFSET = 0.055
    private const val SRGB_TRANSFER_SCALE = 1.055
    private const val SRGB_TRANSFER_EXPONENT = 2.4
    private const val SRGB_LINEAR_DIVISOR = 12.92
    private const val D65_WHITE_X = 0.95047
    private const val D65_WHITE_Y = 1.0
    private const val D65_WHITE_Z = 1.08883
    private const val LAB_EPSILON = 0.008856
    private const val LAB_KAPPA = 903.3
    private const val ONE_THIRD = 1.0 / 3.0
    private const val LAB_L_OFFSET = 16.0
    private const val LAB_L_SCALE = 116.0
    private const val LAB_A_SCALE = 500.0
    private const val LAB_B_SCALE = 200.0

    private const val DELTA_E76_LOW_THRESHOLD = 2.0
    private const val DELTA_E76_STRONG_THRESHOLD = 10.0

    /**
     * Index i names row i of the chart, so patch p belongs to patchCategories[p / 8].
     */
    val patchCategories = listOf(
        "grayscale",
        "primary-secondary",
        "dark-basic",
        "skin-sky-foliage",
        "shadow-pastel",
        "bright-vivid",
        "deep-muted",
        "neutral-accent",
    )

    /**
     * 64 opaque colors in row-major order, eight per row; patch p sits at column p % 8 and row p /
     * 8 of the chart.
     */
    val referencePatchesArgb = intArrayOf(
        argb(0, 0, 0), argb(32, 32, 32), argb(64, 64, 64), argb(96, 96, 96), argb(128, 128, 128), argb(176, 176, 176), argb(224, 224, 224), argb(255, 255, 255),
        argb(255, 0, 0), argb(0, 255, 0), argb(0, 0, 255), argb(255, 255, 0), argb(0, 255, 255), argb(255, 0, 255), argb(255, 128, 0), argb(128, 0, 255),
        argb(128, 0, 0), argb(0, 128, 0), argb(0, 0, 128), argb(128, 128, 0), argb(0, 128, 128), argb(128, 0, 128), argb(192, 96, 32), argb(96, 32, 192),
        argb(245, 206, 180), argb(220, 170, 135), argb(185, 125, 90), argb(120, 78, 55), argb(70, 105, 165), argb(90, 145, 210), argb(50, 135, 70), argb(115, 165, 85),
        argb(35, 45, 55), argb(55, 45, 35), argb(45, 55, 35), argb(35, 55, 55), argb(210, 225, 245), argb(245, 230, 210), argb(230, 215, 230), argb(210, 235, 220),
        argb(255, 64, 64), argb(64, 255, 64), argb(64, 64, 255), argb(255, 255, 64), argb(64, 255, 255), argb(255, 64, 255), argb(255, 180, 64), argb(180, 64, 255),
        argb(96, 16, 16), argb(16, 96, 16), argb(16, 16, 96), argb(96, 96, 16), argb(16, 96, 96), argb(96, 16, 96), argb(150, 75, 35), argb(75, 35, 150),
        argb(20, 20, 20), argb(240, 240, 240), argb(180, 180, 170), argb(170, 180, 180), argb(180, 170, 180), argb(220, 80, 110), argb(80, 180, 150), argb(110, 130, 220),
    )

    /**
     * Returns true only if every main control and every per-band value lies within 0.0001 of zero.
     * For example, 0.00005 passes and 0.001 fails. Empty band lists add nothing, so by default
     * only the sixteen main controls decide.
     */
    fun controlsAreNeutral(
        exposure: Float,
        highlights: Float,
        shadows: Float,
        whites: Float,
        blacks: Float,
        contrast: Float,
        saturation: Float,
        vibrance: Float,
        temperature: Float,
        tint: Float,
        texture: Float,
        clarity: Float,
        dehaze: Float,
        vignette: Float,
        hslSaturation: Float,
        hslLightness: Float,
        hslBandHue: List<Float> = emptyList(),
        hslBandSaturation: List<Float> = emptyList(),
        hslBandLightness: List<Float> = emptyList(),
    ): Boolean {
        val mainControls = listOf(
            exposure,
            highlights,
            shadows,
            whites,
            blacks,
            contrast,
            saturation,
            vibrance,
            temperature,
            tint,
            texture,
            clarity,
            dehaze,
            vignette,
            hslSaturation,
            hslLightness,
        )
        val perBandControls = hslBandHue + hslBandSaturation + hslBandLightness
        return (mainControls + perBandControls).all { abs(it - NEUTRAL_PARAM) <= NEUTRAL_PARAM_EPSILON }
    }

    /**
     * Each patch fills its own disjoint 8×8 block, so every one of the 4096 pixels is written
     * exactly once.
     */
    fun referenceChartArgb(): IntArray {
        val pixels = IntArray(CHART_BITMAP_SIZE * CHART_BITMAP_SIZE)
        referencePatchesArgb.indices.forEach { patchIndex ->
            fillReferencePatch(pixels, patchIndex, referencePatchesArgb[patchIndex])
        }
        return pixels
    }

    /**
     * Returns null unless the image is exactly 64×64 and the array holds at least width × height
     * pixels. identityBaselineAligned is only defined when controls are neutral: there, a worst
     * patch below 2.0 means the output matches the reference. Otherwise it is null, because drift
     * is expected.
     */
    fun analyze(
        outputArgb: IntArray,
        width: Int,
        height: Int,
        controlsNeutral: Boolean,
    ): Result? {
        if (width != CHART_BITMAP_SIZE || height != CHART_BITMAP_SIZE || outputArgb.size < width * height) {
            return null
        }
        val patchDeltas = buildPatchDeltas(outputArgb, width)
        if (patchDeltas.isEmpty()) {
            return null
        }
        // buildPatchDeltas sorts worst first, so the head of the list is the largest CIE76
        // distance.
        val maxDelta = patchDeltas.first()
        val averageDeltaE76 = patchDeltas.sumOf { it.deltaE76 } / patchDeltas.size
        return Result(
            controlsNeutral = controlsNeutral,
            identityBaselineAligned = if (controlsNeutral) maxDelta.deltaE76 < DELTA_E76_LOW_THRESHOLD else null,
            maxDeltaE76 = maxDelta.deltaE76,
            averageDeltaE76 = averageDeltaE76,
            maxPatchIndex = maxDelta.patchIndex,
            patchDeltas = patchDeltas,
            categorySummaries = buildCategorySummaries(patchDeltas),
        )
    }

    /**
     * Boundaries are exclusive on the upper side: 1.99 gives "low", 2.0 and 9.99 give "visible",
     * and 10.0 gives "strong".
     */
    fun deltaE76SmokeBand(deltaE76: Double): String = when {
        deltaE76 < DELTA_E76_LOW_THRESHOLD -> "low"
        deltaE76 < DELTA_E76_STRONG_THRESHOLD -> "visible"
        else -> "strong"
    }

    /**
     * Per-patch comparison in 8-bit sRGB: deltaRgbSrgb is output minus input per channel, and
     * deltaMagnitude is the sum of their absolute values.
     */
    data class PatchDelta(
        val patchIndex: Int,
        val category: String,
        val inputRgbSrgb: IntArray,
        val outputRgbSrgb: IntArray,
        val deltaRgbSrgb: IntArray,
        val deltaE76: Double,
        val deltaMagnitude: Int,
    )

    data class CategorySummary(
        val category: String,
        val averageDeltaE76: Double,
        val maxDeltaE76: Double,
        val maxPatchIndex: Int,
    )

    data class Result(
        val controlsNeutral: Boolean,
        val identityBaselineAligned: Boolean?,
        val maxDeltaE76: Double,
        val averageDeltaE76: Double,
        val maxPatchIndex: Int,
        val patchDeltas: List<PatchDelta>,
        val categorySummaries: List<CategorySummary>,
    )

    /**
     * Example: patch 13 gives column 5 and row 1, so it fills x 40..47 and y 8..15. The index uses
     * the fixed bitmap width, matching referenceChartArgb's 64-pixel rows.
     */
    private fun fillReferencePatch(
        pixelsArgb: IntArray,
        patchIndex: Int,
        colorArgb: Int,
    ) {
        val patchX = patchIndex % CHART_PATCH_COUNT
        val patchY = patchIndex / CHART_PATCH_COUNT
        for (y in patchY * CHART_PATCH_SIZE until patchY * CHART_PATCH_SIZE + CHART_PATCH_SIZE) {
            for (x in patchX * CHART_PATCH_SIZE until patchX * CHART_PATCH_SIZE + CHART_PATCH_SIZE) {
                pixelsArgb[x + y * CHART_BITMAP_SIZE] = colorArgb
            }
        }
    }

    /**
     * Input colors come straight from the reference table, not from a rendered chart, so the
     * comparison does not depend on how the chart was drawn. Kotlin's sortedWith is stable, so
     * patches with equal deltaE76 and equal magnitude keep ascending index order.
     */
    private fun buildPatchDeltas(outputArgb: IntArray, width: Int): List<PatchDelta> {
        return referencePatchesArgb.indices.map { patchIndex ->
            val patchX = patchIndex % CHART_PATCH_COUNT
            val patchY = patchIndex / CHART_PATCH_COUNT
            val inputRgbSrgb = colorToRgbSrgb(referencePatchesArgb[patchIndex])
            val outputRgbSrgb = averagePatchRgbSrgb(
                outputArgb = outputArgb,
                width = width,
                patchX = patchX,
                patchY = patchY,
            )
            val deltaRgbSrgb = IntArray(RGB_CHANNEL_COUNT) { channelIndex ->
                outputRgbSrgb[channelIndex] - inputRgbSrgb[channelIndex]
            }
            val deltaE76 = cie76(
                firstLabD65 = rgbSrgb8ToLabD65(inputRgbSrgb),
                secondLabD65 = rgbSrgb8ToLabD65(outputRgbSrgb),
            )
            PatchDelta(
                patchIndex = patchIndex,
                category = patchCategory(patchIndex),
                inputRgbSrgb = inputRgbSrgb,
                outputRgbSrgb = outputRgbSrgb,
                deltaRgbSrgb = deltaRgbSrgb,
                deltaE76 = deltaE76,
                deltaMagnitude = deltaRgbSrgb.sumOf { channel -> abs(channel) },
            )
        }.sortedWith(
            compareByDescending<PatchDelta> { it.deltaE76 }
                .thenByDescending { it.deltaMagnitude },
        )
    }

    /**
     * Summaries follow patchCategories order, and categories with no patches are dropped. maxBy
     * keeps the first maximum it meets, so on a tie the patch that sorted earlier wins.
     */
    private fun buildCategorySummaries(deltas: List<PatchDelta>): List<CategorySummary> {
        return patchCategories.mapNotNull { category ->
            val categoryDeltas = deltas.filter { it.category == category }
            if (categoryDeltas.isEmpty()) {
                null
            } else {
                val maxDelta = categoryDeltas.maxBy { it.deltaE76 }
                CategorySummary(
                    category = category,
                    averageDeltaE76 = categoryDeltas.sumOf { it.deltaE76 } / categoryDeltas.size,
                    maxDeltaE76 = maxDelta.deltaE76,
                    maxPatchIndex = maxDelta.patchIndex,
                )
            }
        }
    }

    /**
     * Example: patch 13 → 13 / 8 = 1 → "primary-secondary".
     */
    private fun patchCategory(patchIndex: Int): String = patchCategories[patchIndex / CHART_PATCH_COUNT]

    /**
     * Averages the 64 pixels of one patch per channel with truncating integer division; for
     * example, a red sum of 8191 gives 127. The largest possible sum, 64 × 255 = 16320, fits
     * easily in an Int.
     */
    private fun averagePatchRgbSrgb(
        outputArgb: IntArray,
        width: Int,
        patchX: Int,
        patchY: Int,
    ): IntArray {
        var sumR = 0
        var sumG = 0
        var sumB = 0
        for (y in patchY * CHART_PATCH_SIZE until patchY * CHART_PATCH_SIZE + CHART_PATCH_SIZE) {
            for (x in patchX * CHART_PATCH_SIZE until patchX * CHART_PATCH_SIZE + CHART_PATCH_SIZE) {
                // Rows are stepped by the caller's width, which analyze has already required to be
                // 64.
                val pixel = outputArgb[x + y * width]
                sumR += red(pixel)
                sumG += green(pixel)
                sumB += blue(pixel)
            }
        }
        val samples = CHART_PATCH_SIZE * CHART_PATCH_SIZE
        return intArrayOf(sumR / samples, sumG / samples, sumB / samples)
    }

    /**
     * Converts 8-bit sRGB to Lab in four stages: normalize to 0..1, undo the sRGB transfer curve,
     * apply the standard sRGB-to-XYZ matrix, then normalize by the D65 white point. Example: white
     * (255, 255, 255) gives Y = 1, fy = 1 and L = 100; black gives L = 0.
     */
    private fun rgbSrgb8ToLabD65(rgbSrgb8: IntArray): DoubleArray {
        val r = srgbToLinear(rgbSrgb8[0] / SRGB_8BIT_MAX)
        val g = srgbToLinear(rgbSrgb8[1] / SRGB_8BIT_MAX)
        val b = srgbToLinear(rgbSrgb8[2] / SRGB_8BIT_MAX)

        val x = SRGB_D65_TO_XYZ_00 * r + SRGB_D65_TO_XYZ_01 * g + SRGB_D65_TO_XYZ_02 * b
        val y = SRGB_D65_TO_XYZ_10 * r + SRGB_D65_TO_XYZ_11 * g + SRGB_D65_TO_XYZ_12 * b
        val z = SRGB_D65_TO_XYZ_20 * r + SRGB_D65_TO_XYZ_21 * g + SRGB_D65_TO_XYZ_22 * b

        val fx = labPivot(x / D65_WHITE_X)
        val fy = labPivot(y / D65_WHITE_Y)
        val fz = labPivot(z / D65_WHITE_Z)

        val l = LAB_L_SCALE * fy - LAB_L_OFFSET
        val a = LAB_A_SCALE * (fx - fy)
        val b2 = LAB_B_SCALE * (fy - fz)
        return doubleArrayOf(l, a, b2)
    }

    /**
     * The piecewise sRGB decoding curve: values up to 0.04045 use the linear segment, and brighter
     * values use the power segment. For example, 0.5 → (0.555 / 1.055)^2.4 ≈ 0.214.
     */
    private fun srgbToLinear(channelSrgb: Double): Double {
        return if (channelSrgb <= SRGB_TRANSFER_THRESHOLD) {
            channelSrgb / SRGB_LINEAR_DIVISOR
        } else {
            ((channelSrgb + SRGB_TRANSFER_OFFSET) / SRGB_TRANSFER_SCALE).pow(SRGB_TRANSFER_EXPONENT)
        }
    }

    /**
     * The Lab f(t) function: a cube root above the epsilon and a linear segment below it, which
     * avoids the cube root's steep slope near zero. For example, f(0) = 16 / 116 ≈ 0.138, so black
     * maps to L = 116 × 0.138 − 16 = 0.
     */
    private fun labPivot(value: Double): Double {
        return if (value > LAB_EPSILON) {
            value.pow(ONE_THIRD)
        } else {
            (LAB_KAPPA * value + LAB_L_OFFSET) / LAB_L_SCALE
        }
    }

    /**
     * CIE76 is the plain Euclidean distance in Lab, so the argument order does not change the
     * result.
     */
    private fun cie76(
        firstLabD65: DoubleArray,
        secondLabD65: DoubleArray,
    ): Double {
        val dl = secondLabD65[0] - firstLabD65[0]
        val da = secondLabD65[1] - firstLabD65[1]
        val db = secondLabD65[2] - firstLabD65[2]
        return sqrt(dl * dl + da * da + db * db)
    }

    private fun colorToRgbSrgb(color: Int): IntArray {
        return intArrayOf(red(color), green(color), blue(color))
    }

    /**
     * Alpha is forced to 0xFF. Channels are shifted without masking, so each must already be in
     * 0..255.
     */
    private fun argb(red: Int, green: Int, blue: Int): Int {
        return (0xFF shl 24) or (red shl 16) or (green shl 8) or blue
    }

    /**
     * ushr followed by masking isolates the byte whatever the sign bit set by a 0xFF alpha.
     */
    private fun red(color: Int): Int = (color ushr 16) and 0xFF

    private fun green(color: Int): Int = (color ushr 8) and 0xFF

    private fun blue(color: Int): Int = color and 0xFF
}
