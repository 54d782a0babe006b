/*
 * Covers the parameter models and how they convert. The 13-value params round-trip through float
 * arrays and JSON and are merged into a NativeBridge.ProcessParams template. The 40- and 60-wide
 * layouts keep fixed slot positions, and only the 60-wide one carries tone curves.
 * ChromaAutoColorSafety.validate applies its rules in a fixed order and reports them. Contexts for
 * the safety tests are built from a zeroed float array with only the skin and clipping slots set.
 */
package cn.garleria.sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Parameter models and their conversions, and the Kotlin safety rails. */
@RunWith(RobolectricTestRunner::class)
class ChromaParamsTest {

    @Test
    fun params13RoundTripAndProcessParams() {
        val p = ChromaAutoColorParams(exposure = 0.5f, contrast = -0.2f, dehaze = -0.25f)
        // The model must survive both the flat-array form and the JSON form without loss.
        assertEquals(p, ChromaAutoColorParams.fromFloatArray(p.toFloatArray()))
        assertEquals(p, ChromaAutoColorParams.fromVlmJson(JSONObject(p.toJsonString())))
        // A 12-entry array is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ChromaAutoColorParams.fromFloatArray(FloatArray(12)) }

        // The template's exposure of 9 is overwritten by the params, while vignette is not among
        // the 13 and so keeps the template's 0.3.
        val template = NativeBridge.ProcessParams(vignette = 0.3f, exposure = 9f)
        val pp = p.toProcessParams(template)
        assertEquals(0.5f, pp.exposure, 0f)
        assertEquals(-0.25f, pp.dehaze, 0f)
        assertEquals(0.3f, pp.vignette, 0f)
    }

    @Test
    fun params13FromVlmJsonReadsStringNumbersAndRefusesMissingFields() {
        // The exposure field is replaced by the string "1.5", which must still be read as a
        // number.
        val json = JSONObject(ChromaAutoColorParams().toJsonString()).put("exposure", "1.5")
        assertEquals(1.5f, ChromaAutoColorParams.fromVlmJson(json).exposure, 0f)
        // Removing a field, or giving it a non-numeric string, raises ChromaAutoColorException
        // rather than a default.
        json.remove("dehaze")
        assertThrows(ChromaAutoColorException::class.java) { ChromaAutoColorParams.fromVlmJson(json) }
        json.put("dehaze", "much")
        assertThrows(ChromaAutoColorException::class.java) { ChromaAutoColorParams.fromVlmJson(json) }
    }

    @Test
    fun params40And60LayoutsRoundTripAndMapOntoProcessParams() {
        val bands = listOf(0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f)
        val curves = ChromaToneCurveSet(enabled = true, master = ChromaToneCurve(0f, 0.3f, 0.5f, 0.7f, 1f))
        val p = ChromaAutoColorParams40(
            exposure = 0.4f, hslSaturationAll = 0.2f, hslLightnessAll = -0.1f,
            hslBandSaturation = bands, vignette = -0.3f, toneCurves = curves,
        )
        val flat = p.toFloatArray()
        assertEquals(40, flat.size)
        // In the 40-wide array, exposure sits at index 26 and vignette at the last index, 39.
        assertEquals(0.4f, flat[26], 0f)
        assertEquals(-0.3f, flat[39], 0f)
        // The 60-wide form round-trips the whole object, tone curves included.
        assertEquals(p, ChromaAutoColorParams40.fromFloatArray60(p.toFloatArray60()))
        // The 40-wide form has no slots for curves, so reading it back gives identity curves.
        assertTrue(ChromaAutoColorParams40.fromFloatArray(flat).toneCurves.isIdentity)
        // fromFloatArray accepts only the 40-wide layout; a 60-entry array is refused.
        assertThrows(IllegalArgumentException::class.java) { ChromaAutoColorParams40.fromFloatArray(FloatArray(60)) }
        // Band lists must keep all eight entries, and copy with seven throws.
        assertThrows(IllegalArgumentException::class.java) { p.copy(hslBandHue = bands.take(7)) }

        // splitBalance is not set by the params, so the template's 0.5 survives. hslSaturationAll
        // and hslLightnessAll land on hslSaturation and hslLightness.
        val pp = p.toProcessParams(NativeBridge.ProcessParams(splitBalance = 0.5f))
        assertEquals(0.2f, pp.hslSaturation, 0f)
        assertEquals(-0.1f, pp.hslLightness, 0f)
        assertEquals(bands, pp.hslBandSaturation)
        assertEquals(curves, pp.toneCurves)
        assertEquals(0.5f, pp.splitBalance, 0f)
        assertEquals(p.exposure, p.toBasic13().exposure, 0f)
    }

