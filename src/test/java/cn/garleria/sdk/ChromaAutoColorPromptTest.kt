/*
 * Checks the text and JSON that ChromaAutoColorPrompt builds for the cloud job. The user prompt
 * lists the context statistics, then optional EXIF entries in insertion order and optional
 * few-shot examples as JSON lines. messagesJson wraps the system prompt and a user turn carrying
 * the image and the text.
 */
package cn.garleria.sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The prompt builder of the cloud auto-colour job. */
@RunWith(RobolectricTestRunner::class)
class ChromaAutoColorPromptTest {

    /**
     * Element i holds i/20, so each statistic is recognisable in the prompt: P50 prints as 0.1000
     * (element 2) and OkLCh hue as 0.9000 (element 18).
     */
    private val context = ChromaAutoColorContext.fromFloatArray(FloatArray(19) { it / 20f })

    @Test
    fun userPromptCarriesStatisticsExifAndExamples() {
        val prompt = ChromaAutoColorPrompt.userPrompt(
            context,
            permittedExif = linkedMapOf("Make" to "Acme", "ISOSpeedRatings" to "200"),
            fewShot = ChromaAutoColorPrompt.DEFAULT_FEW_SHOT.take(1),
        )
        assertTrue(prompt.contains("  - P50 (中位数): 0.1000\n"))
        assertTrue(prompt.contains("  - OkLCh hue (度): 0.9000\n"))
        assertTrue(prompt.contains("  - Make: Acme\n  - ISOSpeedRatings: 200\n"))
        // The single few-shot example is the only line starting with a brace and must parse as
        // JSON holding a scene and its params.
        val example = JSONObject(prompt.lines().single { it.startsWith("{") })
        assertEquals("portrait", example.getString("scene"))
        assertEquals(0.3f, ChromaAutoColorParams.fromVlmJson(example.getJSONObject("params")).exposure, 0f)

        val plain = ChromaAutoColorPrompt.userPrompt(context)
        // Without EXIF or examples the prompt has neither the EXIF section nor any JSON.
        assertFalse(plain.contains("EXIF"))
        assertFalse(plain.contains("{"))
    }

    @Test
    fun messagesAreSystemThenUserWithImageAndText() {
        // The image goes in already base64-encoded and comes out behind a JPEG data URL prefix.
        val messages = ChromaAutoColorPrompt.messagesJson("describe", "QUJD")
        assertEquals(2, messages.length())
        val system = messages.getJSONObject(0)
        assertEquals("system", system.getString("role"))
        assertEquals(ChromaAutoColorPrompt.systemPrompt(), system.getString("content"))
        val content = messages.getJSONObject(1).getJSONArray("content")
        assertEquals("data:image/jpeg;base64,QUJD",
            content.getJSONObject(0).getJSONObject("image_url").getString("url"))
        assertEquals("describe", content.getJSONObject(1).getString("text"))
        assertTrue(ChromaAutoColorPrompt.systemPrompt().startsWith("你是一位"))
    }
}
