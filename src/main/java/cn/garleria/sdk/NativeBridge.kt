package cn.garleria.sdk

import android.graphics.Bitmap
import android.util.Log

object NativeBridge {

    /**
     * The explicit code values, not ordinals, are sent to native code. Reordering entries is
     * harmless, but changing a number changes what the native side receives.
     */
    enum class BitmapConfigKind(val code: Int) {
        Unknown(0),
        Argb8888(1),
        RgbaF16(2),
        Hardware(3),
    }

    enum class InteropIndexKind(val code: Int) {
        Unknown(0),
        R98(1),
        R03(2),
    }

    enum class PlatformColorSpaceKind(val code: Int) {
        Unknown(0),
        Srgb(1),
        LinearSrgb(2),
        DisplayP3(3),
        AdobeRgb(4),
        ExtendedSrgb(5),
    }

    enum class SourceColorKind(val code: Int) {
        Unknown(0),
        EmbeddedIcc(1),
        ExifSrgb(2),
        ExifAdobeRgb(3),
        PlatformSrgb(4),
        PlatformDisplayP3(5),
        AssumedSrgb(6),
    }

    private const val AUTO_COLOR_BANDING_FLAG_COUNT = 1
    private const val AUTO_COLOR_BANDING_FLOAT_COUNT = 2
    private const val AUTO_COLOR_CHROMA_CLAMP_FLAG_COUNT = 2
    private const val AUTO_COLOR_CHROMA_CLAMP_FLOAT_COUNT = 3
    private const val AUTO_COLOR_CHROMA_LOCK_FLAG_COUNT = 1
    private const val AUTO_COLOR_CHROMA_LOCK_FLOAT_COUNT = 6
    private const val AUTO_COLOR_HALO_METRIC_COUNT = 4
    private const val AUTO_COLOR_HIGHLIGHT_PROTECTOR_FLAG_COUNT = 2
    private const val AUTO_COLOR_HIGHLIGHT_PROTECTOR_FLOAT_COUNT = 1
    const val AUTO_COLOR_SAFETY_CLAMP_PARAM_COUNT = 60
    const val AUTO_COLOR_SAFETY_CLAMP_STATS_COUNT = 12
    private const val AUTO_COLOR_SAFE_TONE_FLAG_COUNT = 1
    private const val AUTO_COLOR_SAFE_TONE_FLOAT_COUNT = 8
    private const val AUTO_COLOR_STRENGTH_GATE_FLAG_COUNT = 1
    private const val AUTO_COLOR_STRENGTH_GATE_FLOAT_COUNT = 7
    private const val BOUNDARY_DIAGNOSTIC_COUNT = 4
    private const val DIAGNOSTICS_FLAG_COUNT = 4
    private const val DIAGNOSTICS_FLOAT_COUNT = 6
    const val HSL_BAND_COUNT = 8
    const val HSL_ENGINE_LEGACY = 0
    const val HSL_ENGINE_OKLCH = 1
    private const val IMAGE_METADATA_DIAGNOSTIC_COUNT = 18
    private const val SOURCE_COLOR_DIAGNOSTIC_COUNT = 9
    private const val TAG = "ChromaNativeBridge"

    init {
        // Runs on first access to NativeBridge, so every native call below has the library loaded.
        // If the library is missing, object initialization fails.
        System.loadLibrary("chroma_jni")
    }

    // Logs a non-zero native status; callers fall back to passing the input through.
    private fun warnIfFailed(op: String, status: Int, width: Int, height: Int): Int {
        if (status != 0) {
            Log.w(TAG, "native $op status=$status ${width}x$height \u2192 passthrough fallback")
        }
        return status
    }

    fun classifySourceColor(hints: SourceColorHints = SourceColorHints()): SourceColorDiagnostics {
        val output = IntArray(SOURCE_COLOR_DIAGNOSTIC_COUNT)
        val status = nativeClassifySourceColor(
            if (hints.hasEmbeddedIcc) 1 else 0,
            hints.exifColorSpace,
            hints.interopIndex.code,
            hints.platformColorSpace.code,
            hints.bitmapConfig.code,
            output,
        )
        // Slot order matches SOURCE_COLOR_DIAGNOSTIC_COUNT = 9; a new field needs both a larger
        // count and a new index here.
        return SourceColorDiagnostics(
            status = status,
            kind = sourceColorKindFromCode(output[0]),
            platformColorSpace = platformColorSpaceFromCode(output[1]),
            hasEmbeddedIcc = output[2] != 0,
            exifColorSpace = output[3],
            interopIndex = interopIndexFromCode(output[4]),
            bitmapConfig = bitmapConfigFromCode(output[5]),
            trustedSrgb = output[6] != 0,
            requiresTransform = output[7] != 0,
            requiresManualDecode = output[8] != 0,
        )
    }

