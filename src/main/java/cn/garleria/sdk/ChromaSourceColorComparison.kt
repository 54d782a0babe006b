/*
 * Compares an expected and an actual set of source-colour diagnostics field by field and records
 * an "old -> new" text for each mismatch. The result counts as aligned only when no compared field
 * differs. Labels come from ChromaStatus, ChromaSourceColor and ChromaDiagnosticLabels, so the
 * mismatch texts read the same as the summaries.
 */
package cn.garleria.sdk

object ChromaSourceColorComparison {
    data class Summary(
        val aligned: Boolean,
        val alignedLabel: String,
        val reasonLabel: String,
    )

    fun compare(
        expected: NativeBridge.SourceColorDiagnostics,
        actual: NativeBridge.SourceColorDiagnostics,
    ): Summary {
        /**
         * The order of the checks below fixes the order of the reasons: status, source, platform
         * and bitmap come first, then the three booleans.
         */
        val reasons = mutableListOf<String>()
        if (expected.status != actual.status) {
            reasons += "status ${ChromaStatus.label(expected.status)} -> ${ChromaStatus.label(actual.status)}"
        }
        if (expected.sourceColorKind != actual.sourceColorKind) {
            reasons += "source ${ChromaSourceColor.sourceKindLabel(expected.sourceColorKind)} -> ${ChromaSourceColor.sourceKindLabel(actual.sourceColorKind)}"
        }
        if (expected.platformColorSpace != actual.platformColorSpace) {
            reasons += "platform ${ChromaSourceColor.platformColorLabel(expected.platformColorSpace)} -> ${ChromaSourceColor.platformColorLabel(actual.platformColorSpace)}"
        }
        if (expected.bitmapConfig != actual.bitmapConfig) {
            reasons += "bitmap ${ChromaSourceColor.bitmapConfigLabel(expected.bitmapConfig)} -> ${ChromaSourceColor.bitmapConfigLabel(actual.bitmapConfig)}"
        }
        if (expected.isSrgb != actual.isSrgb) {
            reasons += "sRGB ${ChromaDiagnosticLabels.booleanLabel(expected.isSrgb)} -> ${ChromaDiagnosticLabels.booleanLabel(actual.isSrgb)}"
        }
        if (expected.isWideGamut != actual.isWideGamut) {
            reasons += "wide gamut ${ChromaDiagnosticLabels.booleanLabel(expected.isWideGamut)} -> ${ChromaDiagnosticLabels.booleanLabel(actual.isWideGamut)}"
        }
        if (expected.assumedSrgb != actual.assumedSrgb) {
            reasons += "assumed sRGB ${ChromaDiagnosticLabels.booleanLabel(expected.assumedSrgb)} -> ${ChromaDiagnosticLabels.booleanLabel(actual.assumedSrgb)}"
        }
        /**
         * An empty list means all seven compared fields are equal. The reason then shows the
         * not-available label rather than an empty string.
         */
        return if (reasons.isEmpty()) {
            Summary(
                aligned = true,
                alignedLabel = ChromaDiagnosticLabels.booleanLabel(true),
                reasonLabel = ChromaDiagnosticLabels.notAvailableLabel(),
            )
        } else {
            // Reasons are joined with "; ". For example, if only wide gamut and assumed sRGB
            // differ, the result is "wide gamut A -> B; assumed sRGB C -> D", using the boolean
            // labels.
            Summary(
                aligned = false,
                alignedLabel = ChromaDiagnosticLabels.booleanLabel(false),
                reasonLabel = reasons.joinToString(separator = "; "),
            )
        }
    }
}
