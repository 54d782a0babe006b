/*
 * Turns a native input format kind into readable text: displayName gives the name alone, and label
 * appends the kind's code in parentheses after that name.
 */
package cn.garleria.sdk

object ChromaInputFormat {
    fun displayName(kind: NativeBridge.InputFormatKind): String =
        when (kind) {
            NativeBridge.InputFormatKind.Unknown -> "Unknown"
            NativeBridge.InputFormatKind.Jpeg -> "JPEG"
            NativeBridge.InputFormatKind.Png -> "PNG"
            NativeBridge.InputFormatKind.Heif -> "HEIC/HEIF"
        }

    fun label(kind: NativeBridge.InputFormatKind): String =
        "${displayName(kind)} (${kind.code})"
}
