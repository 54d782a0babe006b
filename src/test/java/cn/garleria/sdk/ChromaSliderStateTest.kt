/*
 * Checks the slider state model. ChromaSmokeControlState.State converts to process params and
 * counts as neutral only when every slider, band and enabled curve is at rest.
 * ChromaLayeredColor.combine adds a ChromaManualAdjust onto a base state and clamps to slider
 * ranges, and fromState reads that layer back. Auto-colour params fill the state through
 * applyAutoColorParams40ToState. Tone curves are edited point by point and flattened into the
 * 60-wide layout. ChromaAutoColorLutManualLayer.decide picks a dominant hue band from a 10×10
 * thumbnail and skips skin-coloured pixels.
 */
package cn.garleria.sdk

import cn.garleria.sdk.beauty.applyAutoColorParams40ToState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Slider state and layering, tone curves, and the dominant-colour manual layer. */
@RunWith(RobolectricTestRunner::class)
class ChromaSliderStateTest {

    @Test
    fun stateBecomesProcessParams() {
        // A one-entry list is padded to eight zeros, then band 2 is set.
        val bands = ChromaSmokeControlState.updateHslBand(listOf(0.2f), 2, 0.5f)
        assertEquals(listOf(0.2f, 0f, 0.5f, 0f, 0f, 0f, 0f, 0f), bands)
        val curves = ChromaToneCurveSet.masterMidLift()
        val state = ChromaSmokeControlState.State(exposure = 0.5f, hslSaturation = 0.2f, hslLightness = -0.4f,
            hslBandHue = bands, toneCurves = curves)
        val pp = state.toProcessParams()
        assertEquals(0.5f, pp.exposure, 0f)
        assertEquals(0.2f, pp.hslSaturation, 0f)
        assertEquals(-0.4f, pp.hslLightness, 0f)
        assertEquals(bands, pp.hslBandHue)
        assertEquals(curves, pp.toneCurves)
        // The label prints the value with two decimals.
        assertEquals("Exposure: 0.50", ChromaSmokeControlState.exposureSpec.valueLabel(0.5f))
        // The slider-to-EV mapping is asymmetric: +1 gives 7.64 stops and −1 gives −5.
        assertEquals(7.64f, ChromaSmokeControlState.exposureEquivalentEvStops(1f), 1e-6f)
        assertEquals(-5f, ChromaSmokeControlState.exposureEquivalentEvStops(-1f), 1e-6f)
    }

    @Test
    fun neutralityCountsSlidersBandsAndCurves() {
        assertTrue(ChromaSmokeControlState.neutralState().isNeutral())
        // A single band off by 0.01 is enough to make the state non-neutral.
        assertFalse(ChromaSmokeControlState.State(hslBandLightness = List(8) { if (it == 7) 0.01f else 0f }).isNeutral())
        assertFalse(ChromaSmokeControlState.State(toneCurves = ChromaToneCurveSet.fadedFilm()).isNeutral())
        // A disabled set counts as identity whatever its curves hold.
        assertTrue(ChromaSmokeControlState.State(toneCurves = ChromaToneCurveSet.fadedFilm().copy(enabled = false)).isNeutral())
    }

    @Test
    fun manualLayerAddsAndClampsToEachSliderRange() {
        // The base band list has only one entry, which combine pads to eight.
        val base = ChromaSmokeControlState.State(exposure = 0.8f, contrast = 0.3f, hslBandSaturation = listOf(0.9f))
        val delta = ChromaManualAdjust(
            exposure = 0.5f, contrast = 0.4f, saturation = -0.25f,
            hslBandSaturation = listOf(0.5f, 0.1f, 0f, 0f, 0f, 0f, 0f, 0f),
        )
        val combined = ChromaLayeredColor.combine(base, delta)
        // Exposure 0.8 + 0.5 clamps to 1. Contrast 0.3 + 0.4 ends at 0.5, and band 0 at 0.9 + 0.5
        // clamps to 1.
        assertEquals(1f, combined.exposure, 0f)
        assertEquals(0.5f, combined.contrast, 0f)
        assertEquals(-0.25f, combined.saturation, 0f)
        assertEquals(listOf(1f, 0.1f, 0f, 0f, 0f, 0f, 0f, 0f), combined.hslBandSaturation)
        assertEquals(ChromaManualAdjust(exposure = 1f, contrast = 0.5f, saturation = -0.25f,
            hslBandSaturation = combined.hslBandSaturation), ChromaManualAdjust.fromState(combined))
        // The base still holds a one-entry band list, unlike the combined state, and fromState
        // rejects it.
        assertThrows(IllegalArgumentException::class.java) { ChromaManualAdjust.fromState(base) }
    }