    @Test
    fun safetyRailsApplyEachRuleInPipelineOrder() {
        // Both clipping fractions are 0.1 and skin is 0.5, values at which every protection rule
        // fires.
        val context = context(highlightClipped = 0.1f, shadowClipped = 0.1f, skin = 0.5f)
        val result = ChromaAutoColorSafety.validate(
            ChromaAutoColorParams(
                exposure = 3f, highlights = 0.2f, blacks = -0.6f, vibrance = 0.5f,
                clarity = 0.5f, saturation = -0.5f, contrast = 0.123f,
            ),
            context,
        )
        val p = result.params
        // These expected values are the combined result of the five rules listed below, applied in
        // that order. Exposure 3 ends at 0 and highlights 0.2 ends at -0.30.
        assertEquals(0f, p.exposure, 1e-6f)
        assertEquals(-0.30f, p.highlights, 1e-6f)
        assertEquals(-0.30f, p.blacks, 1e-6f)
        assertEquals(0.30f, p.vibrance, 1e-6f)
        assertEquals(0.10f, p.clarity, 1e-6f)
        assertEquals(-0.5f, p.saturation, 1e-6f)
        // Quantisation moves contrast 0.123 to 0.12.
        assertEquals(0.12f, p.contrast, 1e-6f)
        assertEquals(
            listOf("HardRangeClamp", "HighlightClipProtection", "ShadowCrushProtection", "SkinToneProtection", "StepQuantisation"),
            result.diagnostics.appliedRules,
        )
        // fromFlags takes one flag per rule, in the same order as appliedRules.
        assertEquals(result.diagnostics, ChromaAutoColorSafetyDiagnostics.fromFlags(intArrayOf(1, 1, 1, 1, 1)))
    }

    @Test
    fun safetyTriggersAreStrictAndQuantisationAlwaysReported() {
        // At 0.05 clipping and 0.2 skin no protection fires, so highlights 0.5, blacks -0.6 and
        // saturation 0.9 pass unchanged.
        val result = ChromaAutoColorSafety.validate(
            ChromaAutoColorParams(exposure = 0.12f, highlights = 0.5f, blacks = -0.6f, saturation = 0.9f),
            context(highlightClipped = 0.05f, shadowClipped = 0.05f, skin = 0.2f),
        )
        // Exposure 0.12 becomes 0.10 while contrast 0.123 became 0.12 above, so quantisation steps
        // differ from one parameter to another.
        assertEquals(0.10f, result.params.exposure, 1e-6f)
        assertEquals(0.5f, result.params.highlights, 1e-6f)
        assertEquals(-0.6f, result.params.blacks, 1e-6f)
        assertEquals(0.9f, result.params.saturation, 1e-6f)
        assertFalse(result.diagnostics.hardRangeClampApplied)
        assertEquals(listOf("StepQuantisation"), result.diagnostics.appliedRules)
    }

    private fun context(highlightClipped: Float, shadowClipped: Float, skin: Float): ChromaAutoColorContext {
        // Every slot except skin (9), highlight clipping (12) and shadow clipping (13) stays zero.
        val values = FloatArray(ChromaAutoColorContext.FLOAT_FIELD_COUNT)
        values[9] = skin
        values[12] = highlightClipped
        values[13] = shadowClipped
        return ChromaAutoColorContext.fromFloatArray(values)
    }
}
