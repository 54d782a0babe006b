/*
 * Holds one set of photo-adjustment slider values as an immutable State, together with the slider
 * ranges, band labels and helpers a control UI needs. A State starts with every slider at zero,
 * three eight-entry HSL band lists of zeros and identity tone curves, and is then replaced by
 * modified copies. The current State is either turned into NativeBridge.ProcessParams for
 * processing or checked with isNeutral to see whether it would change anything. SliderSpec
 * supplies each slider's label, range and value text, and exposure slider positions are converted
 * to EV stops with different scales for positive and negative values.
 */
package cn.garleria.sdk

import java.util.Locale

object ChromaSmokeControlState {
    /**
     * Every field defaults to zero, with identity tone curves. Each band list default calls
     * defaultHslBandValues, so every instance built with defaults gets its own new list rather
     * than a shared one.
     */
    data class State(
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
        val hslBandHue: List<Float> = defaultHslBandValues(),
        val hslBandSaturation: List<Float> = defaultHslBandValues(),
        val hslBandLightness: List<Float> = defaultHslBandValues(),
        val toneCurves: ChromaToneCurveSet = ChromaToneCurveSet.identity()
    ) {
        /**
         * The HSL "all" sliders map to hslSaturation and hslLightness. The band lists and tone curves are
         * handed over as the same references.
         */
        fun toProcessParams(): NativeBridge.ProcessParams {
            return NativeBridge.ProcessParams(
                exposure = exposure,
                highlights = highlights,
                shadows = shadows,
                whites = whites,
                blacks = blacks,
                contrast = contrast,
                saturation = saturation,
                vibrance = vibrance,
                temperature = temperature,
                tint = tint,
                texture = texture,
                clarity = clarity,
                dehaze = dehaze,
                vignette = vignette,
                hslSaturation = hslSaturation,
                hslLightness = hslLightness,
                hslBandHue = hslBandHue,
                hslBandSaturation = hslBandSaturation,
                hslBandLightness = hslBandLightness,
                toneCurves = toneCurves
            )
        }

        /**
         * This is true only if RgbChartDiagnostics finds every slider and band value neutral and
         * the tone curves are also identity. Tone curves are not passed to controlsAreNeutral, so
         * they are checked separately. Because of the && short-circuit, isIdentity is read only
         * when the first check passes.
         */
        fun isNeutral(): Boolean {
            return RgbChartDiagnostics.controlsAreNeutral(
                exposure = exposure,
                highlights = highlights,
                shadows = shadows,
                whites = whites,
                blacks = blacks,
                contrast = contrast,
                saturation = saturation,
                vibrance = vibrance,
                temperature = temperature,
                tint = tint,
                texture = texture,
                clarity = clarity,
                dehaze = dehaze,
                vignette = vignette,
                hslSaturation = hslSaturation,
                hslLightness = hslLightness,
                hslBandHue = hslBandHue,
                hslBandSaturation = hslBandSaturation,
                hslBandLightness = hslBandLightness
            ) && toneCurves.isIdentity
        }
    }

    data class SliderSpec(
        val label: String,
        val range: ClosedFloatingPointRange<Float>
    ) {
        /**
         * Locale.US keeps a period as the decimal separator on any device locale, and the value is
         * rounded to two places. For example, a label of "Contrast" with -0.5f gives "Contrast:
         * -0.50".
         */
        fun valueLabel(value: Float): String {
            return "$label: ${String.format(Locale.US, "%.2f", value)}"
        }
    }

    private const val NEUTRAL_PARAM = 0f
    /**
     * These are the EV stops reached at slider +1 and -1. exposureEquivalentEvStops scales by
     * them.
     */
    private const val EXPOSURE_POSITIVE_MAX_STOPS = 7.64f
    private const val EXPOSURE_NEGATIVE_MAX_STOPS = 5.0f
    private const val DEFAULT_EXPOSURE = NEUTRAL_PARAM
    private const val DEFAULT_HIGHLIGHTS = NEUTRAL_PARAM
    private const val DEFAULT_SHADOWS = NEUTRAL_PARAM
    private const val DEFAULT_WHITES = NEUTRAL_PARAM
    private const val DEFAULT_BLACKS = NEUTRAL_PARAM
    private const val DEFAULT_CONTRAST = NEUTRAL_PARAM
    private const val DEFAULT_BASIC_SATURATION = NEUTRAL_PARAM
    private const val DEFAULT_VIBRANCE = NEUTRAL_PARAM
    private const val DEFAULT_TEMPERATURE = NEUTRAL_PARAM
    private const val DEFAULT_TINT = NEUTRAL_PARAM
    private const val DEFAULT_TEXTURE = NEUTRAL_PARAM
    private const val DEFAULT_CLARITY = NEUTRAL_PARAM
    private const val DEFAULT_DEHAZE = NEUTRAL_PARAM
    private const val DEFAULT_VIGNETTE = NEUTRAL_PARAM
    private const val DEFAULT_HSL_SATURATION = NEUTRAL_PARAM
    private const val DEFAULT_HSL_LIGHTNESS = NEUTRAL_PARAM
    /**
     * This relies entirely on State's constructor defaults.
     */
    fun defaultState(): State {
        return State()
    }

