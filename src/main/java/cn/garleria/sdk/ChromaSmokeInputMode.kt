/*
 * Picks the smoke-test input mode. A null imported bitmap means the built-in RGB reference chart
 * is shown and analyzed. Otherwise the picked input is shown.
 */
package cn.garleria.sdk

object ChromaSmokeInputMode {
    fun summarize(importedInput: ChromaImageImporter.ImportedBitmapSmokeInput?): Summary {
        // The chart flag and the analysis flag both come from this one null check, so they always
        // agree.
        val usesReferenceChart = importedInput == null
        return Summary(
            usesReferenceChart = usesReferenceChart,
            inputPreviewLabel = if (usesReferenceChart) "RGB chart input" else "Picked input",
            outputPreviewLabel = "Output",
            shouldAnalyzeReferenceChart = usesReferenceChart,
        )
    }

    data class Summary(
        val usesReferenceChart: Boolean,
        val inputPreviewLabel: String,
        val outputPreviewLabel: String,
        val shouldAnalyzeReferenceChart: Boolean,
    )
}
