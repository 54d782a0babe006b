object NativeBridge {
    init {
        // Runs once, on first access to NativeBridge; none of the external functions resolve until
        // this load succeeds, and a failed load throws at that first access.
        System.loadLibrary("chroma_ffi_android")
    }

    /**
     * The value field holds the status of the call that produced the values, not a color value.
     */
    data class SourceColorDiagnostics(
        val value: Int,
        val kind: SourceColorKind,
        val platformColorSpaceKind: PlatformColorSpaceKind,
        val frameworkColorSpaceValid: Boolean,
        val namedFrameworkColorSpaceCode: Int,
        val interopIndexKind: InteropIndexKind,
        val bitmapConfigKind: BitmapConfigKind,
        val colorSpacePresent: Boolean,
        val sourceIsLinearClaimed: Boolean,
        val explicitClassAIccUsed: Boolean
    )

    /**
     * orientationSwapsDimensions is kept apart from width and height, so the stored size is not
     * rotated here.
     */
    data class ImageMetadataDiagnostics(
        val status: Int,
        val inputFormatKind: InputFormatKind,
        val width: Int,
        val height: Int,
        val orientation: Int,
        val orientationSwapsDimensions: Boolean,
        val embeddedIccLength: Int,
        val exifColorSpaceWire: Int,
        val interopIndexKind: InteropIndexKind,
        val interopIndexWire: Int,
        val sourceColor: SourceColorDiagnostics
    )

    /**
     * Values are matched by code, not by ordinal, so entries may be reordered but a code must not
     * change.
     */
    enum class InputFormatKind(val code: Int) {
        Unknown(0),
        Jpeg(1),
        Png(2),
        Heif(3)
    }

    /**
     * Lookups go through code, so an unmatched code reads the same as an explicit 0.
     */
    enum class InteropIndexKind(val code: Int) {
        Unknown(0),
        R98(1),
        R03(2)
    }

    /**
     * Code 0 doubles as the fallback for any code not listed here.
     */
    enum class PlatformColorSpaceKind(val code: Int) {
        Unknown(0),
        Srgb(1),
        LinearSrgb(2),
        DisplayP3(3),
        AdobeRgb(4),
        ExtendedSrgb(5)
    }

    /**
     * Same rule as the other kinds: match by code, and anything unlisted maps to Unknown.
     */
    enum class BitmapConfigKind(val code: Int) {
        Unknown(0),
        Argb8888(1),
        RgbaF16(2),
        Hardware(3)
    }

    /**
     * Unlike the other kinds, this enum carries no code of its own.
     */
    enum class SourceColorKind {
        ClassBPublic,
        ClassBInterop,
        AmbiguousTrapUnknown,
        ClassAIccParsed,
        ClassAIccRejectedFailClosed
    }

    data class BoundaryDiagnostics(
        val intentMissing: Boolean,
        val bitmapConfigMetadataMissing: Boolean,
        val nativeBridgeRgbMetadataImputed: Boolean,
        val intentSyntheticRgbContract: Boolean
    )

    data class AutoColorBandingSuppressorDiagnostics(
        val fired: Boolean,
        val firedPixelRatio: Float,
        val meanAlpha: Float,
    )

    /**
     * As a data class holding a ByteArray, equals and hashCode compare the array by reference, so
     * two results with identical bytes are not equal.
     */
    data class AutoColorBandingSuppressorResult(
        val status: Int,
        val resultRgbByte: ByteArray,
        val diagnostics: AutoColorBandingSuppressorDiagnostics,
    )

    data class AutoColorChromaClampDiagnostics60(
        val chromaRisk: Float,
        val scaleFactor: Float,
        val hueLightScale: Float,
        val ampAxesClampedCount: Int,
        val hueLightAxesClampedCount: Int,
    )

    data class AutoColorHighlightProtectDiagnostics60(
        val highlightGuardActive: Boolean,
        val highlightSatScale: Float,
        val highlightKneeScale: Float,
        val offsetX: Float,
        val offsetY: Float,
        val strength: Float,
        val companionScale: Float,
        val balanceA: Float,
        val balanceB: Float,
    )

    data class AutoColorHighlightSafeToneDiagnostics60(
        val highlightRisk: Float,
        val highlightsMagnitude: Float,
        val exposureMagnitude: Float,
        val recoveryElevated: Boolean,
        val whitesClawbackEngaged: Boolean,
        val concaveSpreadEngaged: Boolean,
        val highlightsScale: Float,
        val whitesScale: Float,
        val exposureScale: Float,
        val splitScale: Float,
        val effectsScale: Float,
        val finalBalanceZone: Float,
    )

    data class AutoColorHaloRiskFirstDiagnostics60(
        val observedHaloMetric: Float,
        val observedRingStrength: Float,
        val haloCapEngaged: Boolean,
        val midOutsideSatCapEngaged: Boolean,
        val highInsideSatCapEngaged: Boolean,
        val hueLightSuppressionEngaged: Boolean,
        val capScale: Float,
        val midOutsideSatScale: Float,
        val highInsideSatScale: Float,
        val hueLightScale: Float,
    )

    data class AutoColorSafetyClampDiagnostics60(
        val committedPasses: UInt,
        val salientRegionGuardActive: Boolean,
        val preserveFrameMeanLumaSelected: Boolean,
        val balancedRiskStopPass: Boolean,
        val fullGamutSelected: Boolean,
        val classbRestorePolicySelected: Boolean,
        val colorfulnessNorm: Float,
        val restoreShiftScale: Float,
    )

    /**
     * An unrecognised code becomes Unknown instead of throwing, so new codes degrade quietly
     * rather than failing.
     */
    private fun platformColorSpaceFromCode(code: Int): PlatformColorSpaceKind =
        PlatformColorSpaceKind.entries.firstOrNull { it.code == code } ?: PlatformColorSpaceKind.Unknown

    private fun interopIndexFromCode(code: Int): InteropIndexKind =
        InteropIndexKind.entries.firstOrNull { it.code == code } ?: InteropIndexKind.Unknown

    private fun bitmapConfigFromCode(code: Int): BitmapConfigKind =
        BitmapConfigKind.entries.firstOrNull { it.code == code } ?: BitmapConfigKind.Unknown

    private fun inputFormatFromCode(code: Int): InputFormatKind =
        InputFormatKind.entries.firstOrNull { it.code == code } ?: InputFormatKind.Unknown

    /**
     * Every default is zero, so the default instance applies no adjustment; each HSL list defaults
     * to eight zeros, one per band.
     */
    data class ProcessParams(
        val exposure: Float = 0f,
        val highlights: Float = 0f,
        val shadows: Float = 0f,
        val whites: Float = 0f,
        val blacks: Float = 0f,
        val contrast: Float = 0f,
        val saturation: Float = 0f,
        val vibrance: Float = 0f,
        val temperature: Float = 0f,
        val tint: Float = 0f,
        val texture: Float = 0f,
        val clarity: Float = 0f,
        val dehaze: Float = 0f,
        val vignette: Float = 0f,
        val hslHueBands: List<Float> = listOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
        val hslSaturationBands: List<Float> = listOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
        val hslLightnessBands: List<Float> = listOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
        val hslBandsPresent: Boolean = false,
        val hslBandsCoherent: Boolean = false,
        val splitShadowHue: Float = 0f,
        val splitShadowSat: Float = 0f,
        val splitHighlightHue: Float = 0f,
        val splitHighlightSat: Float = 0f,
        val splitBalance: Float = 0f,
        val globalHue: Float = 0f,
        val midtones: Float = 0f,
        val sharpen: Float = 0f,
        val denoise: Float = 0f,
    ) {
        companion object {
            /**
             * Same as the no-argument constructor, so it stays in step with the defaults above.
             */
            fun baseline(): ProcessParams = ProcessParams()
        }
    }

    /**
     * Always yields exactly eight bands: a six-entry list gets bands 6 and 7 set to 0, and a
     * ten-entry list loses its last two.
     */
    private fun hslBandArray(values: List<Float>): FloatArray =
        FloatArray(8) { index -> values.getOrNull(index) ?: 0f }

    /**
     * Packs nine floats by position, so the order is the contract: split toning in slots 0 to 4,
     * then globalHue at 5, midtones at 6, sharpen at 7 and denoise at 8.
     */
    private fun splitToningArray(params: ProcessParams): FloatArray = floatArrayOf(
        params.splitShadowHue,
        params.splitShadowSat,
        params.splitHighlightHue,
        params.splitHighlightSat,
        params.splitBalance,
        params.globalHue,
        params.midtones,
        params.sharpen,
        params.denoise
    )

    // values[0..8] hold the scanned image metadata, values[9..17] the source color classification.
    private fun imageMetadataDiagnosticsFromValues(status: Int, values: IntArray): ImageMetadataDiagnostics {
        // Reads values[9] through values[17], so the array must hold at least 18 entries or this
        // throws before anything is built.
        val sourceColor = SourceColorDiagnostics(
            value = status,
            kind = sourceColorKindFromCode(values[9]),
            platformColorSpaceKind = platformColorSpaceFromCode(values[10]),
            frameworkColorSpaceValid = values[11] != 0,
            namedFrameworkColorSpaceCode = values[12],
            interopIndexKind = interopIndexFromCode(values[13]),
            bitmapConfigKind = bitmapConfigFromCode(values[14]),
            colorSpacePresent = values[15] != 0,
            sourceIsLinearClaimed = values[16] != 0,
            explicitClassAIccUsed = values[17] != 0
        )
        // The first nine slots, values[0] through values[8], carry the scanned metadata; the same
        // status is stored here and in sourceColor.value.
        return ImageMetadataDiagnostics(
            status = status,
            inputFormatKind = inputFormatFromCode(values[0]),
            width = values[1],
            height = values[2],
            orientation = values[3],
            orientationSwapsDimensions = values[4] != 0,
            embeddedIccLength = values[5],
            exifColorSpaceWire = values[6],
            interopIndexKind = interopIndexFromCode(values[7]),
            interopIndexWire = values[8],
            sourceColor = sourceColor
        )
    }

    /**
     * Needs at least four entries, and any nonzero value counts as true, not only 1.
     */
    private fun boundaryDiagnosticsFromValues(values: IntArray): BoundaryDiagnostics =
        BoundaryDiagnostics(
            intentMissing = values[0] != 0,
            bitmapConfigMetadataMissing = values[1] != 0,
            nativeBridgeRgbMetadataImputed = values[2] != 0,
            intentSyntheticRgbContract = values[3] != 0
        )

    private external fun nativeClassifySourceColor(
        hasEmbeddedIcc: Int,
        exifColorSpace: Int,
        interopIndexKind: Int,
        platformColorSpaceKind: Int,
        bitmapConfigKind: Int,
        diagnosticValues: IntArray
    ): Int
    private external fun nativeScanImageMetadata(bytes: ByteArray, diagnosticValues: IntArray): Int
    private external fun nativeConvertSourceToWorkingSpace(
        inputRgbSource: FloatArray,
        outputRgbLinear: FloatArray,
        pixelCount: Int,
        hasEmbeddedIcc: Int,
        exifColorSpace: Int,
        interopIndexKind: Int,
        platformColorSpaceKind: Int,
        bitmapConfigKind: Int,
        embeddedIccBytes: ByteArray,
        sourceDiagnosticValues: IntArray,
        boundaryDiagnosticValues: IntArray,
    ): Int
    private external fun nativeConvertImageSourceToWorkingSpace(
        imageBytes: ByteArray,
        inputRgbSource: FloatArray,
        outputRgbLinear: FloatArray,
        pixelCount: Int,
        metadataDiagnosticValues: IntArray,
        boundaryDiagnosticValues: IntArray,
    ): Int
    private external fun nativeProcessSrgbFloat(
        inputRgbSrgb: FloatArray,
        outputRgbSrgb: FloatArray,
        pixelCount: Int,
        exposure: Float,
        highlights: Float,
        shadows: Float,
        whites: Float,
        blacks: Float,
        contrast: Float,
        saturation: Float,
        vibrance: Float,
        temperature: Float,
        tint: Float,
        texture: Float,
        clarity: Float,
        dehaze: Float,
        vignette: Float,
        hslSaturation: Float,
        hslLightness: Float,
        hslEngine: Int,
        hslBandHue: FloatArray,
        hslBandSaturation: FloatArray,
        hslBandLightness: FloatArray,
        splitToning: FloatArray,
        diagnosticFlags: IntArray,
        diagnosticFloats: FloatArray
    ): Int
    private external fun nativeProcessSrgbImageFloat(
        inputRgbSrgb: FloatArray,
        outputRgbSrgb: FloatArray,
        width: Int,
        height: Int,
        exposure: Float,
        highlights: Float,
        shadows: Float,
        whites: Float,
        blacks: Float,
        contrast: Float,
        saturation: Float,
        vibrance: Float,
        temperature: Float,
        tint: Float,
        texture: Float,
        clarity: Float,
        dehaze: Float,
        vignette: Float,
        hslSaturation: Float,
        hslLightness: Float,
        hslEngine: Int,
        hslBandHue: FloatArray,
        hslBandSaturation: FloatArray,
        hslBandLightness: FloatArray,
        splitToning: FloatArray,
        diagnosticFlags: IntArray,
        diagnosticFloats: FloatArray
    ): Int
    private external fun nativeProcessSrgbImageFloat60(
        inputRgbSrgb: FloatArray,
        outputRgbSrgb: FloatArray,
        width: Int,
        height: Int,
        exposure: Float,
        highlights: Float,
        shadows: Float,
        whites: Float,
        blacks: Float,
        contrast: Float,
        saturation: Float,
        vibrance: Float,
        temperature: Float,
        tint: Float,
        texture: Float,
        clarity: Float,
        dehaze: Float,
        vignette: Float,
        hslSaturation: Float,
        hslLightness: Float,
        hslEngine: Int,
        hslBandHue: FloatArray,
        hslBandSaturation: FloatArray,
        hslBandLightness: FloatArray,
        splitToning: FloatArray,
        toneCurvesEnabled: Int,
        toneCurveMasterY: FloatArray,
        toneCurveRY: FloatArray,
        toneCurveGY: FloatArray,
        toneCurveBY: FloatArray,
        styleLutDataLinear: FloatArray,
        styleLutSize: Int,
        styleLutIntensity: Float,
        diagnosticFlags: IntArray,
        diagnosticFloats: FloatArray,
    ): Int
    private external fun nativeComputeAutoColorContext(
        inputRgbSrgb: FloatArray,
        width: Int,
        height: Int,
        contextValues: FloatArray,
    ): Int
    private external fun nativeComputeAutoColorHaloMetrics(
        inputRgbSrgb: FloatArray,
        width: Int,
        height: Int,
        haloMetricsOut: FloatArray,
    ): Int

    private external fun nativeProcessSrgbImageFloatFusedLut(
        inputRgbSrgb: FloatArray,
        outputRgbSrgb: FloatArray,
        width: Int,
        height: Int,
        exposure: Float,
        highlights: Float,
        shadows: Float,
        whites: Float,
        blacks: Float,
        contrast: Float,
        saturation: Float,
        vibrance: Float,
        temperature: Float,
        tint: Float,
        texture: Float,
        clarity: Float,
        dehaze: Float,
        vignette: Float,
        hslSaturation: Float,
        hslLightness: Float,
        hslEngine: Int,
        hslBandHue: FloatArray,
        hslBandSaturation: FloatArray,
        hslBandLightness: FloatArray,
        splitToning: FloatArray,
        autoLut3d: FloatArray,
        autoLutDim3d: Int,
        autoLut1d: FloatArray,
        autoLutDim1d: Int,
        shadowCapEnabled: Int,
        shadowKneeLo: Float,
        shadowKneeHi: Float,
        shadowFloor: Float,
        neutralCapLo: Float,
        neutralCapHi: Float,
        diagnosticFlags: IntArray,
        diagnosticFloats: FloatArray,
    ): Int

    private external fun nativeApplyAutoColorLutSrgbByte(
        inputRgbByte: ByteArray,
        outputRgbByte: ByteArray,
        width: Int,
        height: Int,
        basis3d: FloatArray,
        nBasis3d: Int,
        dim3d: Int,
        basis1d: FloatArray,
        nBasis1d: Int,
        dim1d: Int,
        weights3d: FloatArray,
        weights1d: FloatArray,
    ): Int
    private external fun nativeValidateAutoColorParams(
        paramsIn: FloatArray,
        contextValues: FloatArray,
        paramsOut: FloatArray,
        safetyFlags: IntArray,
    ): Int
    private external fun nativeHighlightProtectAutoColorParams60(
        paramsIn: FloatArray,
        haloMetrics: FloatArray,
        paramsOut: FloatArray,
        protectorFlags: IntArray,
        protectorFloats: FloatArray,
    ): Int
    private external fun nativeHighlightSafeToneAutoColorParams60(
        paramsIn: FloatArray,
        highlightRiskNorm: Float,
        diagnosticPredictedHfRatio: Float,
        paramsOut: FloatArray,
        lightFlags: IntArray,
        lightFloats: FloatArray,
    ): Int
    private external fun nativeChromaClampAutoColorParams60(
        paramsIn: FloatArray,
        chromaRisk: Float,
        paramsOut: FloatArray,
        clampFlags: IntArray,
        clampFloats: FloatArray,
    ): Int
    private external fun nativeSafetyClampAutoColorParams60(
        paramsIn: FloatArray,
        imageStats12: FloatArray,
        paramsOut: FloatArray,
        stageFlags: IntArray,
        preferenceMode: Int,
        colorfulness: Float,
    ): Int
    private external fun nativeStrengthGateAutoColorParams60(
        paramsIn: FloatArray,
        imageStats12: FloatArray,
        paramsOut: FloatArray,
        gateFlags: IntArray,
        gateFloats: FloatArray,
    ): Int

    private external fun nativeBandingSuppressorSrgbByte(
        inputRgbByte: ByteArray,
        outputRgbByte: ByteArray,
        width: Int,
        height: Int,
        resultRgbByte: ByteArray,
        bandingFlags: IntArray,
        bandingFloats: FloatArray,
    ): Int
    private external fun nativeShadowChromaCapSrgbByte(
        referenceRgbByte: ByteArray,
        gradedRgbByte: ByteArray,
        width: Int,
        height: Int,
        kneeLo: Float,
        kneeHi: Float,
        floor: Float,
    ): Int
    private external fun nativeHighlightChromaLockSrgbByte(
        inputRgbByte: ByteArray,
        outputRgbByte: ByteArray,
        width: Int,
        height: Int,
        lockedRgbByte: ByteArray,
        lockFlags: IntArray,
        lockFloats: FloatArray,
    ): Int
    /**
     * Calling this from outside is enough to trigger the library load in init.
     */
    external fun version(): String
}
