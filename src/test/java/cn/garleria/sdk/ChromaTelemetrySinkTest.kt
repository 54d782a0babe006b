/*
 * Writes auto-colour telemetry events as one JSON object per line to a file and reads them back. A
 * success event and a failure event must come out as separate lines. The checks cover the ISO-8601
 * time, the fallback reason taken from the predictor tag, the safety rules, escaped failure text
 * and the schema version. A second test caps the file size so that the next write moves the old
 * content to a .rotated file. close is called before reading so the output is complete.
 */
package cn.garleria.sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The JSON-lines telemetry sink. */
@RunWith(RobolectricTestRunner::class)
class ChromaTelemetrySinkTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun sinkWritesOneJsonLinePerEvent() {
        // The telemetry directory does not exist yet, and the sink must still produce the file
        // inside it.
        val file = File(folder.root, "telemetry/auto_color.jsonl")
        val sink = JsonlFileChromaAutoColorTelemetrySink(file)
        // Timestamp 0 prints as the Unix epoch. The cnn_fallback_ prefix is removed, leaving
        // IllegalStateException as the fallback reason.
        sink.record(ChromaAutoColorTelemetryEvent.success(0L, ChromaAutoColorMode.ON_DEVICE_CNN,
            "cnn_fallback_IllegalStateException", 12L, listOf("StepQuantisation"), 64, 48))
        // The quotes and newline in the reason are escaped by JSON, so the event still takes one
        // line and reads back unchanged.
        sink.record(ChromaAutoColorTelemetryEvent.failure(1000L, ChromaAutoColorMode.CLOUD_VLM, 5L,
            "bad \"reply\"\nline", 64, 48))
        sink.close()

        val lines = file.readLines()
        assertEquals(2, lines.size)
        val ok = JSONObject(lines[0])
        assertEquals("1970-01-01T00:00:00Z", ok.getString("event_iso8601"))
        assertEquals("IllegalStateException", ok.getString("fallback_reason"))
        assertEquals("StepQuantisation", ok.getJSONArray("safety_rules").getString(0))
        // A success event writes failure_reason as JSON null.
        assertTrue(ok.isNull("failure_reason"))
        val failed = JSONObject(lines[1])
        assertFalse(failed.getBoolean("success"))
        // A failure event gets its predictor tag from its mode name plus :error.
        assertEquals("cloud_vlm:error", failed.getString("predictor_tag"))
        assertEquals("bad \"reply\"\nline", failed.getString("failure_reason"))
        assertEquals(1, failed.getInt("schema_version"))
    }

    @Test
    fun sinkRotatesAnOversizedFile() {
        val file = File(folder.root, "t.jsonl")
        // A 10-byte cap is smaller than one event line.
        val sink = JsonlFileChromaAutoColorTelemetrySink(file, maxBytes = 10)
        val event = ChromaAutoColorTelemetryEvent.success(0L, ChromaAutoColorMode.IDENTITY, "identity", 1L, emptyList(), 1, 1)
        sink.record(event)
        sink.record(event)
        sink.close()
        assertEquals(1, file.readLines().size)
        // The second write moved the first line into the .rotated file and left a single line in
        // the main file.
        assertEquals(listOf(event.toJsonLine()), File(folder.root, "t.jsonl.rotated").readLines())
    }
}
