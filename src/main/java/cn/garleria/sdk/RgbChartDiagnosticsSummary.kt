/*
 * Turns an RGB chart diagnostics result into display strings: neutral-controls and
 * identity-baseline labels, a dE76 max/average line, one line per category and one line per patch
 * delta. Each dE76 value is printed to two decimals in US locale beside its smoke band from
 * RgbChartDiagnostics. Null input yields null, and only the first CHART_DELTA_DISPLAY_LIMIT patch
 * deltas are rendered, in their given order.
 */
package cn.garleria.sdk

import java.util.Locale

object RgbChartDiagnosticsSummary {
    data class Summary(
        val controlsNeutral: Boolean,
        val controlsNeutralLabel: String,
        val identityBaselineAlignedLabel: String,
        val deltaE76SummaryLabel: String,
        val categoryHeaderLabel: String,
        val categorySummaryLabels: List<String>,
        val patchDeltaHeaderLabel: String,
        val patchDeltaLabels: List<String>
    )

    fun summarize(diagnostics: RgbChartDiagnostics.Result?): Summary? {
        diagnostics ?: return null
        return Summary(
            controlsNeutral = diagnostics.controlsNeutral,
            controlsNeutralLabel = ChromaDiagnosticLabels.booleanLabel(diagnostics.controlsNeutral),
            identityBaselineAlignedLabel = ChromaDiagnosticLabels.optionalBooleanLabel(
                diagnostics.identityBaselineAligned
            ),
            deltaE76SummaryLabel = "max ${formatDeltaE76(diagnostics.maxDeltaE76)} " +
                "(${RgbChartDiagnostics.deltaE76SmokeBand(diagnostics.maxDeltaE76)}) " +
                "at patch ${diagnostics.maxPatchIndex}, " +
                "avg ${formatDeltaE76(diagnostics.averageDeltaE76)} " +
                "(${RgbChartDiagnostics.deltaE76SmokeBand(diagnostics.averageDeltaE76)})",
            categoryHeaderLabel = "RGB chart category dE76",
            categorySummaryLabels = diagnostics.categorySummaries.map { summary ->
                "${summary.category}: avg ${formatDeltaE76(summary.averageDeltaE76)} " +
                    "(${RgbChartDiagnostics.deltaE76SmokeBand(summary.averageDeltaE76)}), " +
                    "max ${formatDeltaE76(summary.maxDeltaE76)} " +
                    "(${RgbChartDiagnostics.deltaE76SmokeBand(summary.maxDeltaE76)}) " +
                    "at patch ${summary.maxPatchIndex}"
            },
            patchDeltaHeaderLabel = "RGB chart patch deltas (top 8)",
            patchDeltaLabels = diagnostics.patchDeltas.take(RgbChartDiagnostics.CHART_DELTA_DISPLAY_LIMIT).map { patchDelta ->
                "Patch ${patchDelta.patchIndex}: ${patchDelta.category} dE76 " +
                    "${formatDeltaE76(patchDelta.deltaE76)} " +
                    "(${RgbChartDiagnostics.deltaE76SmokeBand(patchDelta.deltaE76)}) " +
                    "in ${formatRgbSrgb(patchDelta.inputRgbSrgb)} " +
                    "out ${formatRgbSrgb(patchDelta.outputRgbSrgb)} " +
                    "delta ${formatSignedRgbSrgb(patchDelta.deltaRgbSrgb)}"
            }
        )
    }

    private fun formatDeltaE76(value: Double): String =
        String.format(Locale.US, "%.2f", value)

    /**
     * Channels are joined with ", ", so {255, 128, 0} becomes [255, 128, 0].
     */
    private fun formatRgbSrgb(values: IntArray): String =
        values.joinToString(prefix = "[", postfix = "]")

    private fun formatSignedRgbSrgb(values: IntArray): String =
        values.joinToString(prefix = "[", postfix = "]") { String.format(Locale.US, "%+d", it) }
}
