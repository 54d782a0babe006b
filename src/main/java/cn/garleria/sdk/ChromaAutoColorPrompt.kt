/*
 * Builds the text and JSON payload that asks a vision chat model to choose automatic
 * color-adjustment parameters for one photo. userPrompt renders the statistics held in a
 * ChromaAutoColorContext, plus any EXIF pairs and any examples the caller passes, into a single
 * text block. messagesJson then pairs that text with a base64 JPEG and the fixed system prompt.
 * The result is a two-element messages array. The usual order is userPrompt first, with its result
 * passed to messagesJson, though messagesJson accepts any string.
 */
package cn.garleria.sdk

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 自动调色提示词模板助手。
 *
 * - [systemPrompt] 强调 zero-shot 规则与保守优先策略。
 * - [userPrompt] 输出亮度分位、灰世界均值、区域占比、曝光极端与 OkLCh 主向等统计特征。
 * - [FewShotExample] 与 [DEFAULT_FEW_SHOT] 仅作为可选增强：
 *   仅当调用方显式提供示例时才拼入消息。
 *
 * 同时提供 [messagesJson] helper：
 * 输出 OpenAI Chat Completions 兼容格式的
 * `messages` 数组——system 一条 + user 一条（user 含 image_url + text）。
 *
 * 不持有可变状态。
 */
object ChromaAutoColorPrompt {

    /**
     * Few-shot 示例条目（单条）。
     *
     * 调用方必须显式提供示例列表才会拼入 user prompt。
     *
     * @property sceneType 场景类型字面量。
     * @property userImageDescription 一句话图像描述（用于帮助模型建立映射）。
     * @property targetParams 期望模型输出的参数向量（保守偏好）。
     */
    data class FewShotExample(
        val sceneType: String,
        val userImageDescription: String,
        val targetParams: ChromaAutoColorParams
    )

    /**
     * 默认 5 条 few-shot 示例：
     *   0) portrait（人像室内 + 偏暗 + 中性背景）
     *   1) landscape（户外 + 高天空 + 鲜明）
     *   2) night（夜景 + 暗 + 高光 clip）
     *   3) food（暖色 + 轻提对比）
     *   4) document（提白压黑 + 去偏色）
     *
     * 默认不拼入；调用方传 `fewShot = DEFAULT_FEW_SHOT` 手动开启。
     */
    val DEFAULT_FEW_SHOT: List<FewShotExample> = listOf(
        // portrait: 人像暗调保守提亮
        FewShotExample(
            sceneType = "portrait",
            userImageDescription = "室内人像，皮肤偏暗，背景中性，需要轻微提亮 + 保护肤色",
            targetParams = ChromaAutoColorParams(
                exposure = 0.30f,
                contrast = 0.05f,
                highlights = -0.20f,
                shadows = 0.30f,
                whites = 0.10f,
                blacks = 0.05f,
                temperature = 0.05f,
                tint = -0.02f,
                vibrance = 0.20f,
                saturation = 0.05f,
                texture = 0.0f,
                clarity = 0.05f,
                dehaze = 0.0f
            )
        ),
        // landscape: 户外高天空 + 鲜明
        FewShotExample(
            sceneType = "landscape",
            userImageDescription = "白天户外风景，天空与绿植占比高，需要拉开层次 + 加饱和度",
            targetParams = ChromaAutoColorParams(
                exposure = 0.05f,
                contrast = 0.20f,
                highlights = -0.40f,
                shadows = 0.40f,
                whites = 0.20f,
                blacks = -0.10f,
                temperature = 0.0f,
                tint = 0.0f,
                vibrance = 0.30f,
                saturation = 0.10f,
                texture = 0.10f,
                clarity = 0.15f,
                dehaze = 0.10f
            )
        ),
        // night: 夜景暗调 + 高光 clip
        FewShotExample(
            sceneType = "night",
            userImageDescription = "夜景，整体偏暗，少量高光（路灯）clip，需要提暗部 + 控高光",
            targetParams = ChromaAutoColorParams(
                exposure = 0.50f,
                contrast = 0.10f,
                highlights = -0.50f,
                shadows = 0.50f,
                whites = -0.10f,
                blacks = 0.10f,
                temperature = -0.05f,
                tint = 0.0f,
                vibrance = 0.20f,
                saturation = 0.05f,
                texture = 0.0f,
                clarity = 0.10f,
                dehaze = 0.10f
            )
        ),
        // food: 暖色 + 轻提对比
        FewShotExample(
            sceneType = "food",
            userImageDescription = "美食特写，整体偏暖，需要轻提对比 + 加暖色温",
            targetParams = ChromaAutoColorParams(
                exposure = 0.10f,
                contrast = 0.15f,
                highlights = -0.20f,
                shadows = 0.20f,
                whites = 0.10f,
                blacks = 0.0f,
                temperature = 0.10f,
                tint = -0.05f,
                vibrance = 0.25f,
                saturation = 0.10f,
                texture = 0.10f,
                clarity = 0.15f,
                dehaze = 0.0f
            )
        ),
        // document: 提 whites + 压 blacks
        FewShotExample(
            sceneType = "document",
            userImageDescription = "文档/翻拍，需要提白色 + 压黑色 + 去偏色",
            targetParams = ChromaAutoColorParams(
                exposure = 0.20f,
                contrast = 0.30f,
                highlights = -0.10f,
                shadows = 0.10f,
                whites = 0.40f,
                blacks = -0.20f,
                temperature = 0.0f,
                tint = 0.0f,
                vibrance = -0.10f,
                saturation = -0.10f,
                texture = 0.20f,
                clarity = 0.20f,
                dehaze = 0.05f
            )
        )
    )

