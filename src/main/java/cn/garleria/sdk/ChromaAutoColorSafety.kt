/*
 * Limits a set of auto-colour adjustments to safe values, using image statistics from the context,
 * and reports which limits changed anything. validate runs five steps in a fixed order: clamp
 * every field to its range, cap exposure and highlights when highlights clip, raise crushed blacks
 * when shadows clip, cap colour and clarity boosts when skin covers much of the image, and finally
 * round each field to a step. Each step works on the output of the step before it, and each one
 * sets its own flag. Those flags become both the boolean diagnostics and the ordered list of rule
 * names.
 */
package cn.garleria.sdk

/**
 * Deterministic safety rails applied to auto-colour parameters.
 *
 * The engine is pure, side-effect-free, and threshold-driven.
 */
object ChromaAutoColorSafety {

    // ── Rule identifiers (used in diagnostics arrays) ───────────
    const val RULE_HARD_RANGE_CLAMP = "HardRangeClamp"
    const val RULE_HIGHLIGHT_CLIP_PROTECTION = "HighlightClipProtection"
    const val RULE_SHADOW_CRUSH_PROTECTION = "ShadowCrushProtection"
    const val RULE_SKIN_TONE_PROTECTION = "SkinToneProtection"
    /**
     * This name is always added last by validate, because quantisation runs on every call whatever
     * the input.
     */
    const val RULE_STEP_QUANTISATION = "StepQuantisation"

    /** Number of boolean rule outputs in a flat flag array. */
    const val SAFETY_FLAG_COUNT = 5

    // ── Threshold constants ─────────────────────────────────────

    // Hard ranges
    private const val EXPOSURE_MIN = -2.0f
    /**
     * Exposure has the wider range of -2 to 2; every other field is clamped to the -1..1 range
     * defined below.
     */
    private const val EXPOSURE_MAX = 2.0f

    // Highlight clip protection
    private const val HIGHLIGHT_CLIP_TRIGGER = 0.05f
    /**
     * When highlights clip, exposure may not be positive and highlights may not be above -0.30.
     */
    private const val HIGHLIGHT_PROTECTION_EXPOSURE_CAP = 0.0f
    private const val HIGHLIGHT_PROTECTION_HIGHLIGHTS_CAP = -0.30f

    // Shadow crush protection
    private const val SHADOW_CLIP_TRIGGER = 0.05f
    /**
     * Blacks below this value are raised to it when shadows clip; blacks at or above it are left
     * alone.
     */
    private const val SHADOW_CRUSH_FLOOR = -0.30f

    // Skin tone protection — skin-specific caps
    private const val SKIN_RATIO_TRIGGER = 0.20f
    /**
     * These caps only lower values above them; negative vibrance, clarity or saturation pass
     * through unchanged.
     */
    private const val SKIN_PROTECTION_VIBRANCE_CAP = 0.30f
    private const val SKIN_PROTECTION_CLARITY_CAP = 0.10f
    private const val SKIN_PROTECTION_SATURATION_CAP = 0.20f

    // Step quantisation
    private const val EXPOSURE_STEP = 0.05f
    /**
     * Exposure is rounded to steps of 0.05, and all other fields to steps of 0.01.
     */
    private const val NORM_STEP = 0.01f

    // Normalised float range
    private const val NORM_MIN = -1.0f
    private const val NORM_MAX = 1.0f

    // ── Apply result ───────────────────────────────────────────

    /**
     * @property params Final validated parameters (clamped / quantised).
     * @property diagnostics Flags + applied rule list.
     */
    data class ValidationResult(
        val params: ChromaAutoColorParams,
        val diagnostics: ChromaAutoColorSafetyDiagnostics,
    )

    // ── Public API ─────────────────────────────────────────────

