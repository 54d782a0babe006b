package cn.garleria.sdk

import org.json.JSONArray

interface ChromaAutoColorVlmClient {
    val modelId: String

    /**
     * Sends [messages] to the model and returns the reply text.
     */
    @Throws(ChromaAutoColorException::class)
    suspend fun call(messages: JSONArray): String
}