    /**
     * A Bitmap only supplies platform color space and config, so the ICC, EXIF and interop hints
     * keep their defaults.
     */
    fun classifyBitmapSource(bitmap: Bitmap): SourceColorDiagnostics = classifySourceColor(
        SourceColorHints(
            platformColorSpace = platformColorSpaceKind(bitmap),
            bitmapConfig = bitmapConfigKind(bitmap.config),
        ),
    )

    /** Scans encoded image bytes for format, size, orientation and color metadata. */
    fun scanImageMetadata(bytes: ByteArray): ImageMetadataDiagnostics {
        // Empty input is rejected on the Kotlin side before the native call.
        require(bytes.isNotEmpty()) { "bytes must not be empty" }
        // The array is zero-filled, so any slot the native side leaves unwritten reads as code 0
        // or false.
        val output = IntArray(IMAGE_METADATA_DIAGNOSTIC_COUNT)
        val status = nativeScanImageMetadata(bytes, output)
        // Slots 0..8 hold image fields, and slots 9..17 repeat the classifySourceColor layout
        // shifted by 9. The same status is copied into colorHints.
        return ImageMetadataDiagnostics(
            status = status,
            inputFormat = inputFormatFromCode(output[0]),
            width = output[1],
            height = output[2],
            orientation = output[3],
            orientationOwnedByMetadata = output[4] != 0,
            profileBytes = output[5],
            consumedMetadataBytes = output[6],
            interopIndex = interopIndexFromCode(output[7]),
            exifColorSpace = output[8],
            colorHints = SourceColorDiagnostics(
                status = status,
                kind = sourceColorKindFromCode(output[9]),
                platformColorSpace = platformColorSpaceFromCode(output[10]),
                hasEmbeddedIcc = output[11] != 0,
                exifColorSpace = output[12],
                interopIndex = interopIndexFromCode(output[13]),
                bitmapConfig = bitmapConfigFromCode(output[14]),
                trustedSrgb = output[15] != 0,
                requiresTransform = output[16] != 0,
                requiresManualDecode = output[17] != 0,
            ),
        )
    }

    /**
     * Processes packed display-sRGB RGB triples with the 40-axis parameter set.
     */
    fun processSrgbFloat(
        rgbSrgb: FloatArray,
        params: ProcessParams = ProcessParams(),
    ): ProcessResult {
        // Only divisibility by three is checked, so an empty array is accepted and processed as
        // zero pixels.
        require(rgbSrgb.size % 3 == 0) { "rgbSrgb must contain RGB triples" }
        val out = FloatArray(rgbSrgb.size)
        // The first three floats are source luminance and the last three are output luminance.
        val lum = FloatArray(6)
        // Flag order is sdrIco, imagingCore, topology, colorLock, as read back below.
        val flags = IntArray(4)
        val status = nativeProcessSrgbFloat(
            rgbSrgb, out, rgbSrgb.size / 3,
            params.exposure, params.highlights, params.shadows, params.whites, params.blacks,
            params.contrast, params.saturation, params.vibrance,
            params.temperature, params.tint, params.texture, params.clarity, params.dehaze,
            params.vignette,
            params.hslSaturation, params.hslLightness, params.hslEngine,
            hslBandArray(params.hslBandHue),
            hslBandArray(params.hslBandSaturation),
            hslBandArray(params.hslBandLightness),
            splitToningArray(params),
            flags, lum,
        )
        // copyOfRange gives each luminance field its own three-element array, not a view of lum.
        return ProcessResult(
            status = status,
            rgbSrgb = out,
            diagnostics = ProcessDiagnostics(
                sdrIco = flags[0] != 0,
                imagingCore = flags[1] != 0,
                topology = flags[2] != 0,
                colorLock = flags[3] != 0,
                sourceLuminance = lum.copyOfRange(0, 3),
                outputLuminance = lum.copyOfRange(3, 6),
            ),
        )
    }

