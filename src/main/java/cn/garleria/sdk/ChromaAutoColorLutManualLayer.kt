/*
 * Turns a thumbnail into processing parameters that set blacks plus per-band HSL saturation and
 * lightness. decide runs ChromaDominantColor.boost on a fresh 60-float buffer, then copies eight
 * saturation values starting at offset 23 and eight lightness values starting at offset 31 from
 * the returned params60. Decision bundles these parameters with boost's band, coverage, strength
 * and skin fraction.
 */
package cn.garleria.sdk

/**
 * 手动层：在缩略图上用 [ChromaDominantColor.boost] 计算主导色增益，
 * 取 params60 中的饱和/明度段写入处理参数。
 */
object ChromaAutoColorLutManualLayer {
    /** params60 中饱和度段的起始偏移。 */
    private const val SAT_BAND_OFFSET = 23

    /** params60 中明度段的起始偏移。 */
    private const val LIGHT_BAND_OFFSET = 31

    const val DEFAULT_BLACKS: Float = -0.18f

    private const val BAND_COUNT = 8

    data class Decision(
        val params: NativeBridge.ProcessParams,
        val dominantBand: Int,
        val coverage: Float,
        val strength: Float,
        val skinFraction: Float,
    )

    fun decide(
        baseThumbRgb: FloatArray,
        thumbWidth: Int,
        thumbHeight: Int,
        blacks: Float = DEFAULT_BLACKS,
    ): Decision {
        val params60 = FloatArray(60)
        val dc = ChromaDominantColor.boost(
            params60,
            baseThumbRgb,
            thumbWidth,
            thumbHeight,
        )
        val sat = MutableList(BAND_COUNT) { 0f }
        val lum = MutableList(BAND_COUNT) { 0f }
        /**
         * A band index outside 0–7, such as -1, leaves both lists all zeros, so only blacks take
         * effect.
         */
        if (dc.bandIndex in 0 until BAND_COUNT) {
            for (i in 0 until BAND_COUNT) {
                // Indices 23–30 and 31–38 both lie inside the 60-element array.
                sat[i] = dc.params60[SAT_BAND_OFFSET + i]
                lum[i] = dc.params60[LIGHT_BAND_OFFSET + i]
            }
        }
        val pp = NativeBridge.ProcessParams(
            blacks = blacks,
            hslBandSaturation = sat,
            hslBandLightness = lum,
        )
        return Decision(
            params = pp,
            dominantBand = dc.bandIndex,
            coverage = dc.coverage,
            strength = dc.strength,
            skinFraction = dc.skinFraction,
        )
    }
}