    /**
     * Each neutral constant is passed explicitly and the band lists are rebuilt. toneCurves is
     * omitted, so it keeps the identity default.
     */
    fun neutralState(): State {
        return State(
            exposure = DEFAULT_EXPOSURE,
            highlights = DEFAULT_HIGHLIGHTS,
            shadows = DEFAULT_SHADOWS,
            whites = DEFAULT_WHITES,
            blacks = DEFAULT_BLACKS,
            contrast = DEFAULT_CONTRAST,
            saturation = DEFAULT_BASIC_SATURATION,
            vibrance = DEFAULT_VIBRANCE,
            temperature = DEFAULT_TEMPERATURE,
            tint = DEFAULT_TINT,
            texture = DEFAULT_TEXTURE,
            clarity = DEFAULT_CLARITY,
            dehaze = DEFAULT_DEHAZE,
            vignette = DEFAULT_VIGNETTE,
            hslSaturation = DEFAULT_HSL_SATURATION,
            hslLightness = DEFAULT_HSL_LIGHTNESS,
            hslBandHue = defaultHslBandValues(),
            hslBandSaturation = defaultHslBandValues(),
            hslBandLightness = defaultHslBandValues()
        )
    }

    /**
     * Every slider here spans -1..1 except contrast, which is limited to -0.5..0.5. Exposure
     * positions are stored as slider values, not stops.
     */
    val exposureSpec = SliderSpec("Exposure", -1f..1f)
    val highlightsSpec = SliderSpec("Highlights", -1f..1f)
    val shadowsSpec = SliderSpec("Shadows", -1f..1f)
    val whitesSpec = SliderSpec("Whites", -1f..1f)
    val blacksSpec = SliderSpec("Blacks", -1f..1f)
    val contrastSpec = SliderSpec("Contrast", -0.5f..0.5f)
    val basicSaturationSpec = SliderSpec("Basic saturation", -1f..1f)
    val vibranceSpec = SliderSpec("Vibrance", -1f..1f)
    val temperatureSpec = SliderSpec("Temperature", -1f..1f)
    val tintSpec = SliderSpec("Tint", -1f..1f)
    val textureSpec = SliderSpec("Texture", -1f..1f)
    val claritySpec = SliderSpec("Clarity", -1f..1f)
    val dehazeSpec = SliderSpec("Dehaze", -1f..1f)
    val vignetteSpec = SliderSpec("Vignette", -1f..1f)
    val hslSaturationSpec = SliderSpec("HSL saturation all", -1f..1f)
    val hslLightnessSpec = SliderSpec("HSL lightness all", -1f..1f)
    val hslBandHueSpec = SliderSpec("HSL band hue", -1f..1f)
    val hslBandSaturationSpec = SliderSpec("HSL band saturation", -1f..1f)
    val hslBandLightnessSpec = SliderSpec("HSL band lightness", -1f..1f)
    /**
     * There are eight labels, matching the eight-entry band lists so a label and its band share an
     * index.
     */
    val hslBandLabels = listOf(
        "Red",
        "Orange",
        "Yellow",
        "Green",
        "Aqua",
        "Blue",
        "Purple",
        "Magenta"
    )

    /**
     * Each call returns a new list of exactly eight zeros.
     */
    private fun defaultHslBandValues(): List<Float> {
        return List(8) { 0f }
    }

    // Positive slider values map to a wider EV range than negative ones.
    fun exposureEquivalentEvStops(value: Float): Float {
        // A value of 0.5 gives 3.82 stops, while -0.5 gives -2.5 stops. Zero takes the positive
        // branch and yields 0.
        return value * if (value >= 0f) EXPOSURE_POSITIVE_MAX_STOPS else EXPOSURE_NEGATIVE_MAX_STOPS
    }

    /**
     * This always builds a new eight-entry list and leaves the input unchanged. Missing input
     * entries become 0, entries past index 7 are dropped, and an index outside 0..7 replaces
     * nothing. For example, values [a, b, c] with index 5 and value 0.4 give [a, b, c, 0, 0, 0.4,
     * 0, 0].
     */
    fun updateHslBand(values: List<Float>, index: Int, value: Float): List<Float> {
        return List(8) { i ->
            if (i == index) value else values.getOrElse(i) { 0f }
        }
    }
}
