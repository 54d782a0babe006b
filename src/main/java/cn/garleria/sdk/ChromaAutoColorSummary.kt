package cn.garleria.sdk

/**
 * 自动配色摘要信息。
 *
 * 描述场景判断、光照判断、白平衡判断、意图、置信度及原因。
 */
data class ChromaAutoColorSummary(
    val sceneType: String,
    val lighting: String,
    val whiteBalanceCast: String,
    val intent: String,
    val confidence: Float,
    val reason: String,
)
