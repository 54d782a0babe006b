/*
 * Builds a text summary of an imported bitmap's smoke-processing readiness. It pairs each raw
 * value with a label and checks the bitmap's process-block status against a separately supplied
 * processing status.
 */
package cn.garleria.sdk

/**
 * Plain-text summary of an imported bitmap's smoke-processing state.
 */
object ChromaImportSummary {

    data class Summary(
        val canProcessSrgbSmoke: Boolean,
        val canProcessSrgbSmokeLabel: String,
        val processBlockStatusLabel: String,
        val processBlockReasonLabel: String,
        val statusAligned: Boolean,
        val statusAlignedLabel: String,
        val statusAlignmentReasonLabel: String,
    )

    fun summarize(
        input: ChromaImageImporter.ImportedBitmapSmokeInput,
        processingStatus: Int,
    ): Summary {
        /**
         * The alignment's aligned flag and reason each appear twice in the Summary: once raw and
         * once as a display label.
         */
        val alignment = ProcessingStatusAlignment.evaluate(input.processBlockStatus, processingStatus)
        return Summary(
            input.canProcessSrgbSmoke,
            ChromaDiagnosticLabels.booleanLabel(input.canProcessSrgbSmoke),
            ChromaStatus.label(input.processBlockStatus),
            ChromaDiagnosticLabels.ifEmptyLabel(input.processBlockReason),
            alignment.aligned,
            ChromaDiagnosticLabels.booleanLabel(alignment.aligned),
            ChromaDiagnosticLabels.ifEmptyLabel(alignment.reason),
        )
    }
}
