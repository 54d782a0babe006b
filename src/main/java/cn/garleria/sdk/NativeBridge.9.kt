package cn.garleria.sdk

internal object NativeBridge {

    /**
     * Each code is set explicitly rather than taken from the ordinal, so entries can be reordered
     * without changing their codes; every enum here keeps Unknown at 0.
     */
    enum class SourceColorKind(val code: Int) {
        Unknown(0),
        EmbeddedIcc(1),
        ExifSrgb(2),
        ExifAdobeRgb(3),
        PlatformSrgb(4),
        PlatformDisplayP3(5),
        AssumedSrgb(6),
    }

    enum class PlatformColorSpaceKind(val code: Int) {
        Unknown(0),
        Srgb(1),
        LinearSrgb(2),
        DisplayP3(3),
        AdobeRgb(4),
        ExtendedSrgb(5),
    }

    enum class InteropIndexKind(val code: Int) {
        Unknown(0),
        R98(1),
        R03(2),
    }

    enum class BitmapConfigKind(val code: Int) {
        Unknown(0),
        Argb8888(1),
        RgbaF16(2),
        Hardware(3),
    }

    /**
     * The defaults describe a source with nothing known: no embedded ICC, EXIF colour space 0, and
     * every kind Unknown.
     */
    data class SourceColorHints(
        val hasEmbeddedIcc: Boolean = false,
        val exifColorSpace: Int = 0,
        val interopIndex: InteropIndexKind = InteropIndexKind.Unknown,
        val platformColorSpace: PlatformColorSpaceKind = PlatformColorSpaceKind.Unknown,
        val bitmapConfig: BitmapConfigKind = BitmapConfigKind.Unknown,
    )

    /**
     * The generated equals and hashCode compare a FloatArray by reference, so two results with
     * equal array contents are not equal.
     */
    data class SourceToWorkingSpaceResult(
        val status: Int,
        val rgbLinear: FloatArray,
        val sourceDiagnostics: SourceColorDiagnostics,
        val boundaryDiagnostics: BoundaryDiagnostics,
    )

    data class SourceColorDiagnostics(
        val status: Int,
        val sourceColorKind: SourceColorKind,
        val platformColorSpace: PlatformColorSpaceKind,
        val hasEmbeddedIcc: Boolean,
        val exifColorSpace: Int,
        val interopIndex: InteropIndexKind,
        val bitmapConfig: BitmapConfigKind,
        val isSrgb: Boolean,
        val isWideGamut: Boolean,
        val assumedSrgb: Boolean,
    )

    /**
     * As with SourceToWorkingSpaceResult, rgbSrgb is compared by reference in equals and hashCode.
     */
    data class ProcessResult(
        val status: Int,
        val rgbSrgb: FloatArray,
        val diagnostics: ProcessDiagnostics,
    )

}
