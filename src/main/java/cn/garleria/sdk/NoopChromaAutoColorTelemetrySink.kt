/*
 * A telemetry sink that discards every event it receives.
 */
package cn.garleria.sdk

object NoopChromaAutoColorTelemetrySink : ChromaAutoColorTelemetrySink {
    override fun record(event: ChromaAutoColorTelemetryEvent) = Unit
}