    @Test
    fun autoColorParams40FillTheSliderState() {
        val params = ChromaAutoColorParams40.MEAN_PRESET_V2_1000_30EP
        // Starting from a default state, the preset's values replace the matching sliders.
        val state = applyAutoColorParams40ToState(ChromaSmokeControlState.State(), params)
        assertEquals(params.hslSaturationAll, state.hslSaturation, 0f)
        assertEquals(params.hslBandLightness, state.hslBandLightness)
        // Band hues must come out the same whether they go through the params or through the
        // slider state.
        assertEquals(params.toProcessParams().hslBandHue, state.toProcessParams().hslBandHue)
    }

    @Test
    fun toneCurvesEditAndFlatten() {
        // In the default curve, point 2 is at 0.5, so setting it to 0.6 breaks identity, and
        // setting it back to 0.5 restores it.
        val curve = ChromaToneCurve().withY(2, 0.6f)
        assertFalse(curve.isIdentity())
        assertEquals(0.6f, curve.yAt(2), 0f)
        // Index 9 is out of range, so the curve comes back unchanged.
        assertEquals(curve, curve.withY(9, 1f))
        assertTrue(ChromaToneCurve().withY(2, 0.6f).withY(2, 0.5f).isIdentity())
        val set = ChromaToneCurveSet(enabled = true, b = curve)
        assertFalse(set.isIdentity)
        val flat = ChromaAutoColorParams40(toneCurves = set).toFloatArray60()
        assertEquals(0.6f, flat[ChromaAutoColorParams40.CURVE_B_OFFSET + 2], 0f)
        // The untouched master curve keeps its point 1 at 0.25, while channel b carries the edited
        // 0.6 at its own offset.
        assertEquals(0.25f, flat[ChromaAutoColorParams40.CURVE_MASTER_OFFSET + 1], 0f)
    }

    @Test
    fun dominantColourBoostsTheCoveringBand() {
        // A saturated blue thumbnail: hue ≈ 232°, nearest band 5 (blue), full coverage.
        val blue = thumb(25, 51, 229)
        // The thumbnail is 10×10, so it holds 100 pixels.
        val decision = ChromaAutoColorLutManualLayer.decide(blue, 10, 10)
        assertEquals(5, decision.dominantBand)
        assertEquals(1f, decision.coverage, 0f)
        // With full coverage, the strength is 0.75 and blue band 5 gets saturation −0.25 and
        // lightness −0.30. Blacks stay at the layer's default.
        assertEquals(0.75f, decision.strength, 1e-6f)
        assertEquals(-0.25f, decision.params.hslBandSaturation[5], 1e-6f)
        assertEquals(-0.30f, decision.params.hslBandLightness[5], 1e-6f)
        assertEquals(ChromaAutoColorLutManualLayer.DEFAULT_BLACKS, decision.params.blacks, 0f)

        // Skin-coloured pixels are never counted as colourful, so nothing is boosted.
        val skin = ChromaAutoColorLutManualLayer.decide(thumb(220, 170, 135), 10, 10)
        // −1 means no band won, and all eight band saturations stay zero.
        assertEquals(-1, skin.dominantBand)
        assertEquals(1f, skin.skinFraction, 0f)
        assertEquals(List(8) { 0f }, skin.params.hslBandSaturation)
    }

    /**
     * Builds 100 pixels of interleaved RGB in 0..1, all the same colour, matching the 10×10 size
     * passed to decide.
     */
    private fun thumb(r: Int, g: Int, b: Int): FloatArray =
        FloatArray(100 * 3) { i -> intArrayOf(r, g, b)[i % 3] / 255f }
}
