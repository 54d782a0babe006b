/*
 * Wraps the native chroma_ffi_android library in one Kotlin object. Most public methods check
 * array sizes with require, allocate zeroed output arrays, pass everything by position to an
 * external function, and decode the int and float slots it filled into data classes. Its methods
 * cover source color classification, metadata scanning, conversion to a working space, full-image
 * rendering over three native paths, stages that rewrite a 60-float auto-color parameter array,
 * and filters over packed 8-bit RGB. No mutable state is kept, and init loads the library before
 * any external call. On a non-zero status many methods return the input or a copy of it.
 */
package cn.garleria.sdk

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.util.Log

/**
 * Kotlin creates this object on first access, so the init block below runs before any method here
 * can reach an external function. The nested enums and data classes are reached as NativeBridge.X.
 */
object NativeBridge {

    /**
     * Bitmap pixel configuration as an integer code. It is built from a Bitmap.Config by
     * bitmapConfigKind, sent to native as code, and read back by bitmapConfigFromCode, where any
     * code outside 0..3 becomes Unknown.
     */
    enum class BitmapConfigKind(val code: Int) {
        Unknown(0),
        Argb8888(1),
        RgbaF16(2),
        Hardware(3),
    }

    /**
     * Codes for the EXIF interoperability index. They are passed in from SourceColorHints and read
     * back from diagnostic slots, and codes other than 1 or 2 decode to Unknown.
     */
    enum class InteropIndexKind(val code: Int) {
        Unknown(0),
        R98(1),
        R03(2),
    }

    /**
     * Platform color space as a code. platformColorSpaceKind builds it from an
     * android.graphics.ColorSpace and maps any unlisted wide-gamut space to DisplayP3. It is
     * decoded from native slots with Unknown as the fallback.
     */
    enum class PlatformColorSpaceKind(val code: Int) {
        Unknown(0),
        Srgb(1),
        LinearSrgb(2),
        DisplayP3(3),
        AdobeRgb(4),
        ExtendedSrgb(5),
    }

    /**
     * Only ever decoded from native output, never sent as input. It fills the first slot of every
     * nine-slot source color block, and codes outside 0..6 become Unknown.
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

    /**
     * These private counts fix the length of each flag or float array handed to a native stage,
     * and every index the decoding code reads must stay below them. For example, the banding stage
     * reads flags[0] and values[0..1], matching 1 and 2.
     */
    private const val AUTO_COLOR_BANDING_FLAG_COUNT = 1
    private const val AUTO_COLOR_BANDING_FLOAT_COUNT = 2
    private const val AUTO_COLOR_CHROMA_CLAMP_FLAG_COUNT = 2
    private const val AUTO_COLOR_CHROMA_CLAMP_FLOAT_COUNT = 3
    private const val AUTO_COLOR_CHROMA_LOCK_FLAG_COUNT = 1
    private const val AUTO_COLOR_CHROMA_LOCK_FLOAT_COUNT = 6
    /**
     * Four halo metrics. computeAutoColorHaloMetrics reads them back as out[0..3], in the same
     * order that AutoColorHaloMetrics.toFloatArray writes them.
     */
    private const val AUTO_COLOR_HALO_METRIC_COUNT = 4
    private const val AUTO_COLOR_HIGHLIGHT_PROTECTOR_FLAG_COUNT = 2
    private const val AUTO_COLOR_HIGHLIGHT_PROTECTOR_FLOAT_COUNT = 1
    /**
     * Public so callers can size arrays. safetyClampAutoColorParams60 rejects any params60 of
     * another length and allocates its output at this size.
     */
    const val AUTO_COLOR_SAFETY_CLAMP_PARAM_COUNT = 60
    /**
     * Length of the optional image statistics array accepted by the safety clamp. The strength
     * gate requires the same 12 entries but does not accept null.
     */
    const val AUTO_COLOR_SAFETY_CLAMP_STATS_COUNT = 12
    private const val AUTO_COLOR_SAFE_TONE_FLAG_COUNT = 1
    private const val AUTO_COLOR_SAFE_TONE_FLOAT_COUNT = 8
    private const val AUTO_COLOR_STRENGTH_GATE_FLAG_COUNT = 1
    private const val AUTO_COLOR_STRENGTH_GATE_FLOAT_COUNT = 7
    /**
     * Four boundary slots, decoded in the order ok, usedIccTransform, usedScalarFallback,
     * unsupportedSource. Both boundaryDiagnosticsFromValues and the inline decode in
     * convertSourceToWorkingSpace use this order.
     */
    private const val BOUNDARY_DIAGNOSTIC_COUNT = 4
    /**
     * Sizes of the flag and float arrays that every rendering path fills. The result reads
     * flags[0..3] and splits the six floats into two triples with copyOfRange.
     */
    private const val DIAGNOSTICS_FLAG_COUNT = 4
    private const val DIAGNOSTICS_FLOAT_COUNT = 6
    /**
     * Every per-band HSL array crossing to native has exactly this length, whatever the length of
     * the caller's list; hslBandArray pads or cuts to it.
     */
    const val HSL_BAND_COUNT = 8
    /**
     * Integer engine selectors passed straight through as hslEngine. ProcessParams defaults to the
     * OKLCH value 1, and no check here limits callers to these two values.
     */
    const val HSL_ENGINE_LEGACY = 0
    const val HSL_ENGINE_OKLCH = 1
    /**
     * Eighteen slots: nine scanned image fields followed by a nine-slot source color block laid
     * out like SOURCE_COLOR_DIAGNOSTIC_COUNT, so 9 + 9.
     */
    private const val IMAGE_METADATA_DIAGNOSTIC_COUNT = 18
    private const val SOURCE_COLOR_DIAGNOSTIC_COUNT = 9
    /**
     * Log tag used only by warnIfFailed.
     */
    private const val TAG = "ChromaNativeBridge"

    /**
     * Loads the shared library once per process, when the object is first initialized. If the
     * library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and no external
     * function here can be called.
     */
    init {
        System.loadLibrary("chroma_ffi_android")
    }

    // Logs a non-zero native status; callers fall back to passing the input through.
    private fun warnIfFailed(op: String, status: Int, width: Int, height: Int): Int {
        // Only a non-zero status produces a warning. The status comes back unchanged, so a caller
        // can log and test it in one expression, as the banding, shadow cap and LUT methods do.
        if (status != 0) {
            Log.w(TAG, "native $op status=$status ${width}x$height \u2192 passthrough fallback")
        }
        return status
    }

