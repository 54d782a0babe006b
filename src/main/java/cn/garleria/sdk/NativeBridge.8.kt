package cn.garleria.sdk

internal object NativeBridge {
    /**
     * Every scalar defaults to zero and the curves to identity; hslEngine is the one non-zero
     * default. Nothing here checks ranges or that the band lists keep eight entries.
     */
    data class ProcessParams(
        val exposure: Float = 0f,
        val highlights: Float = 0f,
        val shadows: Float = 0f,
        val whites: Float = 0f,
        val blacks: Float = 0f,
        val contrast: Float = 0f,
        val saturation: Float = 0f,
        val vibrance: Float = 0f,
        val temperature: Float = 0f,
        val tint: Float = 0f,
        val texture: Float = 0f,
        val clarity: Float = 0f,
        val dehaze: Float = 0f,
        val vignette: Float = 0f,
        val hslSaturation: Float = 0f,
        val hslLightness: Float = 0f,
        /** HSL engine selection. Defaults to 1. */
        val hslEngine: Int = 1,
        /** Per-band HSL arrays, eight zero entries each by default. */
        val hslBandHue: List<Float> = List(8) { 0f },
        val hslBandSaturation: List<Float> = List(8) { 0f },
        val hslBandLightness: List<Float> = List(8) { 0f },
        /** Split-toning: shadow + highlight hue/sat + balance. */
        val splitShadowHue: Float = 0f,
        val splitShadowSat: Float = 0f,
        val splitHighlightHue: Float = 0f,
        val splitHighlightSat: Float = 0f,
        val splitBalance: Float = 0f,
        /** Global hue rotation. Distinct from `tint`. */
        val globalHue: Float = 0f,
        val midtones: Float = 0f,
        val sharpen: Float = 0f,
        val denoise: Float = 0f,
        /** Tone curves; identity by default. */
        val toneCurves: ChromaToneCurveSet = ChromaToneCurveSet.identity(),
        /** Optional style LUT. */
        val styleLut: ChromaStyleLut? = null,
        /** Intensity for [styleLut]. Ignored when [styleLut] is null. */
        val styleLutIntensity: Float = 1f,
    ) {
        // True only when a LUT is set and its intensity is strictly positive, so a LUT left in
        // place at zero or negative intensity counts as off.
        internal fun styleLutActive(): Boolean {
            return styleLut != null && styleLutIntensity > 0f
        }

    }

}
