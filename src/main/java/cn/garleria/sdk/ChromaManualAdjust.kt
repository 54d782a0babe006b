/*
 * Holds one set of zero-neutral adjustment deltas that ChromaLayeredColor.combine adds onto a base
 * state. The constructor rejects any HSL band list that is not exactly eight entries long.
 * isNeutral reports whether every value is zero. The companion supplies an all-zero IDENTITY and
 * fromState, which copies each matching field of a control state straight across as a delta.
 */
package cn.garleria.sdk

/**
 * Manual adjustment deltas that are layered on top of a base state.
 * All values are zero-neutral: 0.0 means "no change".
 */
data class ChromaManualAdjust(
    // ---- Standard sliders (neutral = 0.0) ----
    val exposure: Float = 0f,
    val contrast: Float = 0f,
    val highlights: Float = 0f,
    val shadows: Float = 0f,
    val whites: Float = 0f,
    val blacks: Float = 0f,
    val temperature: Float = 0f,
    val tint: Float = 0f,
    val saturation: Float = 0f,
    val vibrance: Float = 0f,
    val texture: Float = 0f,
    val clarity: Float = 0f,
    val dehaze: Float = 0f,
    val vignette: Float = 0f,
    // ---- HSL global adjustments (neutral = 0.0) ----
    val hslSaturation: Float = 0f,
    val hslLightness: Float = 0f,
    // ---- HSL per-band adjustments (neutral = 0.0) ----
    val hslBandHue: List<Float> = ZERO_BANDS,
    val hslBandSaturation: List<Float> = ZERO_BANDS,
    val hslBandLightness: List<Float> = ZERO_BANDS,
) {
    /**
     * Runs on every construction, including copy and fromState, so an instance never holds a band
     * list of another length. A mismatch throws IllegalArgumentException naming the list and its
     * size.
     */
    init {
        require(hslBandHue.size == 8) { "hslBandHue must have 8 entries (got ${hslBandHue.size})" }
        require(hslBandSaturation.size == 8) { "hslBandSaturation must have 8 entries (got ${hslBandSaturation.size})" }
        require(hslBandLightness.size == 8) { "hslBandLightness must have 8 entries (got ${hslBandLightness.size})" }
    }

    /** True when every field is at its neutral zero-default. */
    val isNeutral: Boolean
        get() = exposure == 0f &&
                contrast == 0f &&
                highlights == 0f &&
                shadows == 0f &&
                whites == 0f &&
                blacks == 0f &&
                temperature == 0f &&
                tint == 0f &&
                saturation == 0f &&
                vibrance == 0f &&
                texture == 0f &&
                clarity == 0f &&
                dehaze == 0f &&
                vignette == 0f &&
                hslSaturation == 0f &&
                hslLightness == 0f &&
                hslBandHue.all { it == 0f } &&
                hslBandSaturation.all { it == 0f } &&
                hslBandLightness.all { it == 0f }

    /**
     * IDENTITY is simply the all-default instance, so its isNeutral is true. fromState treats
     * absolute state values as deltas, so combining its result with a base adds the two states
     * together. A state whose band lists are not eight long makes fromState throw.
     */
    companion object {
        /**
         * A shared default for all three band fields, sized to pass the eight-entry checks in
         * init.
         */
        private val ZERO_BANDS = List(8) { 0f }

        /** Identity / neutral: every field at zero. */
        val IDENTITY = ChromaManualAdjust()

        /** Build a delta from the smoke-control UI state. */
        fun fromState(state: ChromaSmokeControlState.State): ChromaManualAdjust =
            ChromaManualAdjust(
                exposure = state.exposure,
                contrast = state.contrast,
                highlights = state.highlights,
                shadows = state.shadows,
                whites = state.whites,
                blacks = state.blacks,
                temperature = state.temperature,
                tint = state.tint,
                saturation = state.saturation,
                vibrance = state.vibrance,
                texture = state.texture,
                clarity = state.clarity,
                dehaze = state.dehaze,
                vignette = state.vignette,
                hslSaturation = state.hslSaturation,
                hslLightness = state.hslLightness,
                hslBandHue = state.hslBandHue,
                hslBandSaturation = state.hslBandSaturation,
                hslBandLightness = state.hslBandLightness,
            )
    }
}
