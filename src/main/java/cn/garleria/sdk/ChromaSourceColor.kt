/*
 * Turns native source-colour diagnostics into readable text. Each enum kind goes through an
 * exhaustive when to a display name, and the matching public label function appends the kind's
 * numeric code. summarize gathers three of those labels with the raw booleans and their boolean
 * labels into one Summary. No state is shared, so the functions can be called in any order.
 */
package cn.garleria.sdk

object ChromaSourceColor {
    /**
     * Each boolean is kept next to its label, so callers can branch on the value and show the text
     * without deriving it again.
     */
    data class Summary(
        val sourceKindLabel: String,
        val platformColorLabel: String,
        val bitmapConfigLabel: String,
        val isSrgb: Boolean,
        val isSrgbLabel: String,
        val isWideGamut: Boolean,
        val isWideGamutLabel: String,
        val assumedSrgb: Boolean,
        val assumedSrgbLabel: String,
    )

    /**
     * Only the source kind, platform colour space and bitmap config are turned into labels here,
     * and the booleans are copied unchanged. Interop index labels come only from calling
     * interopIndexLabel directly.
     */
    fun summarize(diagnostics: NativeBridge.SourceColorDiagnostics): Summary = Summary(
        sourceKindLabel = sourceKindLabel(diagnostics.sourceColorKind),
        platformColorLabel = platformColorLabel(diagnostics.platformColorSpace),
        bitmapConfigLabel = bitmapConfigLabel(diagnostics.bitmapConfig),
        isSrgb = diagnostics.isSrgb,
        isSrgbLabel = ChromaDiagnosticLabels.booleanLabel(diagnostics.isSrgb),
        isWideGamut = diagnostics.isWideGamut,
        isWideGamutLabel = ChromaDiagnosticLabels.booleanLabel(diagnostics.isWideGamut),
        assumedSrgb = diagnostics.assumedSrgb,
        assumedSrgbLabel = ChromaDiagnosticLabels.booleanLabel(diagnostics.assumedSrgb),
    )

    /**
     * Every public label has the shape "name (code)". For example, a kind named "Embedded ICC"
     * with code 1 would give "Embedded ICC (1)".
     */
    fun sourceKindLabel(kind: NativeBridge.SourceColorKind): String =
        "${sourceKindDisplayName(kind)} (${kind.code})"

    fun platformColorLabel(kind: NativeBridge.PlatformColorSpaceKind): String =
        "${platformColorDisplayName(kind)} (${kind.code})"

    fun interopIndexLabel(kind: NativeBridge.InteropIndexKind): String =
        "${interopIndexDisplayName(kind)} (${kind.code})"

    fun bitmapConfigLabel(kind: NativeBridge.BitmapConfigKind): String =
        "${bitmapConfigDisplayName(kind)} (${kind.code})"

    /**
     * There is no else branch, so adding an enum entry without a name here breaks compilation
     * instead of falling back silently. The same holds for the three display-name functions below.
     */
    private fun sourceKindDisplayName(kind: NativeBridge.SourceColorKind): String =
        when (kind) {
            NativeBridge.SourceColorKind.Unknown -> "Unknown SourceColorSpace"
            NativeBridge.SourceColorKind.EmbeddedIcc -> "Embedded ICC"
            NativeBridge.SourceColorKind.ExifSrgb -> "EXIF sRGB"
            NativeBridge.SourceColorKind.ExifAdobeRgb -> "EXIF Adobe RGB"
            NativeBridge.SourceColorKind.PlatformSrgb -> "Platform sRGB"
            NativeBridge.SourceColorKind.PlatformDisplayP3 -> "Platform Display P3"
            NativeBridge.SourceColorKind.AssumedSrgb -> "Assumed sRGB"
        }

    private fun platformColorDisplayName(kind: NativeBridge.PlatformColorSpaceKind): String =
        when (kind) {
            NativeBridge.PlatformColorSpaceKind.Unknown -> "Unknown"
            NativeBridge.PlatformColorSpaceKind.Srgb -> "sRGB"
            NativeBridge.PlatformColorSpaceKind.LinearSrgb -> "Linear sRGB"
            NativeBridge.PlatformColorSpaceKind.DisplayP3 -> "Display P3"
            NativeBridge.PlatformColorSpaceKind.AdobeRgb -> "Adobe RGB"
            NativeBridge.PlatformColorSpaceKind.ExtendedSrgb -> "Extended sRGB"
        }

    private fun interopIndexDisplayName(kind: NativeBridge.InteropIndexKind): String =
        when (kind) {
            NativeBridge.InteropIndexKind.Unknown -> "Unknown"
            NativeBridge.InteropIndexKind.R98 -> "R98 sRGB"
            NativeBridge.InteropIndexKind.R03 -> "R03 Adobe RGB"
        }

    private fun bitmapConfigDisplayName(kind: NativeBridge.BitmapConfigKind): String =
        when (kind) {
            NativeBridge.BitmapConfigKind.Unknown -> "Unknown"
            NativeBridge.BitmapConfigKind.Argb8888 -> "ARGB_8888"
            NativeBridge.BitmapConfigKind.RgbaF16 -> "RGBA_F16"
            NativeBridge.BitmapConfigKind.Hardware -> "HARDWARE"
        }
}
