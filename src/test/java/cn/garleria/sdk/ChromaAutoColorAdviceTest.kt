/*
 * Checks the auto-colour advisor end to end on small synthetic bitmaps built by one helper: each
 * advise call measures a context from the pixels, takes params from the chosen mode's predictor
 * and passes them through the safety rails. The first test fixes the identity results, the
 * measured context, the mean preset's agreement with the Kotlin validator and the telemetry the
 * advisor emits. The second feeds fixed proposals through a stub predictor and requires the native
 * rails to match ChromaAutoColorSafety.validate exactly, then checks which rules fire for each
 * image.
 */
package cn.garleria.sdk

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Local auto-colour advice: the native context probe, a predictor, then the native safety rails. */
@RunWith(RobolectricTestRunner::class)
class ChromaAutoColorAdviceTest {

    /** Top rows blown-out white, the rest one colour. */
    private fun image(clippedRows: Int, colour: Int): Bitmap =
        Bitmap.createBitmap(IntArray(8 * 8) { if (it / 8 < clippedRows) Color.WHITE else colour }, 8, 8, Bitmap.Config.ARGB_8888)

    /**
     * Two of eight rows white gives 16 of 64 pixels clipped (0.25) and 48 skin-coloured ones
     * (0.75), the ratios asserted below; the foliage image has no clipped rows.
     */
    private val skinWithSky = image(clippedRows = 2, colour = Color.rgb(224, 172, 138))
    private val darkFoliage = image(clippedRows = 0, colour = Color.rgb(40, 110, 30))

    @Test
    fun adviseGivesValidatedParamsContextAndTelemetry() {
        val events = mutableListOf<ChromaAutoColorTelemetryEvent>()
        // The sink gets one event per advise call, and four calls follow, so four events are
        // expected.
        val advisor = ChromaAutoColorAdvisor(telemetrySink = { events.add(it) })

        val identity = advisor.advise(skinWithSky, ChromaAutoColorMode.IDENTITY).getOrThrow()
        // The clipped quarter makes the rails pull highlights down even from the identity.
        assertEquals(ChromaAutoColorParams.IDENTITY.copy(highlights = identity.params13.highlights), identity.params13)
        // The identity asks for no highlight change, so this -0.30 comes from the clip rail alone,
        // and the rules list gives clip protection before quantisation.
        assertEquals(-0.30f, identity.params13.highlights, 1e-6f)
        assertEquals(
            listOf(ChromaAutoColorSafety.RULE_HIGHLIGHT_CLIP_PROTECTION, ChromaAutoColorSafety.RULE_STEP_QUANTISATION),
            identity.safety.appliedRules,
        )
        assertEquals("identity", identity.predictorTag)
        // The context is measured from the pixels: a quarter clipped white, the rest skin.
        with(identity.context) {
            assertEquals(0.25f, highlightClippedRatio, 1e-6f)
            assertEquals(0.75f, skinPixelRatio, 1e-6f)
            // A quarter of the pixels are pure white, so the 99th luma percentile lands on white,
            // while the median falls on the skin colour, below 0.8 and below the mean that the
            // white rows pull up.
            assertEquals(1f, histogramP99, 1e-6f)
            assertTrue(histogramP50 < 0.8f && averageLuma > histogramP50)
            assertTrue(averageOklab[1] > 0f && averageOklchChroma > 0f)
        }

        // The mean preset must equal the Kotlin validator's output for the preset's 13 basic
        // params on the same context, and the 40-param result must reduce to those 13 while
        // keeping the preset's HSL band hues.
        for (bitmap in listOf(skinWithSky, darkFoliage)) {
            val mean = advisor.advise(bitmap, ChromaAutoColorMode.MEAN_PRESET).getOrThrow()
            val expected = ChromaAutoColorSafety.validate(ChromaAutoColorParams40.MEAN_PRESET_V2_1000_30EP.toBasic13(), mean.context)
            assertEquals(expected.params, mean.params13)
            assertEquals(expected.diagnostics, mean.safety)
            assertEquals(mean.params13, mean.params40.toBasic13())
            assertEquals(ChromaAutoColorParams40.MEAN_PRESET_V2_1000_30EP.hslBandHue, mean.params40.hslBandHue)
        }
        val foliage = advisor.advise(darkFoliage, ChromaAutoColorMode.IDENTITY).getOrThrow()
        // With no clipped highlights the rails leave the identity unchanged, unlike the skin image
        // above.
        assertEquals(ChromaAutoColorParams.IDENTITY, foliage.params13)
        assertEquals(0f, foliage.context.highlightClippedRatio)
        assertTrue(foliage.context.foliagePixelRatio == 1f && foliage.context.skinPixelRatio == 0f)
        // The events come from the identity call, the two mean preset calls and the foliage call;
        // distinct keeps first-seen order, and events[1] is the mean preset on the clipped skin
        // image, hence the clip rule.
        assertTrue(events.all { it.success } && events.size == 4)
        assertEquals(listOf("identity", "mean_preset:v2_1000_30ep"), events.map { it.predictorTag }.distinct())
        assertTrue(ChromaAutoColorSafety.RULE_HIGHLIGHT_CLIP_PROTECTION in events[1].safetyRules)
    }

