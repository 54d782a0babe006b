/*
 * Runs one AI color-grading request for a Bitmap and returns parameters that have passed a safety
 * check. `predictParams` runs these steps in order: it turns the pixels into floats, computes a
 * measurement context through the native bridge, and shrinks the image and encodes it as Base64
 * JPEG. It then filters EXIF, builds the prompt, calls the VLM client, parses the JSON reply and
 * validates the parameters natively against that same context. Any failure comes back as a failed
 * `Result` holding a `ChromaAutoColorException`, except cancellation, which is rethrown. The
 * companion builds an engine from BuildConfig fields read by reflection.
 */
package cn.garleria.sdk

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * AI 智能调色编排器。
 * 职责：
 * 1. 将原始 ARGB_8888 Bitmap 转为按像素打包的 sRGB 0..1 FloatArray。
 * 2. 单次 native 调用算出测量 Context。
 * 3. 将图像按比例缩放后压缩为 JPEG Base64，交由 VLM 客户端请求参数。
 * 4. 调 native 后置安全校验器校验 VLM 返回的 Params。
 */
class ChromaAutoColorEngine(
    private val vlmClient: ChromaAutoColorVlmClient,
    private val fewShot: List<ChromaAutoColorPrompt.FewShotExample> = emptyList(),
    private val maxImageEdgePx: Int = DEFAULT_MAX_IMAGE_EDGE,
    private val jpegQuality: Int = DEFAULT_JPEG_QUALITY,
    private val nativeBridge: AutoColorNativeBridge = DefaultNativeBridge
) {

    /**
     * Native 测量桥接口。
     */
    interface AutoColorNativeBridge {
        /**
         * `rgbSrgb` holds width*height*3 floats: one [R,G,B] triple per pixel, in row-major order.
         */
        fun computeContext(rgbSrgb: FloatArray, width: Int, height: Int): ChromaAutoColorContext
        /**
         * Returns the adjusted params with diagnostics whose `appliedRules` are later joined into
         * the log line.
         */
        fun validateParams(paramsIn: ChromaAutoColorParams, context: ChromaAutoColorContext): Pair<ChromaAutoColorParams, ChromaAutoColorSafetyDiagnostics>
    }

    /**
     * Used when no bridge is passed to the constructor; both calls go straight to `NativeBridge`.
     */
    private object DefaultNativeBridge : AutoColorNativeBridge {
        override fun computeContext(rgbSrgb: FloatArray, width: Int, height: Int): ChromaAutoColorContext {
            return NativeBridge.computeAutoColorContext(rgbSrgb, width, height)
        }
        override fun validateParams(paramsIn: ChromaAutoColorParams, context: ChromaAutoColorContext): Pair<ChromaAutoColorParams, ChromaAutoColorSafetyDiagnostics> {
            return NativeBridge.validateAutoColorParams(paramsIn, context)
        }
    }

    /**
     * 智能调色主入口。
     * @param sourceBitmap 底片预览原图。
     * @param permittedExif EXIF 元数据，仅白名单字段会进入 Prompt。
     */
    @Suppress("LongMethod")
    suspend fun predictParams(
        sourceBitmap: Bitmap,
        permittedExif: Map<String, String> = emptyMap()
    ): Result<ChromaAutoColorPrediction> = runCatching {
        // The latency measured from here covers the whole pipeline, including native work,
        // encoding and the network call, not just the VLM request.
        val startTime = System.currentTimeMillis()

        // 1. 提取 sRGB 0..1 FloatArray，按像素打包 N*3（[R,G,B]）
        val rgbSrgb = bitmapToRgbSrgbFloat(sourceBitmap)

        // 2. 单次 native 调用拿测量 Context
        val context = nativeBridge.computeContext(rgbSrgb, sourceBitmap.width, sourceBitmap.height)

        // 3. Bitmap-encoded JPEG Base64 强制 resize（最长边 ≤ maxImageEdgePx）
        val (resizedBitmap, scaleApplied) = resizeForUpload(sourceBitmap)
        // JPEG compression runs on `Dispatchers.Default`; the native calls and the pixel
        // conversion do not.
        val imageBase64 = withContext(Dispatchers.Default) {
            encodeBitmapToBase64Jpeg(resizedBitmap, jpegQuality)
        }
        // Only the scaled copy made by `resizeForUpload` is recycled; the caller's bitmap stays
        // usable.
        if (resizedBitmap !== sourceBitmap) {
            resizedBitmap.recycle()
        }

        // 4. 裁剪 EXIF 隐私信息
        val safeExif = stripUnsafeExif(permittedExif)

        // 5. 组装 Prompt
        val userPrompt = ChromaAutoColorPrompt.userPrompt(
            context = context,
            permittedExif = safeExif,
            fewShot = fewShot
        )
        val messages = ChromaAutoColorPrompt.messagesJson(userPrompt, imageBase64)

        // 6. 发送网络请求获取回复
        val rawText = vlmClient.call(messages)

        // 7. 解析 JSON Schema 回显
        val rootJson = parseAssistantJson(rawText)
        // The params are read from the same root object as the summary, so one reply feeds both.
        val rawParams = parseRawParams(rootJson)

        // 8. 运行 native 校验
        val (safeParams, diagnostics) = nativeBridge.validateParams(rawParams, context)
        // The summary is not validated; missing fields become defaults.
        val summary = parseSummary(rootJson)

        val endTime = System.currentTimeMillis()
        val latency = endTime - startTime

        // Logs the model id, latency, whether scaling happened and the safety rules applied.
        Log.i(
            TAG,
            "vendor=glm model=${vlmClient.modelId} latency=${latency}ms scaleApplied=$scaleApplied rules=${diagnostics.appliedRules.joinToString(",")}"
        )

        // The returned `params` are the validated ones, never the raw VLM values.
        ChromaAutoColorPrediction(
            params = safeParams,
            summary = summary,
            safety = diagnostics,
            context = context,
            vlmModel = vlmClient.modelId,
            vlmLatencyMs = latency
        )
    }.onFailure { error ->
        // Cancellation is rethrown so the calling coroutine ends cancelled, not with a failure.
        if (error is CancellationException) throw error
    }.recoverCatching { error ->
        if (error is ChromaAutoColorException) {
            // Exceptions already of this type keep their specific reason; because
            // `recoverCatching` catches this throw, the `Result` stays a failure.
            throw error
        } else {
            // Any other error is wrapped so callers see one exception type. For example, an
            // `IOException` gives the reason "…内部错误：IOException".
            throw ChromaAutoColorException(
                reason = "AI 智能调色内部错误：${error::class.simpleName ?: "Unknown"}",
                cause = error
            )
        }
    }

    /**
     * Converts each packed ARGB int into three floats and drops alpha.
     */
    private fun bitmapToRgbSrgbFloat(bitmap: Bitmap): FloatArray {
        if (bitmap.config != Bitmap.Config.ARGB_8888) {
            throw ChromaAutoColorException(
                reason = "AI 智能调色仅支持 ARGB_8888 位图（当前: ${bitmap.config}）"
            )
        }
        val width = bitmap.width
        val height = bitmap.height
        val totalPixels = width * height
        // Rejects an empty image before any arrays are allocated.
        if (totalPixels == 0) {
            throw ChromaAutoColorException(
                reason = "AI 智能调色输入图像尺寸为 0"
            )
        }

        val pixels = IntArray(totalPixels)
        // Stride equals width, so row y starts at index y*width in `pixels`.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val out = FloatArray(totalPixels * 3)
        for (i in 0 until totalPixels) {
            // For example, 0xFF8040C0 gives r=128/255≈0.502, g=64/255≈0.251 and b=192/255≈0.753.
            val color = pixels[i]
            // Android Bitmap 原生为 ARGB_8888，这里将各通道归一化到 0..1 sRGB。
            val r = ((color shr 16) and 0xFF) / 255f
            val g = ((color shr 8) and 0xFF) / 255f
            val b = (color and 0xFF) / 255f

            // Pixel i writes its floats to out[3i], out[3i+1] and out[3i+2].
            val base = i * 3
            out[base] = r
            out[base + 1] = g
            out[base + 2] = b
        }
        return out
    }

    /**
     * Returns the bitmap to upload and whether it was scaled. For example, 4000x3000 with a limit
     * of 1024 gives a scale of 0.256 and an output of 1024x768.
     */
    private fun resizeForUpload(bitmap: Bitmap): Pair<Bitmap, Boolean> {
        val longEdge = maxOf(bitmap.width, bitmap.height)
        if (longEdge <= maxImageEdgePx) {
            return Pair(bitmap, false)
        }

        val scale = maxImageEdgePx.toFloat() / longEdge.toFloat()
        // Truncation can reach 0 on very thin images (for example, height 3 × 0.1024 → 0), so each
        // side is kept at least 1.
        val targetW = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val targetH = (bitmap.height * scale).toInt().coerceAtLeast(1)

        // `true` turns on filtering for smoother downscaling.
        val scaled = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
        return Pair(scaled, true)
    }

    /**
     * A false result from `compress` is reported as `IMAGE_TOO_LARGE`.
     */
    private fun encodeBitmapToBase64Jpeg(bitmap: Bitmap, quality: Int): String {
        ByteArrayOutputStream().use { baos ->
            val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            if (!compressed) {
                throw ChromaAutoColorException(
                    reason = ChromaAutoColorException.IMAGE_TOO_LARGE
                )
            }
            // NO_WRAP keeps the Base64 on one line with no newline characters.
            return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        }
    }

    /**
     * Keeps only keys in `PERMITTED_EXIF_KEYS`; an empty map is returned unchanged.
     */
    private fun stripUnsafeExif(exif: Map<String, String>): Map<String, String> {
        if (exif.isEmpty()) return exif
        return exif.filterKeys { it in PERMITTED_EXIF_KEYS }
    }

    /**
     * Removes Markdown code fences. For example, "```json\n{…}\n```" becomes "{…}". Plain JSON
     * passes through unchanged.
     */
    private fun parseAssistantJson(rawText: String): JSONObject {
        val cleanText = rawText.trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()

        return try {
            JSONObject(cleanText)
        } catch (error: JSONException) {
            // Replies that are not valid JSON fail with `JSON_PARSE_ERROR`.
            throw ChromaAutoColorException(
                reason = ChromaAutoColorException.JSON_PARSE_ERROR,
                cause = error
            )
        }
    }

    private fun parseRawParams(root: JSONObject): ChromaAutoColorParams {
        // `optJSONObject` yields null both when "params" is missing and when it is not an object,
        // so both cases throw here.
        val paramsJson = root.optJSONObject("params")
            ?: throw ChromaAutoColorException(
                reason = "GLM 响应缺少字段: params"
            )
        return ChromaAutoColorParams.fromVlmJson(paramsJson)
    }

    private fun parseSummary(root: JSONObject): ChromaAutoColorSummary {
        // Absent string fields become "" and an absent or non-numeric confidence becomes 0.
        return ChromaAutoColorSummary(
            sceneType = root.optString("scene_type", ""),
            lighting = root.optString("lighting", ""),
            whiteBalanceCast = root.optString("white_balance_cast", ""),
            intent = root.optString("intent", ""),
            confidence = root.optDouble("confidence", 0.0).toFloat(),
            reason = root.optString("reason", "")
        )
    }

    companion object {
        private const val TAG = "chroma-auto-vlm"
        const val DEFAULT_MAX_IMAGE_EDGE = 1024
        const val DEFAULT_JPEG_QUALITY = 85

        /**
         * The only EXIF keys that may reach the prompt.
         */
        val PERMITTED_EXIF_KEYS = setOf(
            "Make", "Model",
            "ISOSpeedRatings",
            "WhiteBalance",
            "ExposureTime",
            "FNumber"
        )

        /**
         * 基于 BuildConfig 反射读取配置的工厂方法，如果未配置 Key 返回 null。
         */
        fun fromBuildConfig(): ChromaAutoColorEngine? {
            val apiKey = readBuildConfigString("BIGMODEL_API_KEY")
            // Without a key no engine is built, and callers get null.
            if (apiKey.isNullOrBlank()) return null

            // A blank value counts as unset and falls back to the default endpoint.
            val baseUrl = readBuildConfigString("BIGMODEL_BASE_URL").takeUnless { it.isNullOrBlank() }
                ?: "https://open.bigmodel.cn/api/paas/v4"
            val proxyUrl = readBuildConfigString("BIGMODEL_PROXY_URL").takeUnless { it.isNullOrBlank() }
            // A blank model name falls back to the default model id.
            val model = readBuildConfigString("BIGMODEL_MODEL").takeUnless { it.isNullOrBlank() } ?: "glm-4.5v"

            // A configured proxy URL takes priority over the base URL.
            val endpoint = proxyUrl ?: baseUrl
            val client = ChromaAutoColorGlmClient(
                apiKey = apiKey,
                baseUrl = endpoint,
                modelId = model
            )

            return ChromaAutoColorEngine(vlmClient = client)
        }

        /**
         * Returns null when BuildConfig or the field is missing, when access is denied, or when
         * the value is not a String.
         */
        private fun readBuildConfigString(fieldName: String): String? {
            return try {
                val clazz = Class.forName("cn.garleria.sdk.BuildConfig")
                val field = clazz.getDeclaredField(fieldName)
                field.isAccessible = true
                field.get(null) as? String
            } catch (_: ClassNotFoundException) {
                null
            } catch (_: NoSuchFieldException) {
                null
            } catch (_: IllegalAccessException) {
                null
            }
        }
    }
}
