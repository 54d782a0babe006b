/*
 * Runs the on-device CNN, cloud vision-model, LUT and skin-retouch engines end to end on synthetic
 * bitmaps under Robolectric. Each test builds its images with the image helper, runs one engine
 * and then checks the direction of the result rather than exact numbers. A dark image must get
 * positive exposure and a bright one negative. A warm image must get a LUT that narrows its
 * red-blue gap, and an isolated dark pixel must be pulled towards its neighbours. The cloud test
 * starts a local VisionChatServer, points the client at its base URL and closes the server when
 * the block ends.
 */
package cn.garleria.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import cn.garleria.host.VisionChatServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 7, jobs 1-4: the ONNX, cloud, LUT and skin-retouch calls of the library, on the shipped models. */
@RunWith(RobolectricTestRunner::class)
class ChromaModelJobsTest {
    /**
     * The application context is what the fromAsset loaders use to open the model assets.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun onDeviceCnnAdviceRunsTheModelThroughTheNativeStages() {
        val advisor = ChromaAutoColorAdvisor.create(context)
        // In the dark gradient, red runs from 20 to 35 across the 64 columns because x / 4 gives 0
        // to 15, with green 30 and blue 50. In the bright image, blue runs from 180 to 187 down
        // the 64 rows.
        val dark = advisor.advise(image(64, 48) { x, _ -> Color.rgb(20 + x / 4, 30, 50) }, ChromaAutoColorMode.ON_DEVICE_CNN).getOrThrow()
        val bright = advisor.advise(image(48, 64) { _, y -> Color.rgb(200, 195, 180 + y / 8) }, ChromaAutoColorMode.ON_DEVICE_CNN).getOrThrow()

        assertEquals("cnn:linear_stats_v1", dark.predictorTag)
        assertEquals("cnn:linear_stats_v1", bright.predictorTag)
        // the 60-wide head went through gate, clamp and halo metrics
        assertNotNull(dark.stageDiagnostics?.haloMetrics)
        assertNotNull(dark.stageDiagnostics?.paramsPreProtector60)
        // Only the signs are checked: the low-luminance input must be lifted and the
        // high-luminance one pulled down.
        assertTrue(dark.params40.exposure > 0f)
        assertTrue(bright.params40.exposure < 0f)
    }

    @Test
    fun cloudAdviceComesFromTheVisionModelServer() {
        // Because of use, the server is closed even when an assertion inside the block throws.
        VisionChatServer("glm-4.5v").use { server ->
            val client = ChromaAutoColorGlmClient("test-key", server.baseUrl(), "glm-4.5v")
            val advisor = ChromaAutoColorAdvisor(cloudEngine = ChromaAutoColorEngine(client))
            // The advisor is given only a cloud engine, and adviseCloud suspends, so it runs
            // inside runBlocking.
            val dark = runBlocking { advisor.adviseCloud(image(40, 30) { _, _ -> Color.rgb(30, 30, 30) }) }.getOrThrow()
            val bluish = runBlocking {
                // Calling the engine directly returns the raw prediction with its summary, not the
                // advisor's params40 form.
                ChromaAutoColorEngine(client).predictParams(image(30, 40) { x, _ -> Color.rgb(90, 120, 200 + x) })
            }.getOrThrow()

            assertEquals("cloud:glm-4.5v", dark.predictorTag)
            assertTrue(dark.params40.exposure > 0f)
            // Blue runs from 200 to 229 against red 90, and the reply must label the cast cool and
            // push temperature positive.
            assertEquals("cool", bluish.summary.whiteBalanceCast)
            assertTrue(bluish.params.temperature > 0f)
        }
    }

    @Test
    fun lutEnginePredictsFusesAndRenders() {
        // fromAsset returns null when the asset is absent, as the rules test shows, so the !!
        // makes a missing model fail this test.
        val engine = ChromaAutoColorLutEngine.fromAsset(context)!!
        val reddish = image(48, 32) { x, y -> Color.rgb(170 + x, 100 + y, 90) }
        val grey = image(32, 32) { x, _ -> Color.rgb(100 + x, 100 + x, 100 + x) }

        val warmWeights = engine.predictWeights(rgb(reddish), reddish.width, reddish.height)
        val greyWeights = engine.predictWeights(rgb(grey), grey.width, grey.height)
        // The weights hold three 3-D basis entries and two 1-D entries.
        assertEquals(3, warmWeights.w3d.size)
        assertEquals(2, warmWeights.w1d!!.size)
        assertTrue(warmWeights.w3d[1] > 0.2f)
        // The second 3-D weight is above 0.2 for the reddish image but within 0.001 of zero for
        // the neutral grey ramp.
        assertEquals(0f, greyWeights.w3d[1], 1e-3f)

        val lut = engine.fuseLut(warmWeights)
        val out = ChromaBitmapProcessor.processBitmapSrgbSmoke(reddish, autoColorLut = lut).outputBitmap!!
        val before = reddish.getPixel(10, 10)
        val after = out.getPixel(10, 10)
        // At (10, 10) the input is rgb(180, 110, 90), so the red-minus-blue gap of 90 must shrink
        // after the fused LUT is applied.
        assertTrue(Color.red(after) - Color.blue(after) < Color.red(before) - Color.blue(before))
    }

    @Test
    fun skinRetouchSmoothsThroughTheModel() {
        val engine = ChromaSkinRetouchEngine.fromAsset(context)!!
        val flat = image(40, 36) { _, _ -> Color.rgb(200, 150, 120) }
        val spot = image(40, 36) { x, y -> if (x == 20 && y == 18) Color.rgb(90, 40, 30) else Color.rgb(200, 150, 120) }

        val flatOut = engine.retouch(flat)!!
        val spotOut = engine.retouch(spot)!!
        assertEquals(40, spotOut.width)
        assertEquals(36, spotOut.height)
        // On a uniform image, the bottom-right corner pixel must come back unchanged.
        assertEquals(flat.getPixel(39, 35), flatOut.getPixel(39, 35))
        // The single dark pixel at (20, 18) must be raised and its right-hand neighbour lowered,
        // so the spot is blended into its surroundings.
        assertTrue(Color.red(spotOut.getPixel(20, 18)) > 90)
        assertTrue(Color.red(spotOut.getPixel(21, 18)) < 200)
    }

    private fun image(w: Int, h: Int, color: (Int, Int) -> Int): Bitmap {
        // Pixels are filled in row-major order, with index it mapped to x = it % w and y = it / w.
        // For example, with w = 64, index 65 is (1, 1).
        val px = IntArray(w * h) { color(it % w, it / w) }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun rgb(b: Bitmap): FloatArray {
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        // Entry i reads pixel i / 3 and shifts it by 16, 8 or 0 for channel i % 3, giving R, G, B
        // in 0..1 with alpha dropped. For example, i = 4 is the green of pixel 1.
        return FloatArray(px.size * 3) { i -> ((px[i / 3] shr (16 - 8 * (i % 3))) and 0xFF) / 255f }
    }
}
