/*
 * Sends a JSON array of chat messages to an OpenAI-compatible chat completions endpoint and
 * returns the assistant's reply text. A call switches to the IO dispatcher, builds the request
 * body, posts it over a fresh HttpURLConnection and then reads the first choice's message content.
 * Failures become ChromaAutoColorException: a malformed URL, a non-2xx status, a timeout, other IO
 * errors, an unparsable body or a missing field. No state is shared between calls beyond the
 * constructor settings, and each connection is disconnected when its call ends.
 */
package cn.garleria.sdk

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * GLM OpenAI 兼容 `/chat/completions` 客户端。
 *
 * 请求体关闭深度思考：`"thinking": {"type": "disabled"}`。
 *
 * HTTP 请求在 [Dispatchers.IO] 上执行。
 */
class ChromaAutoColorGlmClient(
    private val apiKey: String,
    private val baseUrl: String,
    override val modelId: String,
    private val connectTimeoutMs: Int = 30000,
    private val readTimeoutMs: Int = 30000,
    private val maxOutputTokens: Int = 1024
) : ChromaAutoColorVlmClient {

    init {
        // The constructor fails with IllegalArgumentException before any request can be made with
        // a blank key, URL or model id.
        require(apiKey.isNotBlank()) { "GLM API key must not be blank" }
        require(baseUrl.isNotBlank()) { "GLM base URL must not be blank" }
        require(modelId.isNotBlank()) { "GLM model id must not be blank" }
    }

    override suspend fun call(messages: JSONArray): String =
        withContext(Dispatchers.IO) {
            // Trailing slashes are stripped so "x/" and "x" both yield "x/chat/completions"
            // without a doubled slash.
            val endpoint = baseUrl.trimEnd('/') + "/chat/completions"
            val requestBody = buildRequestBody(messages)
            val text = httpPost(endpointUrl = endpoint, requestBody = requestBody)
            extractAssistantContent(text)
        }

    private fun buildRequestBody(messages: JSONArray): String {
        val body = JSONObject().apply {
            put("model", modelId)
            put("messages", messages)
            // 降低采样随机度
            put("temperature", 0.0)
            put("top_p", 0.1)
            put("max_tokens", maxOutputTokens)
            // The server is asked to reply with a JSON object.
            put(
                "response_format",
                JSONObject().apply { put("type", "json_object") },
            )
            put(
                "thinking",
                JSONObject().apply { put("type", "disabled") },
            )
        }
        return body.toString()
    }

    @Suppress("BlockingMethodInSuspendFunction")
    private fun httpPost(endpointUrl: String, requestBody: String): String {
        // URL parsing happens outside the try below, so a malformed address is reported as an
        // invalid URL rather than a network failure.
        val url =
            try {
                URL(endpointUrl)
            } catch (e: Exception) {
                throw ChromaAutoColorException("GLM 服务返回错误（无效的 URL）", e)
            }
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = connectTimeoutMs
        conn.readTimeout = readTimeoutMs
        conn.doInput = true
        conn.doOutput = true
        conn.useCaches = false
        // Redirects are not followed, so a 3xx status falls into the non-2xx branch and fails the
        // call.
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("Authorization", "Bearer $apiKey")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Accept", "application/json")
        try {
            // The body is written and its stream closed before responseCode is read, which is
            // where the request actually completes.
            conn.outputStream.use { os ->
                os.write(requestBody.toByteArray(StandardCharsets.UTF_8))
            }

            val code = conn.responseCode
            val stream =
                if (code in 200..299) {
                    conn.inputStream
                } else {
                    // errorStream can be null when the server sends no error body, which is why
                    // the read below falls back to an empty string.
                    conn.errorStream
                }
            val text =
                stream?.let { s ->
                    BufferedReader(InputStreamReader(s, StandardCharsets.UTF_8)).use { it.readText() }
                } ?: ""
            // On failure the error body has already been read, but only the status code goes into
            // the exception.
            if (code !in 200..299) {
                throw ChromaAutoColorException("GLM 服务返回错误（HTTP $code）")
            }
            return text
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so this catch must stay ahead
            // of the next one or timeouts would be reported as network unavailable.
            throw ChromaAutoColorException(ChromaAutoColorException.TIMEOUT, e)
        } catch (e: IOException) {
            throw ChromaAutoColorException(ChromaAutoColorException.NETWORK_UNAVAILABLE, e)
        } finally {
            conn.disconnect()
        }
    }

    private fun extractAssistantContent(responseText: String): String {
        val root =
            try {
                JSONObject(responseText)
            } catch (e: JSONException) {
                throw ChromaAutoColorException(ChromaAutoColorException.JSON_PARSE_ERROR, e)
            }
        // optJSONArray gives null both when "choices" is absent and when it is not an array.
        val choices = root.optJSONArray("choices") ?: throw ChromaAutoColorException("GLM 响应解析失败（缺 choices）")
        if (choices.length() == 0) {
            throw ChromaAutoColorException("GLM 响应解析失败（choices 为空）")
        }
        val msg = choices.getJSONObject(0).optJSONObject("message")
            ?: throw ChromaAutoColorException("GLM 响应解析失败（缺 message）")
        // A JSON null value comes back from opt as JSONObject.NULL rather than Kotlin null, so it
        // reaches the else branch and is returned as "null".
        val content = msg.opt("content") ?: throw ChromaAutoColorException("GLM 响应解析失败（缺 content）")
        return when (content) {
            is String -> content
            is JSONArray -> {
                val sb = StringBuilder()
                // Parts are joined with no separator, and non-object entries or parts without text
                // are skipped; parts with text "ab" and "cd" give "abcd".
                for (i in 0 until content.length()) {
                    val part = content.optJSONObject(i) ?: continue
                    val t = part.optString("text", "")
                    if (t.isNotEmpty()) {
                        sb.append(t)
                    }
                }
                sb.toString()
            }
            else -> content.toString()
        }
    }
}