    /**
     * Render a full RGB-float image.
     *
     * With a fused auto-color LUT only the identity 40-axis contract is accepted. Without one,
     * a non-identity tone-curve set or an active style LUT is rendered through the 60-axis path.
     */
    fun processSrgbImage(
        rgbSrgb: FloatArray,
        width: Int,
        height: Int,
        params: ProcessParams = ProcessParams(),
        autoColorLut: FusedAutoColorLut? = null,
    ): ProcessResult {
        require(width > 0 && height > 0) { "width and height must be positive" }
        // Needs exactly three floats per pixel; a 4×2 image needs 24 floats.
        require(rgbSrgb.size == width * height * 3) { "rgbSrgb must contain width*height RGB triples" }
        val out = FloatArray(rgbSrgb.size)
        val lum = FloatArray(6)
        val flags = IntArray(4)
        // Three native paths: a fused auto-color LUT takes precedence, then the 40-axis path when
        // curves are identity and no style LUT is active, otherwise the 60-axis path.
        val status = if (autoColorLut != null) {
            // Refuse a tone curve or style LUT here rather than silently dropping it.
            require(params.toneCurves.isIdentity && !params.styleLutActive) {
                "fused AutoColor LUT path carries the 40-axis contract only"
            }
            // Caps the fused cube at 2 to 64 points per axis before any size arithmetic is done on
            // dim3d.
            require(autoColorLut.dim3d in 2..64) { "autoColorLut.dim3d out of range" }
            // The table holds dim3d³ RGB triples, so it needs at least dim3d × dim3d × dim3d × 3
            // floats; for dim3d = 33 that is 107811. Extra trailing floats are allowed.
            require(autoColorLut.lut3d.size >= autoColorLut.dim3d * 3 * autoColorLut.dim3d * autoColorLut.dim3d) {
                "autoColorLut.lut3d too small for dim3d"
            }
            nativeProcessSrgbImageFloatFusedLut(
                rgbSrgb, out, width, height,
                params.exposure, params.highlights, params.shadows, params.whites, params.blacks,
                params.contrast, params.saturation, params.vibrance,
                params.temperature, params.tint, params.texture, params.clarity, params.dehaze,
                params.vignette,
                params.hslSaturation, params.hslLightness, params.hslEngine,
                hslBandArray(params.hslBandHue),
                hslBandArray(params.hslBandSaturation),
                hslBandArray(params.hslBandLightness),
                splitToningArray(params),
                autoColorLut.lut3d, autoColorLut.dim3d, autoColorLut.lut1d, autoColorLut.dim1d,
                if (autoColorLut.shadowCapEnabled) 1 else 0,
                autoColorLut.shadowKneeLo, autoColorLut.shadowKneeHi,
                autoColorLut.shadowFloor, autoColorLut.neutralCapLo, autoColorLut.neutralCapHi,
                flags, lum,
            )
        } else if (params.toneCurves.isIdentity && !params.styleLutActive) {
            // Identity curves and no style LUT use the 40-axis entry point, which takes no curve
            // or LUT arguments.
            nativeProcessSrgbImageFloat(
                rgbSrgb, out, width, height,
                params.exposure, params.highlights, params.shadows, params.whites, params.blacks,
                params.contrast, params.saturation, params.vibrance,
                params.temperature, params.tint, params.texture, params.clarity, params.dehaze,
                params.vignette,
                params.hslSaturation, params.hslLightness, params.hslEngine,
                hslBandArray(params.hslBandHue),
                hslBandArray(params.hslBandSaturation),
                hslBandArray(params.hslBandLightness),
                splitToningArray(params),
                flags, lum,
            )
        } else {
            // styleLut is dereferenced only when styleLutActive is set. Intensity is clamped to
            // 0..1, and an inactive style LUT is sent as null with size 0 and intensity 0.
            nativeProcessSrgbImageFloat60(
                rgbSrgb, out, width, height,
                params.exposure, params.highlights, params.shadows, params.whites, params.blacks,
                params.contrast, params.saturation, params.vibrance,
                params.temperature, params.tint, params.texture, params.clarity, params.dehaze,
                params.vignette,
                params.hslSaturation, params.hslLightness, params.hslEngine,
                hslBandArray(params.hslBandHue),
                hslBandArray(params.hslBandSaturation),
                hslBandArray(params.hslBandLightness),
                splitToningArray(params),
                if (params.toneCurves.enabled) 1 else 0,
                params.toneCurves.master.toFloatArray(),
                params.toneCurves.r.toFloatArray(),
                params.toneCurves.g.toFloatArray(),
                params.toneCurves.b.toFloatArray(),
                if (params.styleLutActive) params.styleLut!!.dataRgbLinear else null,
                if (params.styleLutActive) params.styleLut!!.size else 0,
                if (params.styleLutActive) params.styleLutIntensity.coerceIn(0f, 1f) else 0f,
                flags, lum,
            )
        }
        return ProcessResult(
            status = status,
            rgbSrgb = out,
            diagnostics = ProcessDiagnostics(
                sdrIco = flags[0] != 0,
                imagingCore = flags[1] != 0,
                topology = flags[2] != 0,
                colorLock = flags[3] != 0,
                sourceLuminance = lum.copyOfRange(0, 3),
                outputLuminance = lum.copyOfRange(3, 6),
            ),
        )
    }