    fun classifySourceColor(hints: SourceColorHints = SourceColorHints()): SourceColorDiagnostics {
        // Zero-filled array of nine slots. The native call fills it in the layout decoded below.
        val output = IntArray(SOURCE_COLOR_DIAGNOSTIC_COUNT)
        // Booleans cross the boundary as 0 or 1 and enums as their code values, so the native side
        // sees only primitives and the preallocated output array.
        val status = nativeClassifySourceColor(
            if (hints.hasEmbeddedIcc) 1 else 0,
            hints.exifColorSpace,
            hints.interopIndex.code,
            hints.platformColorSpace.code,
            hints.bitmapConfig.code,
            output,
        )
        // The status is copied but not checked, so output is decoded whatever it holds. Any slot
        // the native side leaves at its zero start value decodes as Unknown, false or 0.
        return SourceColorDiagnostics(
            status = status,
            sourceColorKind = sourceColorKindFromCode(output[0]),
            platformColorSpace = platformColorSpaceFromCode(output[1]),
            hasEmbeddedIcc = output[2] != 0,
            exifColorSpace = output[3],
            interopIndex = interopIndexFromCode(output[4]),
            bitmapConfig = bitmapConfigFromCode(output[5]),
            isSrgb = output[6] != 0,
            isWideGamut = output[7] != 0,
            assumedSrgb = output[8] != 0,
        )
    }

    /**
     * Only the platform color space and the pixel config come from the bitmap. The ICC, EXIF and
     * interop hints keep their defaults of false, 0 and Unknown, so the classification rests on
     * platform data alone.
     */
    fun classifyBitmapSource(bitmap: Bitmap): SourceColorDiagnostics = classifySourceColor(
        SourceColorHints(
            platformColorSpace = platformColorSpaceKind(bitmap),
            bitmapConfig = bitmapConfigKind(bitmap.config),
        ),
    )

