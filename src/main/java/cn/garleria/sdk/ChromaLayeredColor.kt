/*
 * Layers a manual adjustment delta onto a base control state by adding the two field by field and
 * clamping each sum into that field's slider range. combine handles the scalar sliders and passes
 * the three HSL band lists to combineBands. Both rely on clamp, so every field combine writes
 * stays inside the matching ChromaSmokeControlState spec whatever the inputs.
 */
package cn.garleria.sdk

object ChromaLayeredColor {

    /**
     * Fields of base that are not listed here are carried over unchanged by copy. For example,
     * with a range of -1..1, a base of 0.8 plus a delta of 0.5 gives 1.3, which is stored as 1.0.
     */
    fun combine(
        base: ChromaSmokeControlState.State,
        delta: ChromaManualAdjust,
    ): ChromaSmokeControlState.State {
        return base.copy(
            exposure = clamp(base.exposure + delta.exposure, ChromaSmokeControlState.exposureSpec),
            highlights = clamp(base.highlights + delta.highlights, ChromaSmokeControlState.highlightsSpec),
            shadows = clamp(base.shadows + delta.shadows, ChromaSmokeControlState.shadowsSpec),
            whites = clamp(base.whites + delta.whites, ChromaSmokeControlState.whitesSpec),
            blacks = clamp(base.blacks + delta.blacks, ChromaSmokeControlState.blacksSpec),
            contrast = clamp(base.contrast + delta.contrast, ChromaSmokeControlState.contrastSpec),
            saturation = clamp(
                base.saturation + delta.saturation,
                ChromaSmokeControlState.basicSaturationSpec,
            ),
            vibrance = clamp(base.vibrance + delta.vibrance, ChromaSmokeControlState.vibranceSpec),
            temperature = clamp(
                base.temperature + delta.temperature,
                ChromaSmokeControlState.temperatureSpec,
            ),
            tint = clamp(base.tint + delta.tint, ChromaSmokeControlState.tintSpec),
            texture = clamp(base.texture + delta.texture, ChromaSmokeControlState.textureSpec),
            clarity = clamp(base.clarity + delta.clarity, ChromaSmokeControlState.claritySpec),
            dehaze = clamp(base.dehaze + delta.dehaze, ChromaSmokeControlState.dehazeSpec),
            vignette = clamp(base.vignette + delta.vignette, ChromaSmokeControlState.vignetteSpec),
            hslSaturation = clamp(
                base.hslSaturation + delta.hslSaturation,
                ChromaSmokeControlState.hslSaturationSpec,
            ),
            hslLightness = clamp(
                base.hslLightness + delta.hslLightness,
                ChromaSmokeControlState.hslLightnessSpec,
            ),
            hslBandHue = combineBands(base.hslBandHue, delta.hslBandHue, ChromaSmokeControlState.hslBandHueSpec),
            hslBandSaturation = combineBands(
                base.hslBandSaturation,
                delta.hslBandSaturation,
                ChromaSmokeControlState.hslBandSaturationSpec,
            ),
            hslBandLightness = combineBands(
                base.hslBandLightness,
                delta.hslBandLightness,
                ChromaSmokeControlState.hslBandLightnessSpec,
            ),
        )
    }

    /**
     * Always returns exactly eight entries: a shorter list is padded with zeros, and entries past
     * index 7 in either input are dropped.
     */
    fun combineBands(
        base: List<Float>,
        delta: List<Float>,
        spec: ChromaSmokeControlState.SliderSpec,
    ): List<Float> {
        val out = ArrayList<Float>(8)
        for (i in 0 until 8) {
            // Missing band entries count as 0.
            val b = base.getOrElse(i) { 0f }
            val d = delta.getOrElse(i) { 0f }
            // Each sum is clamped on its own, so one band reaching its limit does not affect the
            // others.
            out.add(clamp(b + d, spec))
        }
        return out
    }

    fun clamp(value: Float, spec: ChromaSmokeControlState.SliderSpec): Float {
        // coerceIn keeps a value already inside the range and pins any other value to the nearer
        // end. It throws IllegalArgumentException if start exceeds endInclusive.
        return value.coerceIn(spec.range.start, spec.range.endInclusive)
    }
}
