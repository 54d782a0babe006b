/*
 * Holds a 40-slider colour edit plus a set of four tone curves as one immutable value, and
 * converts it to and from several shapes: a NativeBridge.ProcessParams overlay, a 13-slider
 * ChromaAutoColorParams, and flat float arrays of 40 or 60 entries. The 40-float layout puts the
 * 15 global sliders first, then the three 8-entry HSL band lists, then vignette. The 60-float
 * layout appends the master, R, G and B curves at fixed 5-float offsets. toFloatArray60 builds on
 * toFloatArray, and fromFloatArray60 repeats fromFloatArray's mapping for the first 40 slots, so
 * the index tables in the writers and readers must change together. Construction checks that every
 * band list holds exactly 8 entries.
 */
package cn.garleria.sdk

/**
 * 40 摄影参数.
 *
 * **Layout** of the flat float array:
 *
 * | Indices 0–14   | 15 global floats    |
 * | Indices 15–22  | 8× hsl_band_hue     |
 * | Indices 23–30  | 8× hsl_band_sat     |
 * | Indices 31–38  | 8× hsl_band_lum     |
 * | Index   39     | vignette            |
 *
 * Defaults to identity (all sliders 0, hslBands all-zero, identity tone curves).
 */
data class ChromaAutoColorParams40(
    val exposure: Float = 0f,
    val contrast: Float = 0f,
    val highlights: Float = 0f,
    val shadows: Float = 0f,
    val whites: Float = 0f,
    val blacks: Float = 0f,
    val temperature: Float = 0f,
    val tint: Float = 0f,
    val vibrance: Float = 0f,
    val saturation: Float = 0f,
    val texture: Float = 0f,
    val clarity: Float = 0f,
    val dehaze: Float = 0f,
    val hslSaturationAll: Float = 0f,
    val hslLightnessAll: Float = 0f,
    val hslBandHue: List<Float> = ZERO_BANDS,
    val hslBandSaturation: List<Float> = ZERO_BANDS,
    val hslBandLightness: List<Float> = ZERO_BANDS,
    val vignette: Float = 0f,
    val toneCurves: ChromaToneCurveSet = ChromaToneCurveSet.identity(),
) {
    /**
     * Each check throws IllegalArgumentException when a band list has fewer or more than 8
     * entries. Because of this, the fixed loops of 8 in toFloatArray never read past a list's end,
     * and every instance flattens to exactly 40 slots.
     */
    init {
        require(hslBandHue.size == 8) {
            "hslBandHue must have 8 entries (got ${hslBandHue.size})"
        }
        require(hslBandSaturation.size == 8) {
            "hslBandSaturation must have 8 entries (got ${hslBandSaturation.size})"
        }
        require(hslBandLightness.size == 8) {
            "hslBandLightness must have 8 entries (got ${hslBandLightness.size})"
        }
    }

    /**
     * Map onto [NativeBridge.ProcessParams], overlaying these values onto [template]; every
     * other field of [template] is kept.
     */
    fun toProcessParams(template: NativeBridge.ProcessParams = NativeBridge.ProcessParams()):
        NativeBridge.ProcessParams {
        // Only the 20 named fields are replaced, and anything else the template carries passes
        // through unchanged. The global hslSaturationAll and hslLightnessAll map onto the
        // differently named hslSaturation and hslLightness. Unlike toBasic13, this keeps the HSL
        // bands, vignette and tone curves.
        return template.copy(
            exposure = exposure,
            contrast = contrast,
            highlights = highlights,
            shadows = shadows,
            whites = whites,
            blacks = blacks,
            temperature = temperature,
            tint = tint,
            vibrance = vibrance,
            saturation = saturation,
            texture = texture,
            clarity = clarity,
            dehaze = dehaze,
            vignette = vignette,
            hslSaturation = hslSaturationAll,
            hslLightness = hslLightnessAll,
            hslBandHue = hslBandHue,
            hslBandSaturation = hslBandSaturation,
            hslBandLightness = hslBandLightness,
            toneCurves = toneCurves,
        )
    }

    /** 13 basic sliders, dropping the 27 HSL + vignette slots. */
    fun toBasic13(): ChromaAutoColorParams =
        ChromaAutoColorParams(
            exposure = exposure,
            contrast = contrast,
            highlights = highlights,
            shadows = shadows,
            whites = whites,
            blacks = blacks,
            temperature = temperature,
            tint = tint,
            vibrance = vibrance,
            saturation = saturation,
            texture = texture,
            clarity = clarity,
            dehaze = dehaze,
        )

    /** Flatten to a 40-float array in the layout described above. */
    fun toFloatArray(): FloatArray {
        // Sized by FLOAT_FIELD_COUNT (40). Every slot from 0 to 39 is written below, so no default
        // zero is left in the result.
        val arr = FloatArray(FLOAT_FIELD_COUNT)
        arr[0] = exposure
        arr[1] = contrast
        arr[2] = highlights
        arr[3] = shadows
        arr[4] = whites
        arr[5] = blacks
        arr[6] = temperature
        arr[7] = tint
        arr[8] = vibrance
        arr[9] = saturation
        arr[10] = texture
        arr[11] = clarity
        arr[12] = dehaze
        arr[13] = hslSaturationAll
        arr[14] = hslLightnessAll
        // Band i of each list lands at its block base plus i. For example, hslBandHue[0] goes to
        // 15 and hslBandHue[7] goes to 22, matching the table in the class comment.
        for (i in 0 until 8) arr[15 + i] = hslBandHue[i]
        // The saturation block starts right after the 8 hue slots, so hslBandSaturation[2] is
        // written to 23 + 2 = 25.
        for (i in 0 until 8) arr[23 + i] = hslBandSaturation[i]
        // Lightness fills 31 to 38, which leaves 39 free as the final slot for vignette.
        for (i in 0 until 8) arr[31 + i] = hslBandLightness[i]
        arr[39] = vignette
        return arr
    }

    /**
     * Flatten to a 60-float array. Indices 0-39 mirror [toFloatArray]; indices 40-59 carry
     * the tone curves in the order MASTER, R, G, B.
     */
    fun toFloatArray60(): FloatArray {
        val arr = FloatArray(FLOAT_FIELD_COUNT_60)
        val v40 = toFloatArray()
        // Reusing toFloatArray keeps indices 0 to 39 identical in both layouts. The tone curves
        // appear only in the slots that follow.
        System.arraycopy(v40, 0, arr, 0, FLOAT_FIELD_COUNT)
        // MASTER: indices 40-44
        val m = toneCurves.master.toFloatArray()
        // copyInto writes the whole curve array starting at the offset. The four blocks only stay
        // 5 apart if each curve array holds 5 floats, which is the count fromFloatArray60 reads
        // back for each curve.
        m.copyInto(arr, CURVE_MASTER_OFFSET)
        // R: 45-49
        val r = toneCurves.r.toFloatArray()
        r.copyInto(arr, CURVE_R_OFFSET)
        // G: 50-54
        val g = toneCurves.g.toFloatArray()
        g.copyInto(arr, CURVE_G_OFFSET)
        // B: 55-59
        val b = toneCurves.b.toFloatArray()
        // The curve set's enabled flag is not written anywhere in the array.
        b.copyInto(arr, CURVE_B_OFFSET)
        return arr
    }

    companion object {
        /** Number of slider fields. */
        const val FLOAT_FIELD_COUNT: Int = 40
        /**
         * 40-float slider block + 4 tone curves × 5 floats = 60-float total.
         */
        const val FLOAT_FIELD_COUNT_60: Int = 60
        /** Offsets of the tone curve blocks in the 60-float layout. */
        const val CURVE_MASTER_OFFSET: Int = 40
        /**
         * The R, G and B offsets are CURVE_MASTER_OFFSET plus 5, 10 and 15. B's block ends at 59,
         * the last index allowed by FLOAT_FIELD_COUNT_60.
         */
        const val CURVE_R_OFFSET: Int = 45
        const val CURVE_G_OFFSET: Int = 50
        const val CURVE_B_OFFSET: Int = 55

        /** Tag of the [MEAN_PRESET_V2_1000_30EP] preset. */
        const val MEAN_PRESET_V2_1000_30EP_TAG: String = "v2_1000_30ep"

        /**
         * One shared list of eight zeros is the default for all three band parameters, and it
         * passes the size checks in init.
         */
        private val ZERO_BANDS = List(8) { 0f }
        val IDENTITY_CURVE_Y: FloatArray = floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1.0f)

        /** Identity preset — every field 0, identity tone curves. */
        val IDENTITY: ChromaAutoColorParams40 = ChromaAutoColorParams40()

        /**
         * Mean baseline preset.
         */
        val MEAN_PRESET_V2_1000_30EP: ChromaAutoColorParams40 = ChromaAutoColorParams40(
            exposure = -0.10f,
            contrast = -0.05f,
            highlights = -0.20f,
            shadows = 0.15f,
            whites = -0.05f,
            blacks = -0.10f,
            temperature = 0.0f,
            tint = 0.0f,
            vibrance = -0.15f,
            saturation = 0.20f,
            texture = 0.0f,
            clarity = 0.10f,
            dehaze = 0.0f,
            hslSaturationAll = -0.05f,
            hslLightnessAll = 0.0f,
            hslBandHue = listOf(-0.05f, -0.20f, -0.15f, 0.05f, -0.15f, -0.20f, -0.05f, 0.15f),
            hslBandSaturation = listOf(0.0f, -0.15f, -0.05f, 0.10f, 0.35f, 0.25f, -0.20f, 0.05f),
            hslBandLightness = listOf(0.10f, 0.25f, 0.10f, -0.05f, -0.05f, -0.25f, 0.05f, 0.0f),
            vignette = 0.0f,
        )

        /**
         * Inverse of [toFloatArray]. Tone curves are set to identity.
         */
        fun fromFloatArray(values: FloatArray): ChromaAutoColorParams40 {
            // Only an exact length of 40 is accepted. A 60-float array is rejected here and must
            // go through fromFloatArray60 instead.
            require(values.size == FLOAT_FIELD_COUNT) {
                "params40 float array must have $FLOAT_FIELD_COUNT entries (got ${values.size})"
            }
            // Tone curves held before flattening do not survive a toFloatArray and fromFloatArray
            // round trip, because identity curves take their place. Each band slice is an
            // inclusive range of 8 indices, such as 15..22, so the rebuilt lists pass the size
            // checks.
            return ChromaAutoColorParams40(
                exposure = values[0],
                contrast = values[1],
                highlights = values[2],
                shadows = values[3],
                whites = values[4],
                blacks = values[5],
                temperature = values[6],
                tint = values[7],
                vibrance = values[8],
                saturation = values[9],
                texture = values[10],
                clarity = values[11],
                dehaze = values[12],
                hslSaturationAll = values[13],
                hslLightnessAll = values[14],
                hslBandHue = (15..22).map { values[it] },
                hslBandSaturation = (23..30).map { values[it] },
                hslBandLightness = (31..38).map { values[it] },
                vignette = values[39],
                toneCurves = ChromaToneCurveSet.identity(),
            )
        }

        /**
         * Inverse of [toFloatArray60]. Indices 0-39 follow [fromFloatArray]; indices 40-59
         * carry 4 curves × 5 floats, enabled.
         */
        fun fromFloatArray60(values: FloatArray): ChromaAutoColorParams40 {
            // Only an exact length of 60 is accepted, so the 40-float output of toFloatArray
            // cannot be passed here.
            require(values.size == FLOAT_FIELD_COUNT_60) {
                "params60 float array must have $FLOAT_FIELD_COUNT_60 entries (got ${values.size})"
            }
            // Each curve takes 5 consecutive floats as positional constructor arguments. Master
            // reads 40 to 44, and, for example, values[47] becomes the third argument of the R
            // curve.
            val master = ChromaToneCurve(
                values[40], values[41],
                values[42], values[43],
                values[44],
            )
            val r = ChromaToneCurve(
                values[45], values[46],
                values[47], values[48],
                values[49],
            )
            val g = ChromaToneCurve(
                values[50], values[51],
                values[52], values[53],
                values[54],
            )
            val b = ChromaToneCurve(
                values[55], values[56],
                values[57], values[58],
                values[59],
            )
            // The slider fields repeat fromFloatArray's mapping entry for entry. The curve set is
            // always built with enabled = true, because the array has no slot for that flag.
            return ChromaAutoColorParams40(
                exposure = values[0],
                contrast = values[1],
                highlights = values[2],
                shadows = values[3],
                whites = values[4],
                blacks = values[5],
                temperature = values[6],
                tint = values[7],
                vibrance = values[8],
                saturation = values[9],
                texture = values[10],
                clarity = values[11],
                dehaze = values[12],
                hslSaturationAll = values[13],
                hslLightnessAll = values[14],
                hslBandHue = (15..22).map { values[it] },
                hslBandSaturation = (23..30).map { values[it] },
                hslBandLightness = (31..38).map { values[it] },
                vignette = values[39],
                toneCurves = ChromaToneCurveSet(
                    enabled = true, master = master, r = r, g = g, b = b
                ),
            )
        }
    }
}
