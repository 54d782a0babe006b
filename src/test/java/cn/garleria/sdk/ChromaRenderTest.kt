/*
 * Renders synthetic bitmaps through ChromaBitmapProcessor.processBitmapSrgbSmoke and the
 * NativeBridge LUT calls, then checks the results pixel by pixel within one 8-bit step. Neutral
 * settings must keep pixels, exposure must raise luma, and saturation or band desaturation must
 * grey the pixels. The faded tone curve must compress the range, and alpha must survive. The
 * refusal paths for too many pixels and wide gamut must return a status and warning with no
 * bitmap. The reference chart runs through analyzeRgbChartBitmap, and the LUT tests build planar
 * cubes with the cube helper to compare identity and red-blue swapped mappings.
 */
package cn.garleria.sdk

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorSpace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rendering through the native library (its stand-in), the RGB chart and the auto-colour LUTs. */
@RunWith(RobolectricTestRunner::class)
class ChromaRenderTest {

    /**
     * The colour lambda receives only the flat pixel index, not x and y.
     */
    private fun bitmap(width: Int, height: Int, colour: (Int) -> Int): Bitmap =
        Bitmap.createBitmap(IntArray(width * height) { colour(it) }, width, height, Bitmap.Config.ARGB_8888)

    /**
     * BT.709 luma weights applied directly to the 8-bit sRGB values, used only to compare
     * brightness.
     */
    private fun luma(argb: Int) = 0.2126 * Color.red(argb) + 0.7152 * Color.green(argb) + 0.0722 * Color.blue(argb)

    private fun pixels(bitmap: Bitmap) = ChromaBitmapSmokeAssets.bitmapToArgb(bitmap)

    @Test
    fun renderFollowsTheParametersAndKeepsAlpha() {
        // In the 4×3 image, pixel 0 has alpha 90 and the rest are opaque. Red rises by 15 and blue
        // falls by 10 per pixel, so pixel 11 is rgb(205, 90, 90). In the 5×2 image, green runs
        // from 120 to 210.
        val images = listOf(
            bitmap(4, 3) { Color.argb(if (it == 0) 90 else 255, 40 + it * 15, 90, 200 - it * 10) },
            bitmap(5, 2) { Color.argb(255, 200, 120 + it * 10, 30) },
        )
        for (source in images) {
            val plain = ChromaBitmapProcessor.processBitmapSrgbSmoke(source)
            val brighter = ChromaBitmapProcessor.processBitmapSrgbSmoke(source, NativeBridge.ProcessParams(exposure = 1f))
            val grey = ChromaBitmapProcessor.processBitmapSrgbSmoke(source, NativeBridge.ProcessParams(saturation = -1f))
            for (result in listOf(plain, brighter, grey)) {
                // Every render must report Ok with an empty warning and diagnostics that are ok.
                assertEquals(ChromaStatus.Kind.Ok.code, result.status)
                assertEquals("", result.warning)
                assertTrue(result.processDiagnostics!!.ok)
            }
            val input = pixels(source)
            val neutral = pixels(plain.outputBitmap!!)
            val bright = pixels(brighter.outputBitmap!!)
            val greyed = pixels(grey.outputBitmap!!)
            for (i in input.indices) {
                // With default params the red channel must stay within 1 of the input.
                assertTrue(Math.abs(Color.red(neutral[i]) - Color.red(input[i])) <= 1)
                // Exposure 1 must raise luma by more than 10 on the 0..255 scale at every pixel.
                assertTrue(luma(bright[i]) > luma(neutral[i]) + 10)
                // Saturation -1 must make R, G and B equal within 1.
                assertTrue(Math.abs(Color.red(greyed[i]) - Color.green(greyed[i])) <= 1)
                assertTrue(Math.abs(Color.blue(greyed[i]) - Color.green(greyed[i])) <= 1)
                // Alpha is copied through, including pixel 0's partial alpha of 90.
                assertEquals(Color.alpha(input[i]), Color.alpha(bright[i]))
            }
            // Every HSL band desaturated greys too; a faded-film tone curve lifts blacks and lowers whites.
            val bandGrey = pixels(ChromaBitmapProcessor.processBitmapSrgbSmoke(
                source, NativeBridge.ProcessParams(hslBandSaturation = List(8) { -1f }),
            ).outputBitmap!!)
            val faded = pixels(ChromaBitmapProcessor.processBitmapSrgbSmoke(
                source, NativeBridge.ProcessParams(toneCurves = ChromaToneCurveSet.fadedFilm()),
            ).outputBitmap!!)
            for (i in input.indices) {
                // Setting all eight band saturations to -1 must also equalise red and blue.
                assertTrue(Math.abs(Color.red(bandGrey[i]) - Color.blue(bandGrey[i])) <= 1)
                for (channel in listOf(Color.red(faded[i]), Color.green(faded[i]), Color.blue(faded[i]))) {
                    // The faded-film curves keep every channel between 50 and 218, so no channel
                    // reaches pure black or white.
                    assertTrue(channel in 50..218)
                }
            }
            // The diagnostics average the output: brighter output, higher mean linear light and L*.
            assertTrue(brighter.processDiagnostics!!.averageRgbLinear[1] > plain.processDiagnostics!!.averageRgbLinear[1])
            // averageRgbLinear[1] is the green mean and averageLabD65[0] is L*, and both must rise
            // with exposure.
            assertTrue(brighter.processDiagnostics!!.averageLabD65[0] > plain.processDiagnostics!!.averageLabD65[0])
        }
    }