    /** Converts source RGB triples to the working color space. */
    fun convertSourceToWorkingSpace(
        rgbSource: FloatArray,
        hints: SourceColorHints = SourceColorHints(),
        embeddedIccBytes: ByteArray? = null,
    ): SourceToWorkingSpaceResult {
        require(rgbSource.size % 3 == 0) { "rgbSource must contain RGB triples" }
        // Null means no embedded profile is supplied; an empty array is rejected instead of being
        // treated as absent.
        require(embeddedIccBytes == null || embeddedIccBytes.isNotEmpty()) {
            "embeddedIccBytes must not be empty"
        }
        val out = FloatArray(rgbSource.size)
        val diagnostics = IntArray(SOURCE_COLOR_DIAGNOSTIC_COUNT)
        // Flag order is colorManaged, outOfGamutReduced, outOfRangeReduced, nonfiniteReplaced.
        val boundaryDiagnostics = IntArray(BOUNDARY_DIAGNOSTIC_COUNT)
        val status = nativeConvertSourceToWorkingSpace(
            rgbSource, out, rgbSource.size / 3,
            if (hints.hasEmbeddedIcc) 1 else 0,
            hints.exifColorSpace,
            hints.interopIndex.code,
            hints.platformColorSpace.code,
            hints.bitmapConfig.code,
            embeddedIccBytes,
            diagnostics,
            boundaryDiagnostics,
        )
        return SourceToWorkingSpaceResult(
            status = status,
            rgbWorking = out,
            colorDiagnostics = SourceColorDiagnostics(
                status = status,
                kind = sourceColorKindFromCode(diagnostics[0]),
                platformColorSpace = platformColorSpaceFromCode(diagnostics[1]),
                hasEmbeddedIcc = diagnostics[2] != 0,
                exifColorSpace = diagnostics[3],
                interopIndex = interopIndexFromCode(diagnostics[4]),
                bitmapConfig = bitmapConfigFromCode(diagnostics[5]),
                trustedSrgb = diagnostics[6] != 0,
                requiresTransform = diagnostics[7] != 0,
                requiresManualDecode = diagnostics[8] != 0,
            ),
            boundaryDiagnostics = BoundaryDiagnostics(
                colorManaged = boundaryDiagnostics[0] != 0,
                outOfGamutReduced = boundaryDiagnostics[1] != 0,
                outOfRangeReduced = boundaryDiagnostics[2] != 0,
                nonfiniteReplaced = boundaryDiagnostics[3] != 0,
            ),
        )
    }

    /** Computes the auto-color context; a native failure yields the empty context. */
    fun computeAutoColorContext(rgbSrgb: FloatArray, width: Int, height: Int): ChromaAutoColorContext {
        require(width > 0 && height > 0) { "width and height must be positive" }
        // Unlike processSrgbImage, this check allows extra trailing floats beyond width*height*3.
        require(rgbSrgb.size >= width * height * 3) { "rgbSrgb must contain width*height RGB triples" }
        // Fixed size of the auto-color context float block filled by the native side.
        val context = FloatArray(19)
        // A non-zero native status returns the empty context instead of throwing.
        if (nativeComputeAutoColorContext(rgbSrgb, width, height, context) != 0) {
            return ChromaAutoColorContext.empty()
        }
        return ChromaAutoColorContext.fromFloatArray(context)
    }

    /** Validates auto-color parameters; a native failure returns the input with cleared flags. */
    fun validateAutoColorParams(
        paramsIn: ChromaAutoColorParams,
        context: ChromaAutoColorContext,
    ): Pair<ChromaAutoColorParams, ChromaAutoColorSafetyDiagnostics> {
        val paramsArray = paramsIn.toFloatArray()
        val contextArray = context.toFloatArray()
        // Sizes of the validated parameter block and the safety flag array expected by the native
        // call.
        val paramsOut = FloatArray(13)
        val flags = IntArray(5)
        // On native failure the input params are returned unchanged, and the safety flags come
        // from a fresh all-zero array.
        if (nativeValidateAutoColorParams(paramsArray, contextArray, paramsOut, flags) != 0) {
            return paramsIn to ChromaAutoColorSafetyDiagnostics.fromFlags(IntArray(5))
        }
        return ChromaAutoColorParams.fromFloatArray(paramsOut) to
            ChromaAutoColorSafetyDiagnostics.fromFlags(flags)
    }
}
