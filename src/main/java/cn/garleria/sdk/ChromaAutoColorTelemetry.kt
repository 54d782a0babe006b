/*
 * Extension helpers that write JSON fragments into a StringBuilder. Each keyed appender writes a
 * quoted key and a colon, then the value. Separators are left to the caller through appendComma,
 * so the caller must put a comma between every two fields. String values go through appendQuoted,
 * which escapes backslash, quote and control characters.
 */
package cn.garleria.sdk

/**
 * The when covers every mode with no else branch, so adding a mode fails to compile until it gets
 * its own error tag here.
 */
internal fun ChromaAutoColorMode.errorTag(): String = when (this) {
    ChromaAutoColorMode.IDENTITY -> "identity:error"
    ChromaAutoColorMode.MEAN_PRESET -> "mean_preset:error"
    ChromaAutoColorMode.ON_DEVICE_CNN -> "on_device_cnn:error"
    ChromaAutoColorMode.CLOUD_VLM -> "cloud_vlm:error"
}

internal fun StringBuilder.appendComma() {
    append(',')
}

/**
 * Keys are written raw and unescaped, so callers must pass plain literal keys with no quotes or
 * backslashes.
 */
private fun StringBuilder.appendKey(key: String) {
    append('"').append(key).append('"').append(':')
}

internal fun StringBuilder.appendNumber(key: String, value: Int) {
    appendKey(key)
    append(value)
}

internal fun StringBuilder.appendLong(key: String, value: Long) {
    appendKey(key)
    append(value)
}

internal fun StringBuilder.appendBoolean(key: String, value: Boolean) {
    appendKey(key)
    append(if (value) "true" else "false")
}

internal fun StringBuilder.appendString(key: String, value: String) {
    appendKey(key)
    appendQuoted(value)
}

/**
 * A null value is written as the bare JSON literal null, not as a quoted string.
 */
internal fun StringBuilder.appendNullableString(key: String, value: String?) {
    appendKey(key)
    if (value == null) {
        append("null")
    } else {
        appendQuoted(value)
    }
}

internal fun StringBuilder.appendStringArray(key: String, values: List<String>) {
    appendKey(key)
    append('[')
    // A comma goes only before elements after the first, and an empty list yields [].
    values.forEachIndexed { index, value ->
        if (index > 0) append(',')
        appendQuoted(value)
    }
    append(']')
}

private fun StringBuilder.appendQuoted(value: String) {
    append('"')
    value.forEach { character ->
        when (character) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> {
                if (character.code < 0x20) {
                    append("\\u")
                    append(character.code.toString(16).padStart(4, '0'))
                } else {
                    append(character)
                }
            }
        }
    }
    append('"')
}