    @Test
    fun renderRefusesTooManyPixelsAndWideGamutWithItsReason() {
        val source = bitmap(4, 3) { Color.rgb(120, 60, 30) }
        // 4 × 3 = 12 pixels is one over the limit of 11, so the render is refused before any
        // processing.
        val tooBig = ChromaBitmapProcessor.processBitmapSrgbSmoke(source, maxPixels = 11)
        assertEquals(ChromaStatus.Kind.UnsupportedFormat.code, tooBig.status)
        assertNull(tooBig.outputBitmap)
        assertNull(tooBig.processDiagnostics)
        // The warning must match the text built from the same limit.
        assertEquals(ChromaImportWarnings.bitmapPixelLimit(11), tooBig.warning)

        // A Display P3 bitmap is refused, but its source diagnostics are still filled in and mark
        // it wide gamut.
        val p3 = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888, true, ColorSpace.get(ColorSpace.Named.DISPLAY_P3))
        val wide = ChromaBitmapProcessor.processBitmapSrgbSmoke(p3)
        assertEquals(ChromaStatus.Kind.UnsupportedFormat.code, wide.status)
        assertNull(wide.outputBitmap)
        assertTrue(wide.sourceDiagnostics.isWideGamut)
        assertEquals(ChromaImportWarnings.unsupportedWideGamutSource(), wide.warning)
    }

    @Test
    fun referenceChartRenderedNeutralStaysInTheLowDeltaEBand() {
        val rendered = ChromaBitmapProcessor.processBitmapSrgbSmoke(ChromaBitmapSmokeAssets.referenceChartBitmap())
        // With controlsNeutral true, the analysis reports whether the output matches the identity
        // baseline.
        val neutral = ChromaBitmapSmokeAssets.analyzeRgbChartBitmap(rendered.outputBitmap, controlsNeutral = true)!!
        assertEquals(true, neutral.identityBaselineAligned)
        assertEquals("low", RgbChartDiagnostics.deltaE76SmokeBand(neutral.maxDeltaE76))

        val warmed = ChromaBitmapProcessor.processBitmapSrgbSmoke(
            ChromaBitmapSmokeAssets.referenceChartBitmap(),
            NativeBridge.ProcessParams(temperature = 0.8f),
        )
        val graded = ChromaBitmapSmokeAssets.analyzeRgbChartBitmap(warmed.outputBitmap, controlsNeutral = false)!!
        // With controlsNeutral false, the baseline flag is null instead of false.
        assertNull(graded.identityBaselineAligned)
        // Temperature 0.8 must move at least one patch by ΔE76 2.0 or more.
        assertTrue(graded.maxDeltaE76 >= 2.0)
    }

    /** A planar [3, D, D, D] cube whose entries are f(r, g, b) per channel. */
    private fun cube(dim: Int, f: (Float, Float, Float) -> FloatArray): FloatArray {
        // The layout is channel-major: three planes of dim³ cells, with r fastest, then g, then b.
        // For dim 5, (r 1, g 2, b 3) is cell (3·5+2)·5+1 = 86, and its green value is at 125 + 86
        // = 211.
        val voxels = dim * dim * dim
        val lut = FloatArray(3 * voxels)
        for (b in 0 until dim) for (g in 0 until dim) for (r in 0 until dim) {
            // Lattice coordinates are k / (dim − 1), so for dim 5 they are 0, 0.25, 0.5, 0.75 and
            // 1.
            val rgb = f(r / (dim - 1f), g / (dim - 1f), b / (dim - 1f))
            val cell = (b * dim + g) * dim + r
            for (c in 0 until 3) lut[c * voxels + cell] = rgb[c]
        }
        return lut
    }

    @Test
    fun autoColorLutIsTheWeightedBasisAppliedTrilinearly() {
        val dim = 5
        // The identity cube returns its input, and the swapped cube exchanges red and blue.
        val identity = cube(dim) { r, g, b -> floatArrayOf(r, g, b) }
        val swapped = cube(dim) { r, g, b -> floatArrayOf(b, g, r) }
        val width = 3
        val height = 2
        // Three-by-two pixels as 18 interleaved RGB bytes with no alpha. Values above 127 are
        // written through toByte and read back with and 0xFF.
        val input = byteArrayOf(10, 100, (200).toByte(), 0, 50, 100, (255).toByte(), 0, 0, 64, 64, 64, 1, 2, 3, (128).toByte(), 20, 90)
        // Weights 1 and 0 give the identity back; half and half average the two cubes.
        val same = NativeBridge.applyAutoColorLutSrgbByte(input, width, height, identity + swapped, 2, dim, floatArrayOf(1f, 0f))
        // The basis is the two cubes concatenated, with count 2 and weights (1, 0). The identity
        // cube must then reproduce the bytes exactly, with no tolerance.
        assertTrue(same.contentEquals(input))
        val mixed = NativeBridge.applyAutoColorLutSrgbByte(input, width, height, identity + swapped, 2, dim, floatArrayOf(0.5f, 0.5f))
        for (i in 0 until width * height) {
            val r = input[i * 3].toInt() and 0xFF
            val b = input[i * 3 + 2].toInt() and 0xFF
            // Half of each cube sends both red and blue to their average. Pixel 0 has r 10 and b
            // 200, so both become 105 ± 1.
            assertEquals((r + b) / 2.0, (mixed[i * 3].toInt() and 0xFF).toDouble(), 1.0)
            assertEquals((r + b) / 2.0, (mixed[i * 3 + 2].toInt() and 0xFF).toDouble(), 1.0)
        }
        // A 1-D basis is applied per channel before the cube: here it inverts every channel.
        val invert = floatArrayOf(1f, 0f, 1f, 0f, 1f, 0f)
        // The extra arguments are the 1-D basis, its count of 1, its two entries per channel and
        // its weight. The pair (1, 0) per channel maps 0 to 1 and 1 to 0, then the identity cube
        // is applied.
        val inverted = NativeBridge.applyAutoColorLutSrgbByte(
            input, width, height, identity, 1, dim, floatArrayOf(1f), invert, 1, 2, floatArrayOf(1f),
        )
        // Each byte must become exactly 255 minus itself.
        for (i in input.indices) assertEquals(255 - (input[i].toInt() and 0xFF), inverted[i].toInt() and 0xFF)
    }

    @Test
    fun fusedLutRenderUsesTheFusedCube() {
        val dim = 9
        // Red runs from 0 to 240 in steps of 16, green falls from 200 by 10, and blue stays 60.
        val source = bitmap(4, 4) { Color.rgb(it * 16, 200 - it * 10, 60) }
        // FusedAutoColorLut wraps one cube that is already mixed, so no basis weights are passed.
        val identity = NativeBridge.FusedAutoColorLut(cube(dim) { r, g, b -> floatArrayOf(r, g, b) }, dim)
        val swapped = NativeBridge.FusedAutoColorLut(cube(dim) { r, g, b -> floatArrayOf(b, g, r) }, dim)
        val same = ChromaBitmapProcessor.processBitmapSrgbSmoke(source, autoColorLut = identity)
        val swap = ChromaBitmapProcessor.processBitmapSrgbSmoke(source, autoColorLut = swapped)
        assertNotNull(same.outputBitmap)
        val input = pixels(source)
        val kept = pixels(same.outputBitmap!!)
        val moved = pixels(swap.outputBitmap!!)
        for (i in input.indices) {
            assertEquals(Color.red(input[i]).toDouble(), Color.red(kept[i]).toDouble(), 1.0)
            // Through the swapped cube, output red must equal input blue and output blue must
            // equal input red, within 1.
            assertEquals(Color.blue(input[i]).toDouble(), Color.red(moved[i]).toDouble(), 1.0)
            assertEquals(Color.red(input[i]).toDouble(), Color.blue(moved[i]).toDouble(), 1.0)
        }
    }
}