    /**
     * Applies the full safety rail pipeline to [paramsIn] using [context].
     *
     * Execution order:
     *   1. Hard range clamp
     *   2. Highlight clip protection
     *   3. Shadow crush protection
     *   4. Skin tone protection
     *   5. Step quantisation (final cleanup)
     */
    fun validate(paramsIn: ChromaAutoColorParams, context: ChromaAutoColorContext): ValidationResult {
        // 1. Hard range clamp ──────────────────────────────────
        val (clamped, clampApplied) = applyHardRangeClamp(paramsIn)
        /**
         * params is reassigned by each later step, so every rule sees the values left by the rules
         * before it.
         */
        var params = clamped

        // 2. Highlight clip protection ─────────────────────────
        var highlightApplied = false
        /**
         * The comparison is strict, so a clipped ratio of exactly 0.05 does not trigger. Example:
         * with a ratio of 0.1, exposure 0.8 and highlights 0.1, the result is exposure 0.0 and
         * highlights -0.30.
         */
        if (context.highlightClippedRatio > HIGHLIGHT_CLIP_TRIGGER) {
            val newExposure = if (params.exposure > HIGHLIGHT_PROTECTION_EXPOSURE_CAP) {
                highlightApplied = true
                HIGHLIGHT_PROTECTION_EXPOSURE_CAP
            } else {
                params.exposure
            }
            // Any highlights value above -0.30 is set to -0.30, including a mild negative such as
            // -0.1, so this step can push highlights down as well as limit them.
            val newHighlights = if (params.highlights > HIGHLIGHT_PROTECTION_HIGHLIGHTS_CAP) {
                highlightApplied = true
                HIGHLIGHT_PROTECTION_HIGHLIGHTS_CAP
            } else {
                params.highlights
            }
            params = params.copy(
                exposure = newExposure,
                highlights = newHighlights,
            )
        }

        // 3. Shadow crush protection ────────────────────────────
        var shadowApplied = false
        /**
         * Both conditions must hold. Example: a shadow ratio of 0.1 with blacks at -0.6 gives
         * blacks of -0.30, while the same blacks with a ratio of 0.02 stay at -0.6.
         */
        if (context.shadowClippedRatio > SHADOW_CLIP_TRIGGER && params.blacks < SHADOW_CRUSH_FLOOR) {
            params = params.copy(blacks = SHADOW_CRUSH_FLOOR)
            shadowApplied = true
        }

        // 4. Skin tone protection ───────────────────────────────
        var skinApplied = false
        /**
         * Example: with a skin ratio of 0.3 and vibrance 0.5, clarity 0.05 and saturation 0.4, the
         * result is vibrance 0.30, clarity 0.05 unchanged and saturation 0.20, and the flag is
         * set.
         */
        if (context.skinPixelRatio > SKIN_RATIO_TRIGGER) {
            val newVibrance = if (params.vibrance > SKIN_PROTECTION_VIBRANCE_CAP) {
                skinApplied = true
                SKIN_PROTECTION_VIBRANCE_CAP
            } else {
                params.vibrance
            }
            val newClarity = if (params.clarity > SKIN_PROTECTION_CLARITY_CAP) {
                skinApplied = true
                SKIN_PROTECTION_CLARITY_CAP
            } else {
                params.clarity
            }
            val newSaturation = if (params.saturation > SKIN_PROTECTION_SATURATION_CAP) {
                skinApplied = true
                SKIN_PROTECTION_SATURATION_CAP
            } else {
                params.saturation
            }
            params = params.copy(
                vibrance = newVibrance,
                saturation = newSaturation,
                clarity = newClarity,
            )
        }

        // 5. Step quantisation ──────────────────────────────────
        val quantised = quantiseAll(params)

        /**
         * Rule names are added in pipeline order, and only for rules that actually changed a
         * value.
         */
        val applied = ArrayList<String>()
        if (clampApplied) applied.add(RULE_HARD_RANGE_CLAMP)
        if (highlightApplied) applied.add(RULE_HIGHLIGHT_CLIP_PROTECTION)
        if (shadowApplied) applied.add(RULE_SHADOW_CRUSH_PROTECTION)
        if (skinApplied) applied.add(RULE_SKIN_TONE_PROTECTION)
        applied.add(RULE_STEP_QUANTISATION)

        /**
         * stepQuantisationApplied is always true here, even when rounding left every value as it
         * was.
         */
        val diagnostics = ChromaAutoColorSafetyDiagnostics(
            hardRangeClampApplied = clampApplied,
            highlightClipProtection = highlightApplied,
            shadowCrushProtection = shadowApplied,
            skinToneProtection = skinApplied,
            stepQuantisationApplied = true,
            appliedRules = applied.toList(),
        )

        /**
         * The rounded parameters are returned. Rounding happens after the caps, so a capped value
         * can still shift by up to half a step.
         */
        return ValidationResult(quantised, diagnostics)
    }