    /** Scans encoded image bytes for format, size, orientation and color metadata. */
    fun scanImageMetadata(bytes: ByteArray): ImageMetadataDiagnostics {
        // An empty array fails here with IllegalArgumentException before any native call.
        require(bytes.isNotEmpty()) { "bytes must not be empty" }
        // Zero-filled, so any slot the scan does not fill decodes below as Unknown, 0 or false.
        val output = IntArray(IMAGE_METADATA_DIAGNOSTIC_COUNT)
        val status = nativeScanImageMetadata(bytes, output)
        // Slots 0..8 hold image fields, and slots 9..17 repeat the classifySourceColor layout
        // shifted by 9. The same status is copied into sourceDiagnostics.
        return ImageMetadataDiagnostics(
            status = status,
            inputFormat = inputFormatFromCode(output[0]),
            width = output[1],
            height = output[2],
            exifOrientation = output[3],
            hasEmbeddedIcc = output[4] != 0,
            embeddedIccByteCount = output[5],
            exifColorSpace = output[6],
            interopIndex = interopIndexFromCode(output[7]),
            warningCount = output[8],
            sourceDiagnostics = SourceColorDiagnostics(
                status = status,
                sourceColorKind = sourceColorKindFromCode(output[9]),
                platformColorSpace = platformColorSpaceFromCode(output[10]),
                hasEmbeddedIcc = output[11] != 0,
                exifColorSpace = output[12],
                interopIndex = interopIndexFromCode(output[13]),
                bitmapConfig = bitmapConfigFromCode(output[14]),
                isSrgb = output[15] != 0,
                isWideGamut = output[16] != 0,
                assumedSrgb = output[17] != 0,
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
        // The only check is that the size is a multiple of three; no width or height is involved.
        // The pixel count passed is size / 3, so 30 floats give 10 pixels, and an empty array
        // passes with a count of 0.
        require(rgbSrgb.size % 3 == 0) { "rgbSrgb must contain RGB triples" }
        // The output has the input's length and starts zeroed. It is returned whatever the status.
        val out = FloatArray(rgbSrgb.size)
        // The first three floats are the output's average linear RGB and the last three its average Lab (D65).
        val lum = FloatArray(DIAGNOSTICS_FLOAT_COUNT)
        // Flag order is ok, assumedSrgb, usedIccTransform, diagnosticsOnly, as read back below.
        val flags = IntArray(DIAGNOSTICS_FLAG_COUNT)
        // Arguments are matched by position to the external declaration. The order here, the
        // parameter list of nativeProcessSrgbFloat and the native code must therefore change
        // together. The nine split-toning values travel as one array built by splitToningArray.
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
        // copyOfRange gives each average its own three-element array, not a view of lum.
        return ProcessResult(
            status = status,
            rgbSrgb = out,
            diagnostics = ProcessDiagnostics(
                ok = flags[0] != 0,
                assumedSrgb = flags[1] != 0,
                usedIccTransform = flags[2] != 0,
                diagnosticsOnly = flags[3] != 0,
                averageRgbLinear = lum.copyOfRange(0, 3),
                averageLabD65 = lum.copyOfRange(3, 6),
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
        fusedAutoColorLut: FusedAutoColorLut? = null,
    ): ProcessResult {
        // Both dimensions must be positive, and the buffer must hold exactly width*height triples.
        // For example, 4x3 needs 36 floats, and a 37-float array is rejected.
        require(width > 0 && height > 0) { "width and height must be positive" }
        require(rgbSrgb.size == width * height * 3) { "rgbSrgb must contain width*height RGB triples" }
        // All three native paths share these three buffers, and the result reads them back the
        // same way after the branch.
        val out = FloatArray(rgbSrgb.size)
        val lum = FloatArray(DIAGNOSTICS_FLOAT_COUNT)
        val flags = IntArray(DIAGNOSTICS_FLAG_COUNT)
        // How the path is chosen: a fused LUT always wins. Otherwise, identity tone curves with no
        // active style LUT select the 40-axis call, and anything else selects the 60-axis call.
        // For example, a style LUT with intensity 0 is inactive, so with identity curves the
        // 40-axis call is used.
        val status = if (fusedAutoColorLut != null) {
            // Refuse a tone curve or style LUT here rather than silently dropping it.
            require(params.toneCurves.isIdentity && !params.styleLutActive) {
                "fused AutoColor LUT path carries the 40-axis contract only"
            }
            // The range and size checks run only on this path. A dim3d of 33 needs at least
            // 33*33*33*3 = 107811 floats in lut3d. lut1d and dim1d are passed without any check.
            require(fusedAutoColorLut.dim3d in 2..64) { "fusedAutoColorLut.dim3d out of range" }
            require(fusedAutoColorLut.lut3d.size >= fusedAutoColorLut.dim3d * 3 * fusedAutoColorLut.dim3d * fusedAutoColorLut.dim3d) {
                "fusedAutoColorLut.lut3d too small for dim3d"
            }
            // Besides the shared 40-axis arguments, the fused call takes the LUT arrays and the
            // shadow and neutral cap settings, with shadowCapEnabled sent as 0 or 1.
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
                fusedAutoColorLut.lut3d, fusedAutoColorLut.dim3d, fusedAutoColorLut.lut1d, fusedAutoColorLut.dim1d,
                if (fusedAutoColorLut.shadowCapEnabled) 1 else 0,
                fusedAutoColorLut.shadowKneeLo, fusedAutoColorLut.shadowKneeHi,
                fusedAutoColorLut.shadowFloor, fusedAutoColorLut.neutralCapLo, fusedAutoColorLut.neutralCapHi,
                flags, lum,
            )
        } else if (params.toneCurves.isIdentity && !params.styleLutActive) {
            // The 40-axis argument set alone, the same as processSrgbFloat but with width and
            // height in place of a pixel count.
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
            // Tone curves are flattened with toFloatArray even when enabled is false.
            // styleLutActive implies that styleLut is non-null, so the !! calls hold. Intensity is
            // clamped to 0..1, so 1.5 becomes 1.0. With no active LUT the native side gets null,
            // size 0 and intensity 0.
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
        // The status is stored but does not choose the buffer. out is returned even after a
        // non-zero status, holding whatever the native call left in it.
        return ProcessResult(
            status = status,
            rgbSrgb = out,
            diagnostics = ProcessDiagnostics(
                ok = flags[0] != 0,
                assumedSrgb = flags[1] != 0,
                usedIccTransform = flags[2] != 0,
                diagnosticsOnly = flags[3] != 0,
                averageRgbLinear = lum.copyOfRange(0, 3),
                averageLabD65 = lum.copyOfRange(3, 6),
            ),
        )
    }

    /** Converts source RGB triples to the working color space. */
    fun convertSourceToWorkingSpace(
        rgbSource: FloatArray,
        hints: SourceColorHints = SourceColorHints(),
        embeddedIccBytes: ByteArray? = null,
    ): SourceToWorkingSpaceResult {
        // Two preconditions: the input holds whole triples, and embeddedIccBytes is either absent
        // or non-empty. Null is allowed and reaches native as null.
        require(rgbSource.size % 3 == 0) { "rgbSource must contain RGB triples" }
        require(embeddedIccBytes == null || embeddedIccBytes.isNotEmpty()) {
            "embeddedIccBytes must not be empty"
        }
        val out = FloatArray(rgbSource.size)
        // Receives the nine-slot source color block in the same layout that classifySourceColor
        // decodes.
        val diagnostics = IntArray(SOURCE_COLOR_DIAGNOSTIC_COUNT)
        // Flag order is ok, usedIccTransform, usedScalarFallback, unsupportedSource.
        val boundaryDiagnostics = IntArray(BOUNDARY_DIAGNOSTIC_COUNT)
        // Takes the same five hint values as classifySourceColor, plus the pixels and the optional
        // ICC bytes. Both diagnostic arrays are filled in this one call.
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
        // The output and both diagnostic blocks are returned whatever the status. The field is
        // named rgbLinear and holds the native output as written.
        return SourceToWorkingSpaceResult(
            status = status,
            rgbLinear = out,
            sourceDiagnostics = SourceColorDiagnostics(
                status = status,
                sourceColorKind = sourceColorKindFromCode(diagnostics[0]),
                platformColorSpace = platformColorSpaceFromCode(diagnostics[1]),
                hasEmbeddedIcc = diagnostics[2] != 0,
                exifColorSpace = diagnostics[3],
                interopIndex = interopIndexFromCode(diagnostics[4]),
                bitmapConfig = bitmapConfigFromCode(diagnostics[5]),
                isSrgb = diagnostics[6] != 0,
                isWideGamut = diagnostics[7] != 0,
                assumedSrgb = diagnostics[8] != 0,
            ),
            boundaryDiagnostics = BoundaryDiagnostics(
                ok = boundaryDiagnostics[0] != 0,
                usedIccTransform = boundaryDiagnostics[1] != 0,
                usedScalarFallback = boundaryDiagnostics[2] != 0,
                unsupportedSource = boundaryDiagnostics[3] != 0,
            ),
        )
    }

    /** Computes the auto-color context; a native failure yields the empty context. */
    fun computeAutoColorContext(rgbSrgb: FloatArray, width: Int, height: Int): ChromaAutoColorContext {
        // Unlike the rendering methods, the size check requires at least width*height*3 floats,
        // not exactly that many, so a longer buffer passes.
        require(width > 0 && height > 0) { "width and height must be positive" }
        require(rgbSrgb.size >= width * height * 3) { "rgbSrgb must contain width*height RGB triples" }
        // Sized by ChromaAutoColorContext.FLOAT_FIELD_COUNT and converted back by fromFloatArray,
        // so the native layout and that class must agree.
        val context = FloatArray(ChromaAutoColorContext.FLOAT_FIELD_COUNT)
        // Any non-zero status discards whatever was written to context and returns
        // ChromaAutoColorContext.empty().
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
        // Both inputs are flattened to float arrays for the native call. paramsOut has the params
        // field count, so fromFloatArray can rebuild a ChromaAutoColorParams from it.
        val paramsArray = paramsIn.toFloatArray()
        val contextArray = context.toFloatArray()
        val paramsOut = FloatArray(ChromaAutoColorParams.FLOAT_FIELD_COUNT)
        val flags = IntArray(ChromaAutoColorSafety.SAFETY_FLAG_COUNT)
        // On failure the original paramsIn object is returned, not a copy, paired with diagnostics
        // built from an all-zero flag array; paramsOut is dropped.
        if (nativeValidateAutoColorParams(paramsArray, contextArray, paramsOut, flags) != 0) {
            return paramsIn to ChromaAutoColorSafetyDiagnostics.fromFlags(IntArray(ChromaAutoColorSafety.SAFETY_FLAG_COUNT))
        }
        return ChromaAutoColorParams.fromFloatArray(paramsOut) to
            ChromaAutoColorSafetyDiagnostics.fromFlags(flags)
    }

    /**
     * Run the native safety clamp over `params60`. On a non-zero status the
     * input params are returned unchanged with an unclassified diagnostic.
     */
    fun safetyClampAutoColorParams60(
        params60: FloatArray,
        imageStats12: FloatArray? = null,
        preferenceNoColorRecovery: Boolean = false,
        colorfulness: Float = -1.0f,
    ): AutoColorSafetyClampResult60 {
        // params60 must have exactly 60 entries. imageStats12 may be null, which is passed to
        // native as null, or must have exactly 12 entries.
        require(params60.size == AUTO_COLOR_SAFETY_CLAMP_PARAM_COUNT) { "params60 must have 60 entries (got ${params60.size})" }
        require(imageStats12 == null || imageStats12.size == AUTO_COLOR_SAFETY_CLAMP_STATS_COUNT) {
            "imageStats12 must be null or have 12 entries (got ${imageStats12?.size})"
        }
        val outParams = FloatArray(AUTO_COLOR_SAFETY_CLAMP_PARAM_COUNT)
        val stageFlags = IntArray(AutoColorSafetyClampDiagnostics60.STAGE_FLAG_COUNT)
        // preferenceNoColorRecovery becomes 0 or 1. colorfulness, -1 by default, is passed through
        // unchanged.
        val status = nativeSafetyClampAutoColorParams60(
            params60, imageStats12, outParams, stageFlags,
            if (preferenceNoColorRecovery) 1 else 0, colorfulness,
        )
        // Success returns the native outParams and the decoded stage flags. Failure returns a copy
        // of params60, so the caller's array is never shared, with zero flags except index 7,
        // which is set to -1. A plain zero there would decode as Underexposed, so -1 makes
        // stage7Category Unclassified.
        return if (status == 0) {
            AutoColorSafetyClampResult60(status, outParams,
                AutoColorSafetyClampDiagnostics60.fromIntArray(stageFlags))
        } else {
            AutoColorSafetyClampResult60(status, params60.copyOf(),
                AutoColorSafetyClampDiagnostics60.fromIntArray(IntArray(AutoColorSafetyClampDiagnostics60.STAGE_FLAG_COUNT).also { f ->
                    f[7] = AutoColorSafetyClampCategory.Unclassified.code
                }))
        }
    }

    /**
     * Run the native strength gate over `params60` using the supplied
     * image statistics.
     */
    fun strengthGateAutoColorParams60(
        params60: FloatArray,
        imageStats12: FloatArray,
    ): AutoColorStrengthGateResult60 {
        // Same length rules as the safety clamp, but here imageStats12 is required.
        require(params60.size == 60) { "params60 must have 60 entries (got ${params60.size})" }
        require(imageStats12.size == 12) { "imageStats12 must have 12 entries (got ${imageStats12.size})" }
        val outParams = FloatArray(60)
        val stageFlags = IntArray(AUTO_COLOR_STRENGTH_GATE_FLAG_COUNT)
        val rawMetrics = FloatArray(AUTO_COLOR_STRENGTH_GATE_FLOAT_COUNT)
        val status = nativeStrengthGateAutoColorParams60(
            params60, imageStats12, outParams, stageFlags, rawMetrics,
        )
        // The diagnostics are decoded before the status is checked and are returned in both
        // branches. After a failure they show whatever the zeroed arrays hold.
        val diag = AutoColorStrengthGateDiagnostics60(
            fired = stageFlags[0] != 0,
            proba = rawMetrics[0],
            threshold = rawMetrics[1],
            alpha = rawMetrics[2],
            lumaP99 = rawMetrics[3],
            brightRatio = rawMetrics[4],
            sliderSum = rawMetrics[5],
            hueRotationMax = rawMetrics[6],
        )
        // Only the params depend on the status: success gives outParams, and failure gives a copy
        // of the input.
        return if (status == 0) {
            AutoColorStrengthGateResult60(status, outParams, diag)
        } else {
            AutoColorStrengthGateResult60(status, params60.copyOf(), diag)
        }
    }

    /** Compute halo metrics from an sRGB float buffer. */
    fun computeAutoColorHaloMetrics(
        rgbSrgb: FloatArray,
        width: Int,
        height: Int,
    ): AutoColorHaloMetrics {
        require(width > 0 && height > 0) { "width and height must be positive" }
        // An exact size check: a 2x2 image needs 12 floats.
        require(rgbSrgb.size == width * height * 3) { "rgbSrgb must contain width*height RGB triples" }
        val out = FloatArray(AUTO_COLOR_HALO_METRIC_COUNT)
        val status = nativeComputeAutoColorHaloMetrics(rgbSrgb, width, height, out)
        // The native status goes into the metrics object itself, and the four values are kept even
        // when it is non-zero. Their order matches toFloatArray.
        return AutoColorHaloMetrics(status, out[0], out[1], out[2], out[3])
    }

    /** Adjust `params60` based on the given highlight halo metrics. */
    fun highlightProtectAutoColorParams60(
        params60: FloatArray,
        haloMetrics: AutoColorHaloMetrics,
    ): AutoColorHighlightProtectorResult60 {
        // haloMetrics reaches native as its four floats through toFloatArray. Its own status field
        // is neither passed nor checked here.
        require(params60.size == 60) { "params60 must have 60 entries (got ${params60.size})" }
        val outParams = FloatArray(60)
        val stageFlags = IntArray(AUTO_COLOR_HIGHLIGHT_PROTECTOR_FLAG_COUNT)
        val values = FloatArray(AUTO_COLOR_HIGHLIGHT_PROTECTOR_FLOAT_COUNT)
        val status = nativeHighlightProtectAutoColorParams60(
            params60, haloMetrics.toFloatArray(), outParams, stageFlags, values,
        )
        // A non-zero status keeps a copy of the input params, and the diagnostics below are built
        // either way.
        val params = if (status == 0) outParams else params60.copyOf()
        // trigger maps flags[0] through fromCode, so an unknown code reads as None.
        // capsAppliedCount is the raw flags[1].
        val diag = AutoColorHighlightProtectorDiagnostics60(
            trigger = AutoColorHighlightProtectorTrigger.fromCode(stageFlags[0]),
            haloRisk = values[0],
            capsAppliedCount = stageFlags[1],
        )
        return AutoColorHighlightProtectorResult60(status, params, diag)
    }

    /** Cap auto-color chroma moves according to the given chroma risk. */
    fun chromaClampAutoColorParams60(
        params60: FloatArray,
        chromaRisk: Float,
    ): AutoColorChromaClampResult60 {
        // Same pattern as the other 60-axis stages: an exact length check, a zeroed output, and a
        // copy of the input on failure.
        require(params60.size == 60) { "params60 must have 60 entries (got ${params60.size})" }
        val outParams = FloatArray(60)
        val flags = IntArray(AUTO_COLOR_CHROMA_CLAMP_FLAG_COUNT)
        val values = FloatArray(AUTO_COLOR_CHROMA_CLAMP_FLOAT_COUNT)
        val status = nativeChromaClampAutoColorParams60(
            params60, chromaRisk, outParams, flags, values,
        )
        val params = if (status == 0) outParams else params60.copyOf()
        // The positional arguments follow the data class order. values[0..2] go to chromaRisk,
        // scaleFactor and hueLightScale, and flags[0..1] go to the two clamped-axis counts.
        val diag = AutoColorChromaClampDiagnostics60(
            values[0],
            values[1],
            values[2],
            flags[0],
            flags[1],
        )
        return AutoColorChromaClampResult60(status, params, diag)
    }

    /** Adjust tone params in `params60` for the given highlight coverage and HF risk. */
    fun highlightSafeToneAutoColorParams60(
        params60: FloatArray,
        coverage: Float,
        hfRisk: Float,
    ): AutoColorHighlightSafeToneResult60 {
        // coverage and hfRisk fill the native highlightRiskNorm and diagnosticPredictedHfRatio
        // parameters, in that order.
        require(params60.size == 60) { "params60 must have 60 entries (got ${params60.size})" }
        val outParams = FloatArray(60)
        val stageFlags = IntArray(AUTO_COLOR_SAFE_TONE_FLAG_COUNT)
        val values = FloatArray(AUTO_COLOR_SAFE_TONE_FLOAT_COUNT)
        val status = nativeHighlightSafeToneAutoColorParams60(
            params60, coverage, hfRisk, outParams, stageFlags, values,
        )
        val params = if (status == 0) outParams else params60.copyOf()
        // The eight floats are brightRisk and transferFraction, followed by before and after pairs
        // for exposure, shadows and contrast.
        val diag = AutoColorHighlightSafeToneDiagnostics60(
            fired = stageFlags[0] != 0,
            brightRisk = values[0],
            transferFraction = values[1],
            exposureBefore = values[2],
            exposureAfter = values[3],
            shadowsBefore = values[4],
            shadowsAfter = values[5],
            contrastBefore = values[6],
            contrastAfter = values[7],
        )
        return AutoColorHighlightSafeToneResult60(status, params, diag)
    }

    /** Per-pixel highlight chroma lock on an 8-bit sRGB image. */
    fun highlightChromaLockSrgbByte(
        inputSrgbByte: ByteArray,
        outputSrgbByte: ByteArray,
        width: Int,
        height: Int,
    ): AutoColorHighlightChromaLockResult {
        require(width > 0 && height > 0) { "width and height must be positive" }
        // Both buffers must be exactly width*height*3 bytes; a 100x50 image needs 15000 bytes in
        // each.
        require(inputSrgbByte.size == width * height * 3 && outputSrgbByte.size == width * height * 3) {
            "inputSrgbByte / outputSrgbByte must contain width*height RGB triples"
        }
        // The native call writes its result into this new buffer, which is returned on success.
        val lockedRgbByte = ByteArray(width * height * 3)
        val flags = IntArray(AUTO_COLOR_CHROMA_LOCK_FLAG_COUNT)
        val values = FloatArray(AUTO_COLOR_CHROMA_LOCK_FLOAT_COUNT)
        val status = nativeHighlightChromaLockSrgbByte(
            inputSrgbByte, outputSrgbByte, width, height, lockedRgbByte, flags, values,
        )
        // The return value is ignored here; this call only logs.
        warnIfFailed("highlight_chroma_lock", status, width, height)
        // The decision uses status directly. On failure the result is a copy of outputSrgbByte, so
        // the caller's array is never returned.
        val outBytes = if (status == 0) lockedRgbByte else outputSrgbByte.copyOf()
        // skipped inverts flags[0], so a zero flag, including one the native side never set, reads
        // as skipped.
        val diag = AutoColorHighlightChromaLockDiagnostics(
            skipped = flags[0] == 0,
            brightPixelRatio = values[0],
            ampPixelRatio = values[1],
            v2ActivePixelRatio = values[2],
            v2SaturatedPixelRatio = values[3],
            v2NeutralPixelRatio = values[4],
            meanV2LockWeight = values[5],
        )
        return AutoColorHighlightChromaLockResult(status, outBytes, diag)
    }

    /** Banding suppressor on an 8-bit sRGB image. */
    fun bandingSuppressorSrgbByte(
        inputSrgbByte: ByteArray,
        outputSrgbByte: ByteArray,
        width: Int,
        height: Int,
    ): AutoColorBandingSuppressorResult {
        require(width > 0 && height > 0) { "width and height must be positive" }
        require(inputSrgbByte.size == width * height * 3 && outputSrgbByte.size == width * height * 3) {
            "inputSrgbByte / outputSrgbByte must contain width*height RGB triples"
        }
        // The native stage writes into this fresh buffer, which becomes the result on success.
        val postBytes = ByteArray(width * height * 3)
        val flags = IntArray(AUTO_COLOR_BANDING_FLAG_COUNT)
        val values = FloatArray(AUTO_COLOR_BANDING_FLOAT_COUNT)
        val status = nativeBandingSuppressorSrgbByte(
            inputSrgbByte, outputSrgbByte, width, height, postBytes, flags, values,
        )
        // Only a zero value keeps postBytes. Any other value returns a copy of outputSrgbByte.
        val finalBytes = warnIfFailed("banding_suppressor", status, width, height).let {
            if (it == 0) postBytes else outputSrgbByte.copyOf()
        }
        // The diagnostics come from the arrays whatever the status.
        val diag = AutoColorBandingSuppressorDiagnostics(
            fired = flags[0] != 0,
            firedPixelRatio = values[0],
            meanAlpha = values[1],
        )
        return AutoColorBandingSuppressorResult(status, finalBytes, diag)
    }

    /** Per-pixel chroma cap on shadows/mids.
     * Returns a capped copy, or [outputSrgbByte] itself on failure; [outputSrgbByte] is not mutated. */
    fun shadowChromaCapSrgbByte(
        inputSrgbByte: ByteArray,
        outputSrgbByte: ByteArray,
        width: Int,
        height: Int,
        kneeLo: Float = 0.10f,
        kneeHi: Float = 0.50f,
        floor: Float = 0.0f,
    ): ByteArray {
        // Same size rules as the other byte filters.
        require(width > 0 && height > 0) { "width and height must be positive" }
        require(inputSrgbByte.size == width * height * 3 && outputSrgbByte.size == width * height * 3) {
            "inputSrgbByte / outputSrgbByte must contain width*height RGB triples"
        }
        // The native call writes into this buffer in place, so it works on a copy to leave
        // outputSrgbByte untouched.
        val outBytes = outputSrgbByte.copyOf()
        // inputSrgbByte is passed as the reference buffer, and the copy as the graded buffer that
        // the native side edits in place.
        val status = nativeShadowChromaCapSrgbByte(
            inputSrgbByte, outBytes, width, height, kneeLo, kneeHi, floor,
        )
        // On failure the returned array is outputSrgbByte itself, not a copy, so the caller's input
        // and the result share storage.
        return if (warnIfFailed("shadow_chroma_cap", status, width, height) == 0) outBytes else outputSrgbByte
    }

    /** Apply a 3D + optional 1D LUT to an 8-bit sRGB image. */
    fun applyAutoColorLutSrgbByte(
        inputRgbByte: ByteArray,
        width: Int,
        height: Int,
        basis3d: FloatArray,
        nBasis3d: Int,
        dim3d: Int,
        weights3d: FloatArray,
        basis1d: FloatArray? = null,
        nBasis1d: Int = 0,
        dim1d: Int = 0,
        weights1d: FloatArray? = null,
    ): ByteArray {
        // Only the 3D arguments are checked. basis3d must hold nBasis3d*3*dim3d^3 floats, so 4
        // bases at a dim3d of 17 need 4*3*4913 = 58956, and weights3d must hold at least nBasis3d
        // floats. The 1D basis, counts and weights go through unchecked.
        require(width > 0 && height > 0) { "width and height must be positive" }
        require(inputRgbByte.size == width * height * 3) {
            "inputRgbByte must contain width*height RGB triples"
        }
        require(basis3d.size >= nBasis3d * 3 * dim3d * dim3d * dim3d) {
            "basis3d too small for nBasis3d/dim3d"
        }
        require(weights3d.size >= nBasis3d) { "weights3d must hold nBasis3d floats" }
        val outBytes = ByteArray(width * height * 3)
        // The native order differs from this method's order: basis1d, nBasis1d and dim1d come
        // before weights3d and weights1d.
        val status = nativeApplyAutoColorLutSrgbByte(
            inputRgbByte, outBytes, width, height,
            basis3d, nBasis3d, dim3d, basis1d, nBasis1d, dim1d, weights3d, weights1d,
        )
        // On failure a copy of the input bytes is returned, so the caller always gets a fresh
        // array.
        return if (warnIfFailed("apply_auto_color_lut", status, width, height) == 0) outBytes else inputRgbByte.copyOf()
    }

    /** Convert source RGB into the working sRGB space using the encoded image's metadata. */
    fun convertImageSourceToWorkingSpace(
        imageBytes: ByteArray,
        pixelsRgbF32: FloatArray,
    ): ImageSourceToWorkingSpaceResult {
        // The encoded bytes must be non-empty. The native call reads metadata from them while it
        // converts the separate decoded pixels.
        require(imageBytes.isNotEmpty()) { "imageBytes must not be empty" }
        // An empty pixelsRgbF32 passes this check, giving a pixel count of 0. For example, 12 floats
        // are 4 pixels.
        require(pixelsRgbF32.size % 3 == 0) { "pixelsRgbF32 must contain RGB triples" }
        val rgbWorkingSrgb = FloatArray(pixelsRgbF32.size)
        // Filled in the same 18-slot layout that scanImageMetadata uses, then decoded by
        // imageMetadataDiagnosticsFromValues with the call's status.
        val metadataStatusAndFlags = IntArray(IMAGE_METADATA_DIAGNOSTIC_COUNT)
        val boundaryCodes = IntArray(BOUNDARY_DIAGNOSTIC_COUNT)
        val status = nativeConvertImageSourceToWorkingSpace(
            imageBytes, pixelsRgbF32, rgbWorkingSrgb, pixelsRgbF32.size / 3,
            metadataStatusAndFlags, boundaryCodes,
        )
        // The results are returned whatever the status, as in convertSourceToWorkingSpace.
        return ImageSourceToWorkingSpaceResult(
            status = status,
            rgbLinear = rgbWorkingSrgb,
            metadataDiagnostics = imageMetadataDiagnosticsFromValues(
                status = status,
                values = metadataStatusAndFlags,
            ),
            boundaryDiagnostics = boundaryDiagnosticsFromValues(boundaryCodes),
        )
    }

    /**
     * Bitmap.getColorSpace may return null, which the overload below turns into Unknown.
     */
    private fun platformColorSpaceKind(bitmap: Bitmap): PlatformColorSpaceKind {
        return platformColorSpaceKind(bitmap.colorSpace)
    }

    /**
     * Named spaces are compared for equality against ColorSpace.get instances, in a fixed order.
     * An unlisted space that reports isWideGamut, such as BT2020, is treated as DisplayP3. Any
     * other unlisted space becomes Unknown.
     */
    private fun platformColorSpaceKind(colorSpace: ColorSpace?): PlatformColorSpaceKind {
        return when {
            colorSpace == null -> PlatformColorSpaceKind.Unknown
            colorSpace == ColorSpace.get(ColorSpace.Named.SRGB) -> PlatformColorSpaceKind.Srgb
            colorSpace == ColorSpace.get(ColorSpace.Named.LINEAR_SRGB) ->
                PlatformColorSpaceKind.LinearSrgb
            colorSpace == ColorSpace.get(ColorSpace.Named.DISPLAY_P3) ->
                PlatformColorSpaceKind.DisplayP3
            colorSpace == ColorSpace.get(ColorSpace.Named.ADOBE_RGB) ->
                PlatformColorSpaceKind.AdobeRgb
            colorSpace == ColorSpace.get(ColorSpace.Named.EXTENDED_SRGB) ->
                PlatformColorSpaceKind.ExtendedSrgb
            colorSpace.isWideGamut -> PlatformColorSpaceKind.DisplayP3
            else -> PlatformColorSpaceKind.Unknown
        }
    }

    /**
     * ARGB_8888 is checked first. Every other config, such as RGB_565 or ALPHA_8, goes to the
     * helper, which knows only RGBA_F16 and HARDWARE and returns Unknown for the rest.
     */
    private fun bitmapConfigKind(config: Bitmap.Config): BitmapConfigKind {
        if (config == Bitmap.Config.ARGB_8888) return BitmapConfigKind.Argb8888
        return bitmapConfigKindApi26(config)
    }

    /**
     * The helper also accepts null, which falls through to Unknown.
     */
    private fun bitmapConfigKindApi26(config: Bitmap.Config?): BitmapConfigKind {
        return when (config) {
            Bitmap.Config.RGBA_F16 -> BitmapConfigKind.RgbaF16
            Bitmap.Config.HARDWARE -> BitmapConfigKind.Hardware
            else -> BitmapConfigKind.Unknown
        }
    }

    /**
     * A linear search over entries. Any code without a match, negative codes included, gives
     * Unknown rather than an exception. The decoders further down work the same way for their own
     * enums.
     */
    private fun sourceColorKindFromCode(code: Int): SourceColorKind {
        return SourceColorKind.entries.firstOrNull { it.code == code } ?: SourceColorKind.Unknown
    }

    /**
     * Format code decoded from metadata slot 0. Codes other than 1..3 become Unknown.
     */
    enum class InputFormatKind(val code: Int) {
        Unknown(0),
        Jpeg(1),
        Png(2),
        Heif(3)
    }

    /**
     * Diagnostics from the banding stage: fired is true when flags[0] is non-zero, and the two
     * ratios come from values[0] and values[1].
     */
    data class AutoColorBandingSuppressorDiagnostics(
        val fired: Boolean,
        val firedPixelRatio: Float,
        val meanAlpha: Float,
    )

    /**
     * resultRgbByte is always a fresh array: the native buffer on success, and a copy of
     * outputSrgbByte otherwise.
     */
    data class AutoColorBandingSuppressorResult(
        val status: Int,
        val resultRgbByte: ByteArray,
        val diagnostics: AutoColorBandingSuppressorDiagnostics,
    )

    /**
     * Field order matters, because chromaClampAutoColorParams60 builds this class positionally.
     */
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

    private fun platformColorSpaceFromCode(code: Int): PlatformColorSpaceKind =
        PlatformColorSpaceKind.entries.firstOrNull { it.code == code } ?: PlatformColorSpaceKind.Unknown

    private fun interopIndexFromCode(code: Int): InteropIndexKind =
        InteropIndexKind.entries.firstOrNull { it.code == code } ?: InteropIndexKind.Unknown

    private fun bitmapConfigFromCode(code: Int): BitmapConfigKind =
        BitmapConfigKind.entries.firstOrNull { it.code == code } ?: BitmapConfigKind.Unknown

    private fun inputFormatFromCode(code: Int): InputFormatKind =
        InputFormatKind.entries.firstOrNull { it.code == code } ?: InputFormatKind.Unknown

    /**
     * Pads or truncates to eight bands. A three-item list [a, b, c] becomes [a, b, c, 0, 0, 0, 0,
     * 0], and a ten-item list keeps its first eight items.
     */
    private fun hslBandArray(values: List<Float>): FloatArray =
        FloatArray(HSL_BAND_COUNT) { index -> values.getOrNull(index) ?: 0f }

    /**
     * Nine floats in a fixed positional order. The native side reads splitToning by index, so
     * reordering these lines changes which value is which.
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
        // Same slot layout as scanImageMetadata. This builds the nested source block first and
        // then embeds it.
        val sourceColor = SourceColorDiagnostics(
            status = status,
            sourceColorKind = sourceColorKindFromCode(values[9]),
            platformColorSpace = platformColorSpaceFromCode(values[10]),
            hasEmbeddedIcc = values[11] != 0,
            exifColorSpace = values[12],
            interopIndex = interopIndexFromCode(values[13]),
            bitmapConfig = bitmapConfigFromCode(values[14]),
            isSrgb = values[15] != 0,
            isWideGamut = values[16] != 0,
            assumedSrgb = values[17] != 0
        )
        // The first nine slots, values[0] through values[8], carry the scanned metadata; the same
        // status is stored here and in sourceColor.status.
        return ImageMetadataDiagnostics(
            status = status,
            inputFormat = inputFormatFromCode(values[0]),
            width = values[1],
            height = values[2],
            exifOrientation = values[3],
            hasEmbeddedIcc = values[4] != 0,
            embeddedIccByteCount = values[5],
            exifColorSpace = values[6],
            interopIndex = interopIndexFromCode(values[7]),
            warningCount = values[8],
            sourceDiagnostics = sourceColor
        )
    }

    /**
     * Reads the first four slots; the caller sizes its array with BOUNDARY_DIAGNOSTIC_COUNT.
     */
    private fun boundaryDiagnosticsFromValues(values: IntArray): BoundaryDiagnostics =
        BoundaryDiagnostics(
            ok = values[0] != 0,
            usedIccTransform = values[1] != 0,
            usedScalarFallback = values[2] != 0,
            unsupportedSource = values[3] != 0
        )

    /**
     * External declarations bind to native code by name and signature. A renamed method or a
     * changed parameter type fails at call time with UnsatisfiedLinkError. The Kotlin callers
     * allocate every output array passed here.
     */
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
        embeddedIccBytes: ByteArray?,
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
        styleLutDataLinear: FloatArray?,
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

    /**
     * Only this declaration takes the fused auto-color LUT and its shadow and neutral cap
     * settings, which follow the shared 40-axis arguments.
     */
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
        autoLut1d: FloatArray?,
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
        basis1d: FloatArray?,
        nBasis1d: Int,
        dim1d: Int,
        weights3d: FloatArray,
        weights1d: FloatArray?,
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
    /**
     * imageStats12 is the only nullable input among the 60-axis stage declarations.
     */
    private external fun nativeSafetyClampAutoColorParams60(
        paramsIn: FloatArray,
        imageStats12: FloatArray?,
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
    /**
     * There is no separate result buffer here: gradedRgbByte serves as both input and output.
     */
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
     * A public external that returns a String from the native side. Like every other external
     * here, it is callable only after init has loaded the library.
     */
    external fun version(): String

    /**
     * Codes 0..3 come from the highlight protector's flags[0].
     */
    enum class AutoColorHighlightProtectorTrigger(public val code: Int) {
        None(0),
        Light(1),
        Heavy(2),
        Extreme(3),
        ;

        companion object {
            // Unknown codes fall back to None.
            internal fun fromCode(code: Int): AutoColorHighlightProtectorTrigger {
                return entries.firstOrNull { it.code == code } ?: None
            }
        }
    }

    /**
     * params60 is either the native output or a copy of the input, never the caller's array.
     */
    public data class AutoColorHighlightProtectorResult60(
        public val status: Int,
        public val params60: FloatArray,
        public val diagnostics: AutoColorHighlightProtectorDiagnostics60,
    )

    /**
     * capsAppliedCount is a raw count from the native side and is not range-checked.
     */
    public data class AutoColorHighlightProtectorDiagnostics60(
        public val trigger: AutoColorHighlightProtectorTrigger,
        public val haloRisk: Float,
        public val capsAppliedCount: Int,
    )

    /**
     * lockedRgbByte is always a fresh array, never the caller's outputSrgbByte.
     */
    public data class AutoColorHighlightChromaLockResult(
        public val status: Int,
        public val lockedRgbByte: ByteArray,
        public val diagnostics: AutoColorHighlightChromaLockDiagnostics,
    )

    /**
     * After skipped, the six floats are decoded in order from values[0..5].
     */
    public data class AutoColorHighlightChromaLockDiagnostics(
        public val skipped: Boolean,
        public val brightPixelRatio: Float,
        public val ampPixelRatio: Float,
        public val v2ActivePixelRatio: Float,
        public val v2SaturatedPixelRatio: Float,
        public val v2NeutralPixelRatio: Float,
        public val meanV2LockWeight: Float,
    )

    /**
     * Returned by computeAutoColorHaloMetrics and passed back into
     * highlightProtectAutoColorParams60.
     */
    public data class AutoColorHaloMetrics(
        public val status: Int,
        public val haloRisk: Float,
        public val whiteTextDensity: Float,
        public val chromaCollisionDensity: Float,
        public val ledScreenLikelihood: Float,
    ) {
        /**
         * Leaves out the status and writes the four metrics in the order the native halo call
         * produced them, so out[0..3] goes back unchanged.
         */
        public fun toFloatArray(): FloatArray = floatArrayOf(
            haloRisk,
            whiteTextDensity,
            chromaCollisionDensity,
            ledScreenLikelihood,
        )
    }

    /**
     * Holds the clamped params on success, and a copy of the input otherwise.
     */
    public data class AutoColorChromaClampResult60(
        public val status: Int,
        public val params60: FloatArray,
        public val diagnostics: AutoColorChromaClampDiagnostics60,
    )


    data class AutoColorHighlightSafeToneDiagnostics60(
        val fired: Boolean,
        val brightRisk: Float,
        val transferFraction: Float,
        val exposureBefore: Float,
        val exposureAfter: Float,
        val shadowsBefore: Float,
        val shadowsAfter: Float,
        val contrastBefore: Float,
        val contrastAfter: Float,
    )

    data class AutoColorHighlightSafeToneResult60(
        val status: Int,
        val params60: FloatArray,
        val diagnostics: AutoColorHighlightSafeToneDiagnostics60,
    )

    /**
     * Unclassified uses -1, so it never collides with the native codes 0..7. Only the failure path
     * of safetyClampAutoColorParams60 sets it directly.
     */
    enum class AutoColorSafetyClampCategory(val code: Int) {
        Unclassified(-1),
        Underexposed(0),
        Overexposed(1),
        HighContrast(2),
        LowContrastHazy(3),
        BlueDominant(4),
        GreenDominant(5),
        WarmDominant(6),
        PortraitSkin(7);

        companion object {
            /** Maps a native category code to its entry; unknown codes become [Unclassified]. */
            internal fun fromCode(code: Int): AutoColorSafetyClampCategory =
                entries.firstOrNull { it.code == code } ?: Unclassified
        }
    }

    /**
     * Ten fields decoded from the ten stage flags. All of them are booleans except stage7Category.
     */
    data class AutoColorSafetyClampDiagnostics60(
        val stage1FloorsFired: Boolean,
        val stage2HcClarityFired: Boolean,
        val stage3HslLightnessCapFired: Boolean,
        val stage3RealSkyUsedProtectiveCaps: Boolean,
        val stage4HazySkyFired: Boolean,
        val stage5SkinHighlightFired: Boolean,
        val stage6VibranceRecoveryFired: Boolean,
        val stage7Category: AutoColorSafetyClampCategory,
        val stage7PriorFloorFired: Boolean,
        val stage8SaturationRecoveryFired: Boolean,
    ) {
        companion object {
            /**
             * Both the native stage flag array and the failure fallback array are sized from this
             * constant.
             */
            const val STAGE_FLAG_COUNT = 10

            /** Decodes the native stage flag array; index 7 holds the category code, the rest are flags. */
            internal fun fromIntArray(values: IntArray): AutoColorSafetyClampDiagnostics60 {
                // A longer array passes, and its extra entries are not read; a shorter array
                // throws.
                require(values.size >= STAGE_FLAG_COUNT) {
                    "stage flag array must have at least $STAGE_FLAG_COUNT entries (got ${values.size})"
                }
                return AutoColorSafetyClampDiagnostics60(
                    stage1FloorsFired = values[0] != 0,
                    stage2HcClarityFired = values[1] != 0,
                    stage3HslLightnessCapFired = values[2] != 0,
                    stage3RealSkyUsedProtectiveCaps = values[3] != 0,
                    stage4HazySkyFired = values[4] != 0,
                    stage5SkinHighlightFired = values[5] != 0,
                    stage6VibranceRecoveryFired = values[6] != 0,
                    stage7Category = AutoColorSafetyClampCategory.fromCode(values[7]),
                    stage7PriorFloorFired = values[8] != 0,
                    stage8SaturationRecoveryFired = values[9] != 0,
                )
            }
        }
    }

    /**
     * The seven floats after fired come from rawMetrics[0..6], in declaration order.
     */
    data class AutoColorStrengthGateDiagnostics60(
        val fired: Boolean,
        val proba: Float,
        val threshold: Float,
        val alpha: Float,
        val lumaP99: Float,
        val brightRatio: Float,
        val sliderSum: Float,
        val hueRotationMax: Float
    )

    /**
     * On a non-zero status params60 is a copy of the input, while the diagnostics still hold the
     * native metrics.
     */
    data class AutoColorStrengthGateResult60(
        val status: Int,
        val params60: FloatArray,
        val diagnostics: AutoColorStrengthGateDiagnostics60
    )

    data class AutoColorSafetyClampResult60(
        val status: Int,
        val params60: FloatArray,
        val diagnostics: AutoColorSafetyClampDiagnostics60
    )

    data class BoundaryDiagnostics(
        val ok: Boolean,
        val usedIccTransform: Boolean,
        val usedScalarFallback: Boolean,
        val unsupportedSource: Boolean
    )

    /**
     * The shadow cap is on by default. processSrgbImage checks only dim3d and the lut3d length
     * before the native call.
     */
    data class FusedAutoColorLut(
        val lut3d: FloatArray,
        val dim3d: Int,
        val lut1d: FloatArray? = null,
        val dim1d: Int = 0,
        val shadowCapEnabled: Boolean = true,
        val shadowKneeLo: Float = 0.12f,
        val shadowKneeHi: Float = 0.72f,
        val shadowFloor: Float = 0.0f,
        val neutralCapLo: Float = 0.03f,
        val neutralCapHi: Float = 0.13f
    )

    /**
     * Width, height, orientation and color space stay raw Ints from the scan. Only the format and
     * the interop index are mapped to enums.
     */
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
     * Returned by convertImageSourceToWorkingSpace. The native output buffer, rgbWorkingSrgb, is
     * stored here as rgbLinear.
     */
    data class ImageSourceToWorkingSpaceResult(
        val status: Int,
        val rgbLinear: FloatArray,
        val metadataDiagnostics: ImageMetadataDiagnostics,
        val boundaryDiagnostics: BoundaryDiagnostics
    )

    /**
     * Every rendering path builds this the same way. The two averages are separate three-element
     * arrays.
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
     * The all-default values give zero sliders, identity curves and no style LUT, which selects
     * the 40-axis call in processSrgbImage.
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
        val hslSaturation: Float = 0f,
        val hslLightness: Float = 0f,
        /** HSL engine selection. Defaults to 1. */
        val hslEngine: Int = HSL_ENGINE_OKLCH,
        /** Per-band HSL arrays, eight zero entries each by default. */
        val hslBandHue: List<Float> = List(HSL_BAND_COUNT) { 0f },
        val hslBandSaturation: List<Float> = List(HSL_BAND_COUNT) { 0f },
        val hslBandLightness: List<Float> = List(HSL_BAND_COUNT) { 0f },
        /** Split-toning: shadow + highlight hue/sat + balance. */
        val splitShadowHue: Float = 0f,
        val splitShadowSat: Float = 0f,
        val splitHighlightHue: Float = 0f,
        val splitHighlightSat: Float = 0f,
        val splitBalance: Float = 0f,
        /** Global hue rotation. Distinct from `tint`. */
        val globalHue: Float = 0f,
        val midtones: Float = 0f,
        val sharpen: Float = 0f,
        val denoise: Float = 0f,
        /** Tone curves; identity by default. */
        val toneCurves: ChromaToneCurveSet = ChromaToneCurveSet.identity(),
        /** Optional style LUT. */
        val styleLut: ChromaStyleLut? = null,
        /** Intensity for [styleLut]. Ignored when [styleLut] is null. */
        val styleLutIntensity: Float = 1f,
    ) {
        // True only when a LUT is present and the intensity is above zero. An intensity of 0 or
        // below turns it off, while a value above 1 stays on and is clamped later.
        internal val styleLutActive: Boolean get() {
            return styleLut != null && styleLutIntensity > 0f
        }

    }

    /**
     * The defaults describe a source with no known hints, and all of them are sent as zero codes.
     */
    data class SourceColorHints(
        val hasEmbeddedIcc: Boolean = false,
        val exifColorSpace: Int = 0,
        val interopIndex: InteropIndexKind = InteropIndexKind.Unknown,
        val platformColorSpace: PlatformColorSpaceKind = PlatformColorSpaceKind.Unknown,
        val bitmapConfig: BitmapConfigKind = BitmapConfigKind.Unknown,
    )

    data class SourceToWorkingSpaceResult(
        val status: Int,
        val rgbLinear: FloatArray,
        val sourceDiagnostics: SourceColorDiagnostics,
        val boundaryDiagnostics: BoundaryDiagnostics,
    )

    /**
     * The shared decoded shape of the nine-slot source color block, together with the status of
     * the call that produced it.
     */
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
     * Data classes that hold arrays compare them by reference in equals and hashCode, so two
     * results with equal pixel contents are not equal.
     */
    data class ProcessResult(
        val status: Int,
        val rgbSrgb: FloatArray,
        val diagnostics: ProcessDiagnostics,
    )

}
