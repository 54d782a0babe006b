package cn.garleria.sdk

import java.util.Locale

/**
 * Lightweight aggregate helpers so example apps can render compact process
 * diagnostics summaries without re-implementing native-diagnostic math or labels.
 */
object ChromaProcessDiagnosticsSummary {
    private const val CHANNEL_COUNT = 3

    /**
     * Plain-text labels for the aggregate input/output channel averages and their deltas.
     */
    data class Summary(
        val inputRgbLinearAvgLabel: String,
        val outputRgbLinearAvgLabel: String,
        val deltaRgbLinearLabel: String,
        val inputLabD65AvgLabel: String,
        val outputLabD65AvgLabel: String,
        val deltaLabD65Label: String,
    )

    /**
     * Summarizes the input/output aggregate color-space means from
     * [NativeBridge.ProcessDiagnostics] and precomputes plain-text labels for:
     * - `inputRgbLinearAvg`
     * - `outputRgbLinearAvg`
     * - `deltaRgbLinear`
     * - `inputLabD65Avg`
     * - `outputLabD65Avg`
     * - `deltaLabD65`
     *
     * Missing or malformed vectors degrade to
     * [ChromaDiagnosticLabels.notAvailableLabel].
     */
    fun summarize(
        input: NativeBridge.ProcessDiagnostics?,
        output: NativeBridge.ProcessDiagnostics?,
    ) = Summary(
        inputRgbLinearAvgLabel = formatVector(input?.averageRgbLinear),
        outputRgbLinearAvgLabel = formatVector(output?.averageRgbLinear),
        deltaRgbLinearLabel = formatDelta(input?.averageRgbLinear, output?.averageRgbLinear),
        inputLabD65AvgLabel = formatVector(input?.averageLabD65),
        outputLabD65AvgLabel = formatVector(output?.averageLabD65),
        deltaLabD65Label = formatDelta(input?.averageLabD65, output?.averageLabD65),
    )

    /**
     * 3-vector display helper: fewer than 3 values yield the not-available label,
     * otherwise "(x, y, z)" with 4 decimals.
     */
    private fun formatVector(values: FloatArray?): String {
        /**
         * Only a lower bound is checked: arrays with more than three values show the first three,
         * and the rest are ignored.
         */
        if (values == null || values.size < CHANNEL_COUNT) {
            return ChromaDiagnosticLabels.notAvailableLabel()
        }
        return "(${formatFloat(values[0])}, ${formatFloat(values[1])}, ${formatFloat(values[2])})"
    }

    /**
     * Output-minus-input delta vector using the same 3-vector gate.
     */
    private fun formatDelta(
        input: FloatArray?,
        output: FloatArray?,
    ): String {
        // If either side is missing or short, the delta is not available, even when the other
        // vector is valid.
        if (input == null || output == null || input.size < CHANNEL_COUNT || output.size < CHANNEL_COUNT) {
            return ChromaDiagnosticLabels.notAvailableLabel()
        }
        // The delta is output minus input, so a positive value means the output is higher; e.g.
        // input 0.2 and output 0.25 gives "0.0500".
        val dx = output[0] - input[0]
        val dy = output[1] - input[1]
        val dz = output[2] - input[2]
        return "(${formatFloat(dx)}, ${formatFloat(dy)}, ${formatFloat(dz)})"
    }

    /**
     * Locale.US keeps '.' as the decimal separator whatever the device locale; e.g. 1.5f becomes
     * "1.5000".
     */
    private fun formatFloat(value: Float): String = String.format(Locale.US, "%.4f", value)
}
