package cn.garleria.sdk

import kotlin.math.round

/**
 * ChromaHazeBoost — bright-haze scene heuristic.
 *
 * Pure, no Android deps.
 *
 * Catches bright, low-contrast frames with little sky, and props up
 * DEHAZE + CONTRAST + anchors BLACKS.
 */
object ChromaHazeBoost {

    private const val PARAM_STEP = 0.05f

    private const val STAT_P1 = 0
    private const val STAT_P25 = 1
    private const val STAT_P75 = 3
    private const val STAT_P99 = 4
    private const val STAT_SKY = 9

    private const val P99_MIN = 0.92f
    private const val P25_MIN = 0.32f
    private const val IQR_MAX = 0.40f
    private const val SKY_MAX = 0.20f
    private const val BLACKS_ANCHOR = -0.35f
    private const val DEHAZE_FLOOR = 0.15f
    private const val CONTRAST_FLOOR = 0.06f

    private const val ANTIGRAY_P1_MIN = 0.03f
    private const val ANTIGRAY_HALO_MAX = 0.02f

    private const val BLACKS_IDX = 5
    private const val CONTRAST_IDX = 1
    private const val DEHAZE_IDX = 12

    data class Result(val params60: FloatArray, val applied: Boolean)

    private fun quantise(v: Float): Float = round(v / PARAM_STEP) * PARAM_STEP

    /** True when the frame is a bright, flat, hazy scene. */
    fun isBrightHazeScene(imageStats12: FloatArray?): Boolean {
        // Null or short stats never count as haze.
        if (imageStats12 == null || imageStats12.size < 12) return false
        val p25 = imageStats12[STAT_P25]
        val p75 = imageStats12[STAT_P75]
        val p99 = imageStats12[STAT_P99]
        val sky = imageStats12[STAT_SKY]
        // For example, p25 0.40 and p75 0.75 give a spread of 0.35, which passes.
        return p99 >= P99_MIN && p25 >= P25_MIN && (p75 - p25) <= IQR_MAX && sky <= SKY_MAX
    }

    private fun anchorBlacks(out: FloatArray) {
        // This only ever lowers blacks. Values already at or below -0.35 are kept.
        if (BLACKS_IDX < out.size && out[BLACKS_IDX] > BLACKS_ANCHOR) {
            out[BLACKS_IDX] = quantise(BLACKS_ANCHOR)
        }
    }

    /**
     * Apply the bright-haze rule, or anchor blacks when the P1 dark tail is
     * lifted and [haloRisk] stays below the halo limit.
     */
    fun boost(params60: FloatArray, imageStats12: FloatArray?, haloRisk: Float): Result {
        val out = params60.copyOf()
        // The haze rule wins, and haloRisk is ignored on this path.
        if (isBrightHazeScene(imageStats12)) {
            // Dehaze and contrast are raised to their floors, never lowered.
            if (DEHAZE_IDX < out.size && out[DEHAZE_IDX] < DEHAZE_FLOOR) {
                out[DEHAZE_IDX] = quantise(DEHAZE_FLOOR)
            }
            if (CONTRAST_IDX < out.size && out[CONTRAST_IDX] < CONTRAST_FLOOR) {
                out[CONTRAST_IDX] = CONTRAST_FLOOR
            }
            anchorBlacks(out)
            return Result(out, true)
        }
        // With missing stats p1 is 0, so the blacks-only branch cannot fire.
        val p1 = if (imageStats12 != null && imageStats12.size >= 12) imageStats12[STAT_P1] else 0f
        if (p1 >= ANTIGRAY_P1_MIN && haloRisk < ANTIGRAY_HALO_MAX) {
            anchorBlacks(out)
            return Result(out, true)
        }
        return Result(out, false)
    }
}
