package cn.garleria.sdk

/**
 * 一次端侧自动调色流程的完整结果。
 */
data class ChromaAutoColorPrediction(
    /** VLM 返回的 13 维参数。 */
    val params: ChromaAutoColorParams,
    /** VLM 返回的场景说明。 */
    val summary: ChromaAutoColorSummary,
    /** 端侧安全诊断。 */
    val safety: ChromaAutoColorSafetyDiagnostics,
    /** SDK 选择并打包进 prompt 的上下文。 */
    val context: ChromaAutoColorContext,
    /** 实际调用的 VLM 模型 ID。 */
    val vlmModel: String,
    /** VLM 调用耗时（毫秒）。 */
    val vlmLatencyMs: Long,
)