    /**
     * 返回 system 提示词 [SYSTEM_PROMPT]。
     *
     * 要点：
     * - 强调 zero-shot：模型不能假设调用方提供了示例。
     * - 保守优先：不破坏肤色、天空、纯黑、纯白。
     */
    fun systemPrompt(): String = SYSTEM_PROMPT

    /**
     * trimMargin removes everything up to and including the leading '|' on each line, along with
     * the first and last blank lines. A line added without the '|' keeps its source indentation.
     * The raw string contains no '$', so nothing in it is interpolated. If you add a '$', it will
     * be treated as a template.
     */
    private val SYSTEM_PROMPT: String = """
        |你是一位为相机 JPG 输出做基础调色的色彩专家，
        |对齐 Photoshop Camera Raw 的 Auto 按钮风格。
        |你必须基于上传的图片 + 给定的统计特征进行 zero-shot 分析；
        |如果用户提示里额外提供了“可选参考示例”，才可把它作为弱参考，
        |返回一个严格符合下面 JSON Schema 的对象（无 Markdown、无解释）。
        |
        |输出字段：
        |{
        |  "scene_type": "portrait|landscape|street|night|food|product|document|other",
        |  "lighting":   "underexposed|overexposed|backlit|flat|balanced|harsh|low_light",
        |  "white_balance_cast": "neutral|warm|cool|green|magenta|mixed",
        |  "intent": "<≤30 字中文，说明你做这一组调整的目的>",
        |  "params": {
        |    "exposure":    -2.0..+2.0  (EV，照相机一档曝光),
        |    "contrast":    -1.0..+1.0,
        |    "highlights":  -1.0..+1.0,
        |    "shadows":     -1.0..+1.0,
        |    "whites":      -1.0..+1.0,
        |    "blacks":      -1.0..+1.0,
        |    "temperature": -1.0..+1.0  (正=暖, 负=冷),
        |    "tint":        -1.0..+1.0  (正=偏品红, 负=偏绿),
        |    "vibrance":    -1.0..+1.0,
        |    "saturation":  -1.0..+1.0,
        |    "texture":     -1.0..+1.0,
        |    "clarity":     -1.0..+1.0,
        |    "dehaze":      -1.0..+1.0
        |  },
        |  "confidence": 0.0..1.0,
        |  "reason":     "<≤30 字中文>"
        |}
        |
        |要求：
        |1. 所有 13 个 params 字段必须存在；缺一即视为非法。
        |2. 所有数值用阿拉伯数字 + 小数点（不要逗号、不要单位、不要文字）。
        |3. 输出严格 JSON 对象，不要包裹在 ```json 代码块里。
        |4. 保守优先：宁愿轻调也不要破坏皮肤、天空、纯黑、纯白。
        |""".trimMargin()

