/*
 * Checks the 64-patch RGB reference chart and its ΔE76 analysis. An untouched chart must align
 * with the identity baseline at zero ΔE. A chart with one patch changed must rank that patch
 * first, with its category, RGB delta and band. Inputs that are not a chart render must produce
 * null. RgbChartDiagnosticsSummary turns a result into labels, and the delta bands map ΔE values
 * to names such as low, visible and strong.
 */
package cn.garleria.sdk

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The RGB reference chart and its ΔE analysis. */
@RunWith(RobolectricTestRunner::class)
class RgbChartDiagnosticsTest {

    @Test
    fun untouchedChartIsAlignedWithTheIdentityBaseline() {
        val chart = ChromaBitmapSmokeAssets.referenceChartBitmap()
        // controlsNeutral true asks for the baseline comparison, which comes back true.
        val result = ChromaBitmapSmokeAssets.analyzeRgbChartBitmap(chart, controlsNeutral = true)!!
        assertEquals(true, result.identityBaselineAligned)
        assertEquals(0.0, result.maxDeltaE76, 0.0)
        assertEquals(64, result.patchDeltas.size)
        assertEquals(RgbChartDiagnostics.patchCategories, result.categorySummaries.map { it.category })
        val summary = RgbChartDiagnosticsSummary.summarize(result)!!
        assertEquals("yes", summary.identityBaselineAlignedLabel)
        // The summary label lists the maximum with its band and patch, then the average.
        assertEquals("max 0.00 (low) at patch 0, avg 0.00 (low)", summary.deltaE76SummaryLabel)
    }

    @Test
    fun changedPatchIsRankedFirstWithItsBand() {
        // copy makes a mutable bitmap. Patches are 8×8 pixels in rows of eight, so patch 9 is row
        // 1, column 1, covering x and y from 8 to 15.
        val chart = ChromaBitmapSmokeAssets.referenceChartBitmap().copy(Bitmap.Config.ARGB_8888, true)
        // Patch 9 (green, row 1) covers x 8..15 and y 8..15; darken it a little.
        for (y in 8 until 16) for (x in 8 until 16) chart.setPixel(x, y, Color.rgb(0, 245, 0))
        val result = ChromaBitmapSmokeAssets.analyzeRgbChartBitmap(chart, controlsNeutral = false)!!
        assertNull(result.identityBaselineAligned)
        assertEquals(9, result.maxPatchIndex)
        val top = result.patchDeltas.first()
        assertEquals("primary-secondary", top.category)
        // Green drops from 255 to 245 and the other channels are untouched, which falls in the
        // visible band.
        assertEquals(listOf(0, -10, 0), top.deltaRgbSrgb.toList())
        assertEquals("visible", RgbChartDiagnostics.deltaE76SmokeBand(top.deltaE76))
        // The second-ranked patch is unchanged, so only patch 9 differs.
        assertEquals(0.0, result.patchDeltas[1].deltaE76, 0.0)
        val summary = RgbChartDiagnosticsSummary.summarize(result)!!
        assertEquals("n/a", summary.identityBaselineAlignedLabel)
        assertTrue(summary.patchDeltaLabels.first().endsWith("in [0, 255, 0] out [0, 245, 0] delta [+0, -10, +0]"))
    }

    @Test
    fun analysisRefusesWhatIsNotAChartRender() {
        assertNull(ChromaBitmapSmokeAssets.analyzeRgbChartBitmap(null, controlsNeutral = true))
        // An all-zero 32×32 array does not match the chart and yields null.
        assertNull(RgbChartDiagnostics.analyze(IntArray(32 * 32), 32, 32, controlsNeutral = true))
        assertNull(RgbChartDiagnosticsSummary.summarize(null))
        // NaN is treated as the strong band.
        assertEquals("strong", RgbChartDiagnostics.deltaE76SmokeBand(Double.NaN))
    }
}
