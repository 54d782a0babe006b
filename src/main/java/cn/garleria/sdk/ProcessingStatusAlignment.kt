/*
 * Compares the preflight and processing status codes. Equal codes are aligned with an empty
 * reason; otherwise the reason names both codes through their ChromaStatus labels.
 */
package cn.garleria.sdk

internal object ProcessingStatusAlignment {
    data class Result(
        val aligned: Boolean,
        val reason: String
    )

    fun evaluate(preflightStatus: Int, processingStatus: Int): Result {
        if (preflightStatus == processingStatus) return Result(aligned = true, reason = "")
        return Result(
            aligned = false,
            reason = "preflight ${ChromaStatus.label(preflightStatus)}, processing ${ChromaStatus.label(processingStatus)}"
        )
    }
}
