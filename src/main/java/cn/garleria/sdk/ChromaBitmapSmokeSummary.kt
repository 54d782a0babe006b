/*
 * Turns a bitmap smoke result into display strings for a summary. The status, the output
 * dimensions, the warning and the source color diagnostics are each mapped through their own label
 * helper.
 */
package cn.garleria.sdk

object ChromaBitmapSmokeSummary {

    data class Summary(
        val statusLabel: String,
        val outputDimensionsLabel: String,
        val hasWarning: Boolean,
        val warningLabel: String,
        val sourceColorSummary: ChromaSourceColor.Summary,
    )

    fun summarize(result: ChromaBitmapProcessor.BitmapSmokeResult): Summary {
        val outputBitmap = result.outputBitmap
        return Summary(
            statusLabel = ChromaStatus.label(result.status),
            outputDimensionsLabel = if (outputBitmap == null) {
                // Without an output bitmap the dimensions show n/a; otherwise a 640 by 480 bitmap
                // reads "640 x 480". An empty warning string counts as no warning: hasWarning is
                // false and the label becomes n/a.
                ChromaDiagnosticLabels.notAvailableLabel()
            } else {
                ChromaDiagnosticLabels.dimensionsLabel(outputBitmap.width, outputBitmap.height)
            },
            hasWarning = result.warning.isNotEmpty(),
            warningLabel = ChromaDiagnosticLabels.ifEmptyLabel(result.warning),
            sourceColorSummary = ChromaSourceColor.summarize(result.sourceDiagnostics),
        )
    }
}
