/*
 * Callback that receives telemetry events; as a fun interface, a lambda can implement it.
 */
package cn.garleria.sdk

fun interface ChromaAutoColorTelemetrySink {
    fun record(event: ChromaAutoColorTelemetryEvent)
}
