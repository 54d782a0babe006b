/*
 * Carries the reason text for a failed auto-color request; the companion holds fixed reason
 * strings, such as the parse and image-size ones the engine uses.
 */
package cn.garleria.sdk

/**
 * AI 智能调色内部故障抛出类。
 */
class ChromaAutoColorException(
    val reason: String,
    cause: Throwable? = null
) : RuntimeException(reason, cause) {

    companion object {
        const val DISABLED_NO_KEY = "未配置 GLM API Key"
        const val NETWORK_UNAVAILABLE = "网络不可用"
        const val TIMEOUT = "GLM 调用超时"
        const val HTTP_ERROR = "GLM 服务返回错误"
        const val JSON_PARSE_ERROR = "GLM 响应解析失败"
        const val SCHEMA_VIOLATION = "GLM 响应缺少字段"
        const val IMAGE_TOO_LARGE = "图像过大无法上传"
        const val INTERNAL = "AI 智能调色内部错误"
    }
}
