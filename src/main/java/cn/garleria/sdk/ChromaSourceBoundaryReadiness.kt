/*
 * Decides whether a native source-to-working-space result can replace the demo's embedded ICC
 * fallback. It runs its checks in a fixed order and returns false with the reason of the first
 * check that fails.
 */
package cn.garleria.sdk

object ChromaSourceBoundaryReadiness {
    fun evaluate(
        result: NativeBridge.ImageSourceToWorkingSpaceResult,
    ): Result {
        // This check runs first, so a failed status is reported by its label even when the
        // diagnostics also look bad.
        if (result.status != ChromaStatus.Kind.Ok.code) {
            return Result(
                canReplaceDemoEmbeddedIccFallback = false,
                reason = "boundary status ${ChromaStatus.label(result.status)}",
            )
        }
        if (!result.boundaryDiagnostics.ok) {
            return Result(
                canReplaceDemoEmbeddedIccFallback = false,
                reason = "boundary diagnostics not ok",
            )
        }
        if (result.boundaryDiagnostics.unsupportedSource) {
            return Result(
                canReplaceDemoEmbeddedIccFallback = false,
                reason = "boundary source unsupported",
            )
        }
        // Sources of any other color kind are rejected here, even when the boundary passed every
        // health check above.
        if (result.metadataDiagnostics.sourceDiagnostics.sourceColorKind !=
            NativeBridge.SourceColorKind.EmbeddedIcc
        ) {
            return Result(
                canReplaceDemoEmbeddedIccFallback = false,
                reason = "source does not require embedded ICC fallback replacement",
            )
        }
        // An embedded ICC source is not enough on its own. The boundary must also report that it
        // actually applied the ICC transform.
        if (!result.boundaryDiagnostics.usedIccTransform) {
            return Result(
                canReplaceDemoEmbeddedIccFallback = false,
                reason = "embedded ICC source did not use ICC transform",
            )
        }

        return Result(
            canReplaceDemoEmbeddedIccFallback = true,
            reason = "embedded ICC converted by profile-aware boundary",
        )
    }

    data class Result(
        val canReplaceDemoEmbeddedIccFallback: Boolean,
        val reason: String,
    )
}