    /** A predictor that proposes the given basic params. */
    private fun proposing(params: ChromaAutoColorParams) = object : ChromaOnDeviceCnnPredictor {
        override val tag = "proposal"
        // Ignores the pixels, size and stats and always succeeds, copying the 13 basic fields onto
        // a default 40-param set so that only those reach the rails.
        override fun predict(rgbSrgb: FloatArray, width: Int, height: Int, imageStats: FloatArray) =
            Result.success(ChromaAutoColorParams40().copy(
                exposure = params.exposure, contrast = params.contrast, highlights = params.highlights,
                shadows = params.shadows, whites = params.whites, blacks = params.blacks,
                temperature = params.temperature, tint = params.tint, vibrance = params.vibrance,
                saturation = params.saturation, texture = params.texture, clarity = params.clarity, dehaze = params.dehaze,
            ))
    }

    @Test
    fun nativeSafetyRailsFollowTheKotlinRules() {
        val black = image(clippedRows = 0, colour = Color.BLACK)
        // A mix of large, fractional, tiny and NaN values that the rails must change in different
        // ways; proposals[0] is reused below for the per-rule checks.
        val proposals = listOf(
            ChromaAutoColorParams(exposure = 3.3f, contrast = -1.7f, highlights = 0.2f, blacks = -0.6f, clarity = 0.5f),
            ChromaAutoColorParams(exposure = 0.12f, vibrance = 0.5f, saturation = 0.5f, clarity = 0.4f, tint = 0.333f),
            ChromaAutoColorParams(exposure = -0.07f, blacks = -0.25f, temperature = -0.004f, dehaze = 1.0f),
            ChromaAutoColorParams(exposure = Float.NaN, shadows = 0.125f),
        )
        // Three images by four proposals gives twelve cases, each compared against validate run on
        // the context that advice itself measured.
        for (bitmap in listOf(skinWithSky, darkFoliage, black)) for (proposal in proposals) {
            val advice = ChromaAutoColorAdvisor(onDeviceCnnPredictor = proposing(proposal))
                .advise(bitmap, ChromaAutoColorMode.ON_DEVICE_CNN).getOrThrow()
            val expected = ChromaAutoColorSafety.validate(proposal, advice.context)
            // Compared as lists of boxed floats, whose equality counts NaN equal to NaN and whose
            // failure message shows each value.
            assertEquals(expected.params.toFloatArray().toList(), advice.params13.toFloatArray().toList())
            assertEquals(expected.diagnostics, advice.safety)
        }
        // Each rule fires where its context says so.
        val rules = { bitmap: Bitmap ->
            ChromaAutoColorAdvisor(onDeviceCnnPredictor = proposing(proposals[0]))
                .advise(bitmap, ChromaAutoColorMode.ON_DEVICE_CNN).getOrThrow().safety
        }
        // Each call to rules runs a fresh advise with proposals[0]; the clipped skin image trips
        // both highlight and skin protection.
        assertTrue(rules(skinWithSky).highlightClipProtection && rules(skinWithSky).skinToneProtection)
        // An all-black image triggers shadow protection and, having no white pixels, no highlight
        // protection.
        assertTrue(rules(black).shadowCrushProtection && !rules(black).highlightClipProtection)
        // On the foliage image proposals[0] still needs a hard range clamp but, with no skin
        // pixels, no skin protection.
        assertTrue(rules(darkFoliage).hardRangeClampApplied && !rules(darkFoliage).skinToneProtection)
    }
}
