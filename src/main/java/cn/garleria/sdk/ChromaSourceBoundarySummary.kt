/*
 * Turns an optional native boundary result into display strings for a diagnostics view, plus a raw
 * replacement flag. A null result gives an unavailable summary: every boolean label is false and
 * the status is not available. A present result copies its boundary diagnostics into labels. The
 * replacement verdict is left to ChromaSourceBoundaryReadiness, so the reason shown matches the
 * first check that fails there.
 */
package cn.garleria.sdk

object ChromaSourceBoundarySummary {
    fun summarize(
        result: NativeBridge.ImageSourceToWorkingSpaceResult?,
        unavailableReason: String = "",
    ): Summary {
        if (result == null) {
            // An empty caller reason falls back to a generic message. The same reason fills both
            // the unavailable-reason label and the replacement-reason label.
            val reason = unavailableReason.ifEmpty { "profile boundary diagnostics unavailable" }
            return Summary(
                available = false,
                availableLabel = ChromaDiagnosticLabels.booleanLabel(false),
                unavailableReasonLabel = ChromaDiagnosticLabels.ifEmptyLabel(reason),
                statusLabel = ChromaDiagnosticLabels.notAvailableLabel(),
                okLabel = ChromaDiagnosticLabels.booleanLabel(false),
                usedIccTransformLabel = ChromaDiagnosticLabels.booleanLabel(false),
                usedScalarFallbackLabel = ChromaDiagnosticLabels.booleanLabel(false),
                unsupportedSourceLabel = ChromaDiagnosticLabels.booleanLabel(false),
                canReplaceDemoEmbeddedIccFallback = false,
                canReplaceDemoEmbeddedIccFallbackLabel = ChromaDiagnosticLabels.booleanLabel(false),
                replacementReasonLabel = ChromaDiagnosticLabels.ifEmptyLabel(reason),
            )
        }

        // Readiness is evaluated once and reused for both the raw flag and its label, so the two
        // cannot disagree.
        val readiness = ChromaSourceBoundaryReadiness.evaluate(result)
        return Summary(
            available = true,
            availableLabel = ChromaDiagnosticLabels.booleanLabel(true),
            unavailableReasonLabel = ChromaDiagnosticLabels.ifEmptyLabel(""),
            statusLabel = ChromaStatus.label(result.status),
            okLabel = ChromaDiagnosticLabels.booleanLabel(result.boundaryDiagnostics.ok),
            usedIccTransformLabel = ChromaDiagnosticLabels.booleanLabel(result.boundaryDiagnostics.usedIccTransform),
            usedScalarFallbackLabel = ChromaDiagnosticLabels.booleanLabel(result.boundaryDiagnostics.usedScalarFallback),
            unsupportedSourceLabel = ChromaDiagnosticLabels.booleanLabel(result.boundaryDiagnostics.unsupportedSource),
            canReplaceDemoEmbeddedIccFallback = readiness.canReplaceDemoEmbeddedIccFallback,
            canReplaceDemoEmbeddedIccFallbackLabel = ChromaDiagnosticLabels.booleanLabel(
                readiness.canReplaceDemoEmbeddedIccFallback,
            ),
            replacementReasonLabel = ChromaDiagnosticLabels.ifEmptyLabel(readiness.reason),
        )
    }

    /**
     * Only available and canReplaceDemoEmbeddedIccFallback stay booleans. Every other field is a
     * ready-made label string.
     */
    data class Summary(
        val available: Boolean,
        val availableLabel: String,
        val unavailableReasonLabel: String,
        val statusLabel: String,
        val okLabel: String,
        val usedIccTransformLabel: String,
        val usedScalarFallbackLabel: String,
        val unsupportedSourceLabel: String,
        val canReplaceDemoEmbeddedIccFallback: Boolean,
        val canReplaceDemoEmbeddedIccFallbackLabel: String,
        val replacementReasonLabel: String,
    )
}