    // ── 1. Hard range clamp ────────────────────────────────────

    private fun applyHardRangeClamp(
        p: ChromaAutoColorParams,
    ): Pair<ChromaAutoColorParams, Boolean> {
        // The inline lambdas passed to clampField write to this local, so it ends up true if any
        // single field was out of range.
        var changed = false

        val result = ChromaAutoColorParams(
            exposure = clampField(p.exposure, EXPOSURE_MIN, EXPOSURE_MAX) { changed = true },
            contrast = clampField(p.contrast, NORM_MIN, NORM_MAX) { changed = true },
            highlights = clampField(p.highlights, NORM_MIN, NORM_MAX) { changed = true },
            shadows = clampField(p.shadows, NORM_MIN, NORM_MAX) { changed = true },
            whites = clampField(p.whites, NORM_MIN, NORM_MAX) { changed = true },
            blacks = clampField(p.blacks, NORM_MIN, NORM_MAX) { changed = true },
            temperature = clampField(p.temperature, NORM_MIN, NORM_MAX) { changed = true },
            tint = clampField(p.tint, NORM_MIN, NORM_MAX) { changed = true },
            vibrance = clampField(p.vibrance, NORM_MIN, NORM_MAX) { changed = true },
            saturation = clampField(p.saturation, NORM_MIN, NORM_MAX) { changed = true },
            texture = clampField(p.texture, NORM_MIN, NORM_MAX) { changed = true },
            clarity = clampField(p.clarity, NORM_MIN, NORM_MAX) { changed = true },
            dehaze = clampField(p.dehaze, NORM_MIN, NORM_MAX) { changed = true },
        )

        return result to changed
    }

    /** Clamps [value] into [minValue]..[maxValue], invoking [onClamp] when the value changed. */
    private inline fun clampField(value: Float, minValue: Float, maxValue: Float, onClamp: () -> Unit): Float {
        // A NaN input stays NaN and still triggers onClamp, because NaN never equals itself.
        val clamped = maxOf(minValue, minOf(maxValue, value))
        if (clamped != value) {
            onClamp()
        }
        return clamped
    }

    // ── 5. Step quantisation ───────────────────────────────────

    private fun quantiseAll(p: ChromaAutoColorParams): ChromaAutoColorParams = ChromaAutoColorParams(
        exposure = quantise(p.exposure, EXPOSURE_STEP),
        contrast = quantise(p.contrast, NORM_STEP),
        highlights = quantise(p.highlights, NORM_STEP),
        shadows = quantise(p.shadows, NORM_STEP),
        whites = quantise(p.whites, NORM_STEP),
        blacks = quantise(p.blacks, NORM_STEP),
        temperature = quantise(p.temperature, NORM_STEP),
        tint = quantise(p.tint, NORM_STEP),
        vibrance = quantise(p.vibrance, NORM_STEP),
        saturation = quantise(p.saturation, NORM_STEP),
        texture = quantise(p.texture, NORM_STEP),
        clarity = quantise(p.clarity, NORM_STEP),
        dehaze = quantise(p.dehaze, NORM_STEP),
    )

    /**
     * The value is divided by the step, rounded to the nearest whole number (ties go to the even
     * number), then multiplied back. Example: exposure 0.87 gives 17.4, then 17, then about 0.85.
     * The float result is close to the decimal but not always exact.
     */
    private fun quantise(value: Float, step: Float): Float =
        kotlin.math.round(value / step) * step
}
