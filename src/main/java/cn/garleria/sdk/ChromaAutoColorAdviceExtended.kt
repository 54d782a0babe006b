/*
 * Immutable value bundling one auto-color advice result with its safety diagnostics, context,
 * predictor tag and latency.
 */
package cn.garleria.sdk

/**
 * Callers may omit stageDiagnostics, which then stays null; the generated equals and copy cover
 * every property.
 */
data class ChromaAutoColorAdviceExtended(
    val params40: ChromaAutoColorParams40,
    val params13: ChromaAutoColorParams,
    val mode: ChromaAutoColorMode,
    val safety: ChromaAutoColorSafetyDiagnostics,
    val context: ChromaAutoColorContext,
    val predictorTag: String,
    val latencyMs: Long,
    val stageDiagnostics: ChromaAutoColorStageDiagnostics? = null
)