    /**
     * 构造一段 user 消息文本，把给定统计特征塞进提示词。
     * Few-shot 示例拼接仅在调用方显式提供（[fewShot] 非空）时生效。
     */
    fun userPrompt(
        context: ChromaAutoColorContext,
        permittedExif: Map<String, String> = emptyMap(),
        fewShot: List<FewShotExample> = emptyList()
    ): String {
        // The header says values are in 0-1 or are angles. The hue line written by
        // formatStatistics is in degrees, and it is printed with the same four-decimal formatting
        // as the ratios.
        val sb = StringBuilder("以下是这张照片的统计特征（皆为 0-1 区间或角度，除特别说明）：\n")
        sb.append(formatStatistics(context))
        // This method does not filter anything. The heading claims sensitive fields were removed,
        // so the caller must strip them before passing the map. Entries are written in the map's
        // own iteration order, one "  - key: value" line each, with keys and values inserted
        // verbatim.
        if (permittedExif.isNotEmpty()) {
            sb.append("\n相机 EXIF（已剔除 GPS 等敏感字段）：\n")
            for ((k, v) in permittedExif) {
                sb.append("  - $k: $v\n")
            }
        }
        // Examples are only included for a non-empty list. For instance, passing DEFAULT_FEW_SHOT
        // appends five one-line JSON objects, one per example, in list order.
        if (fewShot.isNotEmpty()) {
            sb.append("\n可选参考示例（仅当调用方显式提供；不是默认生产路径）：\n")
            for (ex in fewShot) {
                val exObj = JSONObject().apply {
                    put("scene", ex.sceneType)
                    put("description", ex.userImageDescription)
                    // The params text is parsed back into a JSONObject so that it nests as an
                    // object rather than as an escaped string. This relies on toJsonString
                    // returning a JSON object text. org.json's constructor throws JSONException
                    // for anything else.
                    put("params", JSONObject(ex.targetParams.toJsonString()))
                }
                // JSONObject.toString() produces compact output with no line breaks, so each
                // example takes exactly one line, terminated by the appended newline.
                sb.append(exObj.toString()).append('\n')
            }
        }
        // The closing reminder repeats the system prompt's no-Markdown rule at the end of the user
        // text, after all data sections.
        sb.append("\n请按 system 指定的 JSON 结构返回结果，禁止使用 Markdown 包裹。")
        return sb.toString()
    }

    /**
     * 构造 OpenAI 兼容格式的 `messages` 数组（含 system + user）。
     *
     * 图片以 base64 data URL 形式放入 user 消息的 image_url 部分。
     * 本方法只构造 body，不做 HTTP。
     *
     * @param userPrompt user 消息文本（来自 [userPrompt] 或自定义）。
     * @param imageBase64Jpeg 已是 base64 文本（不含 `data:image/...;base64,` 前缀）。
     *                        本方法会拼为 `data:image/jpeg;base64,...`。
     */
    fun messagesJson(userPrompt: String, imageBase64Jpeg: String): JSONArray {
        // A new system message object is created on each call. Its content is always the same
        // fixed SYSTEM_PROMPT text.
        val system = JSONObject().apply {
            put("role", "system")
            put("content", systemPrompt())
        }
        // This array is the user message content. The image part goes first and
        // the text part second, in the multi-part content form.
        val userContent = JSONArray().apply {
            val image = JSONObject().apply {
                put("type", "image_url")
                put("image_url", JSONObject().apply {
                    // The prefix is added unconditionally. A caller that passes "abc=" gets
                    // "data:image/jpeg;base64,abc=". One that already includes the data-URL prefix
                    // ends up with it twice. The MIME type is always jpeg, whatever the bytes
                    // actually are.
                    put("url", "data:image/jpeg;base64,$imageBase64Jpeg")
                })
            }
            put(image)
            val text = JSONObject().apply {
                put("type", "text")
                put("text", userPrompt)
            }
            put(text)
        }
        // The user content is an array of typed parts rather than a plain string. This is what
        // lets the image and text travel in the same message.
        val user = JSONObject().apply {
            put("role", "user")
            put("content", userContent)
        }
        // The returned array always has exactly two elements, system first and then user. Callers
        // that add more turns must append after these.
        return JSONArray().apply {
            put(system)
            put(user)
        }
    }

