package cn.garleria.sdk

object NativeBridge {
    data class ImageMetadataDiagnostics(
        val status: Int,
        val inputFormat: InputFormatKind,
        val width: Int,
        val height: Int,
        val exifOrientation: Int,
        val hasEmbeddedIcc: Boolean,
        val embeddedIccByteCount: Int,
        val exifColorSpace: Int,
        val interopIndex: InteropIndexKind,
        val warningCount: Int,
        val sourceDiagnostics: SourceColorDiagnostics
    )

    /**
     * rgbLinear is a FloatArray, so the generated equals and hashCode compare it by reference, not
     * by contents.
     */
    data class ImageSourceToWorkingSpaceResult(
        val status: Int,
        val rgbLinear: FloatArray,
        val metadataDiagnostics: ImageMetadataDiagnostics,
        val boundaryDiagnostics: BoundaryDiagnostics
    )

    /**
     * Both FloatArray fields compare by reference in the generated equals and hashCode.
     */
    data class ProcessDiagnostics(
        val ok: Boolean,
        val assumedSrgb: Boolean,
        val usedIccTransform: Boolean,
        val diagnosticsOnly: Boolean,
        val averageRgbLinear: FloatArray,
        val averageLabD65: FloatArray
    )

    /**
     * Not a data class, so equality is identity and there is no copy().
     */
    class ProcessParams(
        val exposure: Float,
        val highlights: Float,
        val shadows: Float,
        val whites: Float,
        val blacks: Float,
        val contrast: Float,
        val saturation: Float,
        val vibrance: Float,
        val temperature: Float,
        val tint: Float,
        val texture: Float,
        val clarity: Float,
        val dehaze: Float,
        val vignette: Float,
        val hslSaturation: Float,
        val hslLightness: Float,
        val hslEngine: Int,
        val hslBandHue: List<Float>,
        val hslBandSaturation: List<Float>,
        val hslBandLightness: List<Float>,
        val splitShadowHue: Float,
        val splitShadowSat: Float,
        val splitHighlightHue: Float,
        val splitHighlightSat: Float,
        val splitBalance: Float,
        val globalHue: Float,
        val midtones: Float,
        val sharpen: Float,
        val denoise: Float,
        val toneCurves: ChromaToneCurveSet,
        val styleLut: ChromaStyleLut?,
        val styleLutIntensity: Float
    )

    /**
     * Each entry carries an explicit code, so reordering entries leaves the integer values
     * unchanged. Unknown takes code 0.
     */
    enum class InputFormatKind(val code: Int) {
        Unknown(0),
        Jpeg(1),
        Png(2),
        Heif(3)
    }

    enum class InteropIndexKind(val code: Int) {
        Unknown(0),
        R98(1),
        R03(2)
    }

    /**
     * Codes are fixed per entry rather than taken from ordinal, so adding or reordering entries
     * keeps existing values stable.
     */
    enum class PlatformColorSpaceKind(val code: Int) {
        Unknown(0),
        Srgb(1),
        LinearSrgb(2),
        DisplayP3(3),
        AdobeRgb(4),
        ExtendedSrgb(5)
    }
}
