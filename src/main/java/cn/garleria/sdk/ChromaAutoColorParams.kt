/*
 * Holds 13 colour-adjustment floats and converts them to and from native process parameters, a
 * JSON string, a fixed-order float array and a JSON object taken from a VLM response. toFloatArray
 * and fromFloatArray share one index order, from exposure at 0 to dehaze at 12, so a change to one
 * must be made in the other. toProcessParams returns a copy of the template with only these 13
 * fields replaced, so every other field keeps the template's value. Parsing from VLM JSON reads
 * each field through readFloatField, which stops at the first missing or non-numeric field.
 */
package cn.garleria.sdk

import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * 13 维强类型调色参数。
 *
 * 字段顺序（与 [toFloatArray] / [fromFloatArray] 一致）：
 *
 * ```
 * 0  exposure
 * 1  contrast
 * 2  highlights
 * 3  shadows
 * 4  whites
 * 5  blacks
 * 6  temperature
 * 7  tint
 * 8  vibrance
 * 9  saturation
 * 10 texture
 * 11 clarity
 * 12 dehaze
 * ```
 */
data class ChromaAutoColorParams(
    val exposure: Float = 0f,
    val contrast: Float = 0f,
    val highlights: Float = 0f,
    val shadows: Float = 0f,
    val whites: Float = 0f,
    val blacks: Float = 0f,
    val temperature: Float = 0f,
    val tint: Float = 0f,
    val vibrance: Float = 0f,
    val saturation: Float = 0f,
    val texture: Float = 0f,
    val clarity: Float = 0f,
    val dehaze: Float = 0f,
) {
    /**
     * 转 [NativeBridge.ProcessParams]；13 个调色字段被覆盖，其余字段继承自 [template]。
     */
    fun toProcessParams(template: NativeBridge.ProcessParams = NativeBridge.ProcessParams()): NativeBridge.ProcessParams =
        template.copy(
            exposure = exposure,
            highlights = highlights,
            shadows = shadows,
            whites = whites,
            blacks = blacks,
            contrast = contrast,
            saturation = saturation,
            vibrance = vibrance,
            temperature = temperature,
            tint = tint,
            texture = texture,
            clarity = clarity,
            dehaze = dehaze,
        )

    /**
     * 序列化为 JSON 字符串；每个字段以保留三位小数的字符串写入。
     */
    @Throws(JSONException::class)
    fun toJsonString(): String {
        // The keys here match the names readFloatField looks up, and each value is written as a
        // string. Parsing this output back with fromVlmJson therefore goes through its String
        // branch. For example, exposure 0.12345f is written as "0.123", so any digits past the
        // third decimal are lost on a round trip.
        val json = JSONObject()
        json.put("exposure", round3(exposure))
        json.put("contrast", round3(contrast))
        json.put("highlights", round3(highlights))
        json.put("shadows", round3(shadows))
        json.put("whites", round3(whites))
        json.put("blacks", round3(blacks))
        json.put("temperature", round3(temperature))
        json.put("tint", round3(tint))
        json.put("vibrance", round3(vibrance))
        json.put("saturation", round3(saturation))
        json.put("texture", round3(texture))
        json.put("clarity", round3(clarity))
        json.put("dehaze", round3(dehaze))
        return json.toString()
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the device locale, so the String
     * branch of readFloatField can parse the text again with toFloatOrNull; 2.5f becomes "2.500".
     */
    private fun round3(value: Float): String = String.format(Locale.ROOT, "%.3f", value)

    /** 13 维 FloatArray，顺序与 [fromFloatArray] 一致。 */
    fun toFloatArray(): FloatArray =
        floatArrayOf(
            exposure,
            contrast,
            highlights,
            shadows,
            whites,
            blacks,
            temperature,
            tint,
            vibrance,
            saturation,
            texture,
            clarity,
            dehaze,
        )

    /**
     * Holds the field count, the all-zero default and the three factory functions.
     */
    companion object {
        /** 参数字段总数。 */
        const val FLOAT_FIELD_COUNT: Int = 13

        /** 零参数；调用方从此恒等值开始组装调色覆盖。 */
        val IDENTITY: ChromaAutoColorParams = ChromaAutoColorParams()

        /**
         * 由 13 维 FloatArray 构造（顺序与 [toFloatArray] 严格一致）。
         *
         * @throws IllegalArgumentException 输入长度 < [FLOAT_FIELD_COUNT] 时抛出。
         */
        fun fromFloatArray(values: FloatArray): ChromaAutoColorParams {
            // Arrays longer than 13 are accepted, and entries from index 13 on are ignored; a
            // 12-entry array throws IllegalArgumentException.
            require(values.size >= FLOAT_FIELD_COUNT) {
                "params float array must be at least $FLOAT_FIELD_COUNT entries"
            }
            // These indices must stay identical to the order in toFloatArray, or a round trip
            // through the array would swap fields.
            return ChromaAutoColorParams(
                exposure = values[0],
                contrast = values[1],
                highlights = values[2],
                shadows = values[3],
                whites = values[4],
                blacks = values[5],
                temperature = values[6],
                tint = values[7],
                vibrance = values[8],
                saturation = values[9],
                texture = values[10],
                clarity = values[11],
                dehaze = values[12],
            )
        }

        /**
         * 从 VLM 响应内嵌的 JSON 对象解析：
         *
         * - 不要求额外字段（如 `summary`）；只读取 13 个数值字段；
         * - 容忍字符串数字 `"1.5"`；
         * - 缺字段或类型错误立即抛 [ChromaAutoColorException]。
         */
        @Throws(ChromaAutoColorException::class)
        fun fromVlmJson(json: JSONObject): ChromaAutoColorParams =
            ChromaAutoColorParams(
                exposure = readFloatField(json, "exposure"),
                contrast = readFloatField(json, "contrast"),
                highlights = readFloatField(json, "highlights"),
                shadows = readFloatField(json, "shadows"),
                whites = readFloatField(json, "whites"),
                blacks = readFloatField(json, "blacks"),
                temperature = readFloatField(json, "temperature"),
                tint = readFloatField(json, "tint"),
                vibrance = readFloatField(json, "vibrance"),
                saturation = readFloatField(json, "saturation"),
                texture = readFloatField(json, "texture"),
                clarity = readFloatField(json, "clarity"),
                dehaze = readFloatField(json, "dehaze"),
            )

        // Accepts a JSON number or a numeric string, so both 2 and "1.5" parse, giving 2.0f and
        // 1.5f. Any other value throws ChromaAutoColorException with the field name in the
        // message.
        private fun readFloatField(
            json: JSONObject,
            name: String,
        ): Float {
            // has() catches an absent key before any value is read, so a missing field gives the
            // "missing field" message.
            if (!json.has(name)) {
                throw ChromaAutoColorException("VLM 响应缺少字段: $name")
            }
            // A key explicitly set to JSON null arrives as JSONObject.NULL, not Kotlin null. It
            // passes this check and is rejected by the else branch as non-numeric.
            val value: Any = json.opt(name) ?: throw ChromaAutoColorException("VLM 响应缺少字段: $name")
            // Number covers Integer, Long and Double, and toFloat may round a Double. A String
            // such as "abc", a boolean or a nested object throws.
            return when (value) {
                is Number -> value.toFloat()
                is String ->
                    value.toFloatOrNull() ?: throw ChromaAutoColorException(
                        "VLM 响应字段 $name 不是数值: $value",
                    )
                else -> throw ChromaAutoColorException(
                    "VLM 响应字段 $name 不是数值: $value",
                )
            }
        }
    }
}