    /**
     * The sections are written in a fixed order: luma percentiles, gray-world means, region
     * ratios, clipping ratios, and finally OkLab/OkLCh averages. grayWorldRgbLinear and
     * averageOklab are read at indices 0 to 2, so each must hold at least three entries. A shorter
     * one makes the index access throw.
     */
    private fun formatStatistics(ctx: ChromaAutoColorContext): String {
        val sb = StringBuilder()
        sb.append("  亮度直方图分位（线性 sRGB Rec.709 luma）：\n")
        // Each line comes from formatStatisticsLine, which formats only the value with "%.4f"
        // under Locale.ROOT. For example, 0.5f becomes "  - P5: 0.5000". The decimal separator
        // stays a point whatever the device locale is. Labels are concatenated rather than passed
        // through the format string, so a literal '%' in a label is harmless.
        sb.append(formatStatisticsLine("P1 (最暗 1%)", ctx.histogramP1))
        sb.append(formatStatisticsLine("P5", ctx.histogramP5))
        sb.append(formatStatisticsLine("P50 (中位数)", ctx.histogramP50))
        sb.append(formatStatisticsLine("P95", ctx.histogramP95))
        sb.append(formatStatisticsLine("P99 (最亮 1%)", ctx.histogramP99))
        sb.append(formatStatisticsLine("平均 luma", ctx.averageLuma))
        sb.append("  灰世界 RGB 均值（线性 sRGB）：\n")
        // Index 0, 1 and 2 are labelled R, G and B. This means the array's order is taken to be
        // red, green, blue.
        sb.append(formatStatisticsLine("R", ctx.grayWorldRgbLinear[0]))
        sb.append(formatStatisticsLine("G", ctx.grayWorldRgbLinear[1]))
        sb.append(formatStatisticsLine("B", ctx.grayWorldRgbLinear[2]))
        sb.append("  区域占比（OkLCh 阈值估算）：\n")
        sb.append(formatStatisticsLine("肤色占比", ctx.skinPixelRatio))
        sb.append(formatStatisticsLine("天空占比", ctx.skyPixelRatio))
        sb.append(formatStatisticsLine("绿植占比", ctx.foliagePixelRatio))
        sb.append("  曝光极端：\n")
        sb.append(formatStatisticsLine("高光 clip 比例", ctx.highlightClippedRatio))
        sb.append(formatStatisticsLine("暗部 crush 比例", ctx.shadowClippedRatio))
        sb.append("  色彩主向（OkLCh 等像素均值）：\n")
        // Index 0, 1 and 2 are labelled L, a and b, in that order.
        sb.append(formatStatisticsLine("OkLab L", ctx.averageOklab[0]))
        sb.append(formatStatisticsLine("OkLab a", ctx.averageOklab[1]))
        sb.append(formatStatisticsLine("OkLab b", ctx.averageOklab[2]))
        sb.append(formatStatisticsLine("OkLCh chroma", ctx.averageOklchChroma))
        // The hue is reported in degrees and is not scaled to 0-1, unlike most other lines in this
        // block.
        sb.append(formatStatisticsLine("OkLCh hue (度)", ctx.averageOklchHueDegrees))
        // The returned text ends with a newline, because every appended line does. userPrompt
        // therefore adds its EXIF or example headings directly after it, with only their own
        // leading blank line.
        return sb.toString()
    }

    // 只格式化数值，名称原样拼接（名称里可能含有 '%'）
    private fun formatStatisticsLine(name: String, value: Float): String =
        "  - $name: " + "%.4f".format(Locale.ROOT, value) + "\n"
}
