/*
 * Maps integer status codes to Kind and sends unmatched codes to Unknown. label prints the kind's
 * name followed by the original code.
 */
package cn.garleria.sdk

object ChromaStatus {
    enum class Kind(val code: Int) {
        Ok(0),
        InvalidArgument(1),
        UnsupportedFormat(2),
        NativeFailure(3),
        Unknown(Int.MIN_VALUE),
    }

    fun fromCode(code: Int): Kind = Kind.entries.firstOrNull { it.code == code } ?: Kind.Unknown

    fun label(code: Int): String {
        val kind = fromCode(code)
        return "${kind.name} ($code)"
    }
}
