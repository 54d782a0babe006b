/*
 * Holds the telemetry record of one auto-color run and serializes it as a single JSON line whose
 * keys always come in the same fixed order. toJsonLine calls the StringBuilder appenders in turn
 * and puts a comma between each field. The success factory stamps the event time from an
 * epoch-millisecond clock and derives fallbackReason from a predictor tag prefix. The failure
 * factory stamps the time the same way, uses the mode's error tag as the predictor tag and leaves
 * the safety rules empty.
 */
package cn.garleria.sdk

import java.time.Instant

data class ChromaAutoColorTelemetryEvent(
    val schemaVersion: Int = SCHEMA_VERSION,
    val eventIso8601: String,
    val mode: ChromaAutoColorMode,
    val predictorTag: String,
    val latencyMs: Long,
    val success: Boolean,
    val safetyRules: List<String>,
    val fallbackReason: String?,
    val failureReason: String?,
    val imageWidth: Int,
    val imageHeight: Int,
) {
    /** Serializes this event as a single-line JSON object. */
    fun toJsonLine(): String {
        // 256 is only an initial capacity hint; the builder grows if an event needs more
        // characters.
        val builder = StringBuilder(256)
        builder.append('{')
        builder.appendNumber("schema_version", schemaVersion)
        builder.appendComma()
        builder.appendString("event_iso8601", eventIso8601)
        builder.appendComma()
        builder.appendString("mode", mode.name)
        builder.appendComma()
        builder.appendString("predictor_tag", predictorTag)
        builder.appendComma()
        builder.appendLong("latency_ms", latencyMs)
        builder.appendComma()
        builder.appendBoolean("success", success)
        builder.appendComma()
        builder.appendStringArray("safety_rules", safetyRules)
        builder.appendComma()
        builder.appendNullableString("fallback_reason", fallbackReason)
        builder.appendComma()
        builder.appendNullableString("failure_reason", failureReason)
        builder.appendComma()
        builder.appendNumber("image_width", imageWidth)
        builder.appendComma()
        builder.appendNumber("image_height", imageHeight)
        return builder.append('}').toString()
    }

    companion object {
        /**
         * Default for schemaVersion, and it is written first in every JSON line.
         */
        const val SCHEMA_VERSION = 1

        private const val CNN_FALLBACK_PREFIX = "cnn_fallback_"

        /**
         * Instant.toString gives ISO-8601 UTC, so clockMs 0 becomes "1970-01-01T00:00:00Z". toList
         * copies the safety rules, so later changes to the caller's list do not reach the event.
         */
        internal fun success(
            clockMs: Long,
            mode: ChromaAutoColorMode,
            predictorTag: String,
            latencyMs: Long,
            safetyRules: List<String>,
            imageWidth: Int,
            imageHeight: Int,
        ): ChromaAutoColorTelemetryEvent = ChromaAutoColorTelemetryEvent(
            eventIso8601 = Instant.ofEpochMilli(clockMs).toString(),
            mode = mode,
            predictorTag = predictorTag,
            latencyMs = latencyMs,
            success = true,
            safetyRules = safetyRules.toList(),
            fallbackReason = if (predictorTag.startsWith(CNN_FALLBACK_PREFIX)) {
                // A tag of "cnn_fallback_xyz" gives fallback reason "xyz". A tag that is exactly
                // the prefix gives an empty string, not null.
                predictorTag.removePrefix(CNN_FALLBACK_PREFIX)
            } else {
                // Tags without the prefix leave fallback_reason as JSON null.
                null
            },
            failureReason = null,
            imageWidth = imageWidth,
            imageHeight = imageHeight,
        )

        /**
         * The predictor tag comes from errorTag, so CLOUD_VLM records "cloud_vlm:error".
         * safety_rules is serialized as [] and fallback_reason as null.
         */
        internal fun failure(
            clockMs: Long,
            mode: ChromaAutoColorMode,
            latencyMs: Long,
            failureReason: String,
            imageWidth: Int,
            imageHeight: Int,
        ): ChromaAutoColorTelemetryEvent = ChromaAutoColorTelemetryEvent(
            eventIso8601 = Instant.ofEpochMilli(clockMs).toString(),
            mode = mode,
            predictorTag = mode.errorTag(),
            latencyMs = latencyMs,
            success = false,
            safetyRules = emptyList(),
            fallbackReason = null,
            failureReason = failureReason,
            imageWidth = imageWidth,
            imageHeight = imageHeight,
        )
    }
}
