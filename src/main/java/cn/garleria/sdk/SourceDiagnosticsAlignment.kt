/*
 * Compares file-level and bitmap-level source colour diagnostics. `aligned` is null when either
 * side is missing. It is false when any of isSrgb, isWideGamut or assumedSrgb differ, with the
 * reason listing them. It is true with an empty reason when all three flags match.
 */
package cn.garleria.sdk

internal object SourceDiagnosticsAlignment {
    data class Result(
        val aligned: Boolean?,
        val reason: String,
    )

    fun evaluate(
        fileSourceDiagnostics: NativeBridge.SourceColorDiagnostics?,
        bitmapSourceDiagnostics: NativeBridge.SourceColorDiagnostics?,
    ): Result {
        if (fileSourceDiagnostics == null || bitmapSourceDiagnostics == null) {
            return Result(
                aligned = null,
                reason = "File or Bitmap source diagnostics unavailable",
            )
        }

        /**
         * Each differing flag adds one entry, in a fixed order. For example, differing sRGB and
         * assumed-sRGB flags give "sRGB mismatch; assumed-sRGB mismatch".
         */
        val mismatches = mutableListOf<String>()
        if (fileSourceDiagnostics.isSrgb != bitmapSourceDiagnostics.isSrgb) {
            mismatches += "sRGB mismatch"
        }
        if (fileSourceDiagnostics.isWideGamut != bitmapSourceDiagnostics.isWideGamut) {
            mismatches += "wide-gamut mismatch"
        }
        if (fileSourceDiagnostics.assumedSrgb != bitmapSourceDiagnostics.assumedSrgb) {
            mismatches += "assumed-sRGB mismatch"
        }

        if (mismatches.isNotEmpty()) {
            return Result(
                aligned = false,
                reason = mismatches.joinToString("; "),
            )
        }

        return Result(
            aligned = true,
            reason = "",
        )
    }
}
