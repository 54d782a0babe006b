/*
 * Checks the rules the model jobs depend on, rather than their outputs. These cover sidecar
 * manifest parsing for a v2 file, a v1 file and broken JSON, and the fallback to the mean preset
 * when a model or manifest is missing or the head width disagrees. They also cover cloud replies
 * that are not JSON or lack fields, an HTTP error from a wrong model id, and cancellation while a
 * cloud call is waiting. Fake ChromaAutoColorVlmClient objects replace the network client, and
 * every test works on the same flat 32×24 image.
 */
package cn.garleria.sdk

import android.graphics.Bitmap
import android.graphics.Color
import cn.garleria.host.VisionChatServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the model jobs rest on: the sidecar manifest, the 40/60 head, missing models, cloud replies. */
@RunWith(RobolectricTestRunner::class)
class ChromaModelRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The image is one uniform colour, so any difference between tests comes from the predictor
     * setup and not from the content.
     */
    private val image = Bitmap.createBitmap(IntArray(32 * 24) { Color.rgb(120, 110, 100) }, 32, 24, Bitmap.Config.ARGB_8888)

    @Test
    fun manifestParsingPicksNamesAndHead() {
        // In schema 2, input_names supplies the image and stats names in that order. The explicit
        // head_dim of 60 wins over the 40 in output_shape.
        val v2 = OnnxAutoColorPredictor.parseSidecarManifestJson(
            """{"schema_version":2,"checkpoint_tag":"t","input_names":["a","b"],"output_shape":[1,40],"head_dim":60}""",
        )
        assertEquals(listOf("t", "a", "b", 60), listOf(v2.checkpointTag, v2.inputImageName, v2.inputStatsName, v2.headDim))
        // In the older layout, input_image_name sets the image name, and the stats name is not
        // taken from input_names: "y" is ignored and "image_stats" comes back. The head width is
        // read from output_shape, giving 60.
        val v1 = OnnxAutoColorPredictor.parseSidecarManifestJson(
            """{"input_image_name":"img","input_names":["x","y"],"output_shape":[1,60]}""",
        )
        assertEquals(listOf("img", "image_stats", 60), listOf(v1.inputImageName, v1.inputStatsName, v1.headDim))
        // Text that cannot be parsed yields the defaults instead of an exception.
        assertEquals(OnnxAutoColorPredictor.Companion.SidecarManifest.defaults(), OnnxAutoColorPredictor.parseSidecarManifestJson("{not json"))
    }

    @Test
    fun headThatDisagreesWithTheModelFallsBackToTheMeanPreset() {
        // Without its manifest the predictor expects the 40-wide head; the shipped model gives 60.
        val advisor = ChromaAutoColorAdvisor(
            onDeviceCnnPredictor = OnnxAutoColorPredictor.fromAsset(context, manifestName = "absent.manifest.json"),
        )
        // advise still succeeds here; the failure is visible only in the predictor tag and in the
        // preset values.
        val advice = advisor.advise(image, ChromaAutoColorMode.ON_DEVICE_CNN).getOrThrow()
        // The fallback tag carries the simple class name of the exception raised when the 40-wide
        // expectation meets the model's 60-wide output.
        assertEquals("cnn_fallback_IllegalArgumentException", advice.predictorTag)
        assertEquals(ChromaAutoColorParams40.MEAN_PRESET_V2_1000_30EP.hslBandSaturation, advice.params40.hslBandSaturation)
    }

    @Test
    fun missingModelsFallBack() {
        // With the ONNX asset missing, the CNN predictor is still built and the advisor reports
        // the fallback as unavailable. The LUT and skin engines, by contrast, return null from
        // fromAsset.
        val advisor = ChromaAutoColorAdvisor(onDeviceCnnPredictor = OnnxAutoColorPredictor.fromAsset(context, assetName = "absent.onnx"))
        val advice = advisor.advise(image, ChromaAutoColorMode.ON_DEVICE_CNN).getOrThrow()
        assertEquals("cnn_fallback_unavailable", advice.predictorTag)
        assertEquals(ChromaAutoColorParams40.MEAN_PRESET_V2_1000_30EP.hslBandHue, advice.params40.hslBandHue)
        assertNull(ChromaAutoColorLutEngine.fromAsset(context, onnxName = "absent.onnx"))
        assertNull(ChromaSkinRetouchEngine.fromAsset(context, assetName = "absent.onnx"))
    }

    @Test
    fun cloudRepliesOutsideTheSchemaFail() {
        // Runs one prediction against a fixed reply and returns the reason of the
        // ChromaAutoColorException it fails with.
        fun reason(reply: String): String? = runBlocking {
            ChromaAutoColorEngine(FixedReply(reply)).predictParams(image)
        }.exceptionOrNull().let { (it as ChromaAutoColorException).reason }
        // Prose with no JSON gives the generic parse-error constant.
        assertEquals(ChromaAutoColorException.JSON_PARSE_ERROR, reason("I would brighten it a little."))
        // Valid JSON without a params object gives a reason that names the missing params field.
        assertEquals("GLM 响应缺少字段: params", reason("""{"scene_type":"other"}"""))
        // The reply is wrapped in a json code fence and still reaches field validation. Its twelve
        // params lack dehaze, so the reason names dehaze, with a different prefix from the params
        // case.
        assertEquals("VLM 响应缺少字段: dehaze", reason(
            """```json
            {"params":{"exposure":0.1,"contrast":0,"highlights":0,"shadows":0,"whites":0,"blacks":0,
            "temperature":0,"tint":0,"vibrance":0,"saturation":0,"texture":0,"clarity":0}}
            ```""",
        ))
        VisionChatServer("glm-4.5v").use { server ->
            val wrongModel = ChromaAutoColorGlmClient("test-key", server.baseUrl(), "other-model")
            val failure = runBlocking { ChromaAutoColorEngine(wrongModel).predictParams(image) }.exceptionOrNull()
            assertTrue(failure is ChromaAutoColorException && failure.reason.contains("404"))
        }
    }

    @Test
    fun cancellingThePredictionWhileTheCloudCallWaitsEndsItCancelled() = runBlocking {
        // The deferred completes once the fake client is inside call, so the cancel hits the
        // running request and not the launch.
        val calling = CompletableDeferred<Unit>()
        val waiting = object : ChromaAutoColorVlmClient {
            override val modelId = "waiting"
            override suspend fun call(messages: JSONArray): String {
                calling.complete(Unit)
                // The call suspends until it is cancelled and never returns a reply.
                awaitCancellation()
            }
        }
        var outcome: Result<ChromaAutoColorPrediction>? = null
        val job = launch { outcome = ChromaAutoColorEngine(waiting).predictParams(image) }
        calling.await()
        job.cancelAndJoin()
        assertTrue(job.isCancelled)
        // outcome stays null, so the cancellation was not caught and turned into a failure Result;
        // the job ends cancelled instead.
        assertNull(outcome)
    }

    /**
     * Returns the same text whatever messages it is sent.
     */
    private class FixedReply(private val reply: String) : ChromaAutoColorVlmClient {
        override val modelId = "fixed"
        override suspend fun call(messages: JSONArray): String = reply
    }
}
