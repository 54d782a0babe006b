package cn.garleria.sdk

import android.graphics.Bitmap
import android.graphics.ColorSpace

object NativeBridge {
    /**
     * Codes are given explicitly, so reordering the entries does not change them.
     */
    enum class BitmapConfigKind(val code: Int) {
        Unknown(0),
        Argb8888(1),
        RgbaF16(2),
        Hardware(3),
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
        require(params60.size == 60) { "params60 must have 60 entries (got ${params60.size})" }
        // A null imageStats12 is allowed here, unlike in the strength gate, which requires all 12
        // entries.
        require(imageStats12 == null || imageStats12.size == 12) {
            "imageStats12 must be null or have 12 entries (got ${imageStats12?.size})"
        }
        val outParams = FloatArray(60)
        // All ten slots are handed to fromIntArray, so this length must match what it reads.
        val stageFlags = IntArray(10)
        val status = nativeSafetyClampAutoColorParams60(
            params60, imageStats12, outParams, stageFlags,
            if (preferenceNoColorRecovery) 1 else 0, colorfulness,
        )
        return if (status == 0) {
            AutoColorSafetyClampResult60(status, outParams,
                AutoColorSafetyClampDiagnostics60.fromIntArray(stageFlags))
        } else {
            // On failure the caller's params come back as a copy, never the same array, and all
            // ten diagnostic slots are zero except slot 7, which is set to the Unclassified
            // category code.
            AutoColorSafetyClampResult60(status, params60.copyOf(),
                AutoColorSafetyClampDiagnostics60.fromIntArray(IntArray(10).also { f ->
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
        require(params60.size == 60) { "params60 must have 60 entries (got ${params60.size})" }
        require(imageStats12.size == 12) { "imageStats12 must have 12 entries (got ${imageStats12.size})" }
        val outParams = FloatArray(60)
        val stageFlags = IntArray(1)
        val rawMetrics = FloatArray(7)
        val status = nativeStrengthGateAutoColorParams60(
            params60, imageStats12, outParams, stageFlags, rawMetrics,
        )
        // The diagnostics are built even when status is non-zero. Slots the native side left
        // unwritten keep the zero they were allocated with.
        val diag = AutoColorStrengthGateDiagnostics60(
            triggered = stageFlags[0] != 0,
            meanSat = rawMetrics[0],
            hellwigColorfulness = rawMetrics[1],
            darkChromaFraction = rawMetrics[2],
            warmHighlightChromaFraction = rawMetrics[3],
            warmHueCoverageIndex = rawMetrics[4],
            cctNorm = rawMetrics[5],
            tintNorm = rawMetrics[6],
        )
        return if (status == 0) {
            AutoColorStrengthGateResult60(status, outParams, diag)
        } else {
            // Only a zero status keeps the gated params. Otherwise the input is copied so the
            // result never aliases params60.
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
        // The buffer is packed RGB with no alpha. For example, a 4x2 image needs 24 floats.
        require(rgbSrgb.size == width * height * 3) { "rgbSrgb must contain width*height RGB triples" }
        val out = FloatArray(4)
        val status = nativeComputeAutoColorHaloMetrics(rgbSrgb, width, height, out)
        // There is no fallback on failure here. The status is returned beside whatever the four
        // metric slots hold, which are zero if never written.
        return AutoColorHaloMetrics(status, out[0], out[1], out[2], out[3])
    }

    /** Adjust `params60` based on the given highlight halo metrics. */
    fun highlightProtectAutoColorParams60(
        params60: FloatArray,
        haloMetrics: AutoColorHaloMetrics,
    ): AutoColorHighlightProtectorResult60 {
        require(params60.size == 60) { "params60 must have 60 entries (got ${params60.size})" }
        val outParams = FloatArray(60)
        val stageFlags = IntArray(2)
        val values = FloatArray(1)
        val status = nativeHighlightProtectAutoColorParams60(
            params60, haloMetrics.toFloatArray(), outParams, stageFlags, values,
        )
        // A non-zero status discards outParams and copies the input instead. The diagnostics are
        // still read from the flag and value buffers either way.
        val params = if (status == 0) outParams else params60.copyOf()
        val diag = AutoColorHighlightProtectorDiagnostics60(
            trigger = AutoColorHighlightProtectorTrigger.fromCode(stageFlags[0]),
            riskScore = values[0],
            sampleCount = stageFlags[1],
        )
        return AutoColorHighlightProtectorResult60(status, params, diag)
    }

    /** Cap auto-color chroma moves according to the given chroma risk. */
    fun chromaClampAutoColorParams60(
        params60: FloatArray,
        chromaRisk: Float,
    ): AutoColorChromaClampResult60 {
        require(params60.size == 60) { "params60 must have 60 entries (got ${params60.size})" }
        val outParams = FloatArray(60)
        val flags = IntArray(2)
        val values = FloatArray(3)
        val status = nativeChromaClampAutoColorParams60(
            params60, chromaRisk, outParams, flags, values,
        )
        // Same rule as the other stages: only status 0 keeps the clamped params, and otherwise the
        // caller gets an unaliased copy of params60.
        val params = if (status == 0) outParams else params60.copyOf()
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
        require(params60.size == 60) { "params60 must have 60 entries (got ${params60.size})" }
        val outParams = FloatArray(60)
        val stageFlags = IntArray(1)
        val values = FloatArray(8)
        val status = nativeHighlightSafeToneAutoColorParams60(
            params60, coverage, hfRisk, outParams, stageFlags, values,
        )
        // Only status 0 keeps the adjusted tone params. The eight diagnostic values are reported
        // regardless of status.
        val params = if (status == 0) outParams else params60.copyOf()
        val diag = AutoColorHighlightSafeToneDiagnostics60(
            triggered = stageFlags[0] != 0,
            riskScore = values[0],
            bloomScale = values[1],
            noctScale = values[2],
            mattApplied = values[3],
            unsharpCoverage = values[4],
            unsharpHfRisk = values[5],
            smoothMidT = values[6],
            unsharpProtectT = values[7],
        )
        return AutoColorHighlightSafeToneResult60(status, params, diag)
    }

    /** Per-pixel highlight chroma lock on an 8-bit sRGB image. */
    fun highlightChromaLockSrgbByte(
        inputRgbByte: ByteArray,
        outputRgbByte: ByteArray,
        width: Int,
        height: Int,
    ): AutoColorHighlightChromaLockResult {
        require(width > 0 && height > 0) { "width and height must be positive" }
        // Both buffers must be the same packed RGB size. For example, a 4x2 image needs 24 bytes
        // in each.
        require(inputRgbByte.size == width * height * 3 && outputRgbByte.size == width * height * 3) {
            "inputRgbByte / outputRgbByte must contain width*height RGB triples"
        }
        val lockedRgbByte = ByteArray(width * height * 3)
        val flags = IntArray(1)
        val values = FloatArray(6)
        val status = nativeHighlightChromaLockSrgbByte(
            inputRgbByte, outputRgbByte, width, height, lockedRgbByte, flags, values,
        )
        warnIfFailed("highlight_chroma_lock", status, width, height)
        // The decision uses status directly. On failure the result is a copy of outputRgbByte, so
        // the caller's array is never returned.
        val outBytes = if (status == 0) lockedRgbByte else outputRgbByte.copyOf()
        val diag = AutoColorHighlightChromaLockDiagnostics(
            didRun = flags[0] != 0,
            lambda = values[0],
            strengthApplied = values[1],
            lPivot = values[2],
            softness = values[3],
            eligibleFraction = values[4],
            meanEffectiveLambda = values[5],
        )
        return AutoColorHighlightChromaLockResult(status, outBytes, diag)
    }

    /** Banding suppressor on an 8-bit sRGB image. */
    fun bandingSuppressorSrgbByte(
        inputRgbByte: ByteArray,
        outputRgbByte: ByteArray,
        width: Int,
        height: Int,
    ): AutoColorBandingSuppressorResult {
        require(width > 0 && height > 0) { "width and height must be positive" }
        require(inputRgbByte.size == width * height * 3 && outputRgbByte.size == width * height * 3) {
            "inputRgbByte / outputRgbByte must contain width*height RGB triples"
        }
        val postBytes = ByteArray(width * height * 3)
        val flags = IntArray(1)
        val values = FloatArray(2)
        val status = nativeBandingSuppressorSrgbByte(
            inputRgbByte, outputRgbByte, width, height, postBytes, flags, values,
        )
        // Only a zero value keeps postBytes. Any other value returns a copy of outputRgbByte.
        val finalBytes = warnIfFailed("banding_suppressor", status, width, height).let {
            if (it == 0) postBytes else outputRgbByte.copyOf()
        }
        val diag = AutoColorBandingSuppressorDiagnostics(
            didRun = flags[0] != 0,
            varianceMean = values[0],
            denoiseStrength = values[1],
        )
        return AutoColorBandingSuppressorResult(status, finalBytes, diag)
    }

    /** Per-pixel chroma cap on shadows/mids.
     * Returns a capped copy, or [gradedRgbByte] itself on failure; [gradedRgbByte] is not mutated. */
    fun shadowChromaCapSrgbByte(
        referenceRgbByte: ByteArray,
        gradedRgbByte: ByteArray,
        width: Int,
        height: Int,
        kneeLo: Float = 0.10f,
        kneeHi: Float = 0.50f,
        floor: Float = 0.0f,
    ): ByteArray {
        require(width > 0 && height > 0) { "width and height must be positive" }
        require(referenceRgbByte.size == width * height * 3 && gradedRgbByte.size == width * height * 3) {
            "referenceRgbByte / gradedRgbByte must contain width*height RGB triples"
        }
        // The native call writes into this buffer in place, so it works on a copy to leave
        // gradedRgbByte untouched.
        val outBytes = gradedRgbByte.copyOf()
        val status = nativeShadowChromaCapSrgbByte(
            referenceRgbByte, outBytes, width, height, kneeLo, kneeHi, floor,
        )
        // On failure the returned array is gradedRgbByte itself, not a copy, so the caller's input
        // and the result share storage.
        return if (warnIfFailed("shadow_chroma_cap", status, width, height) == 0) outBytes else gradedRgbByte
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
        require(width > 0 && height > 0) { "width and height must be positive" }
        require(inputRgbByte.size == width * height * 3) {
            "inputRgbByte must contain width*height RGB triples"
        }
        // The basis holds nBasis3d cubes of RGB triples. For example, 2 bases at dim3d 17 need 2 *
        // 3 * 4913 = 29478 floats. Larger arrays are accepted.
        require(basis3d.size >= nBasis3d * 3 * dim3d * dim3d * dim3d) {
            "basis3d too small for nBasis3d/dim3d"
        }
        require(weights3d.size >= nBasis3d) { "weights3d must hold nBasis3d floats" }
        val outBytes = ByteArray(width * height * 3)
        val status = nativeApplyAutoColorLutSrgbByte(
            inputRgbByte, outBytes, width, height,
            basis3d, nBasis3d, dim3d, basis1d, nBasis1d, dim1d, weights3d, weights1d,
        )
        // On failure the result is a copy of the input, so the returned array is never the
        // caller's inputRgbByte.
        return if (warnIfFailed("apply_auto_color_lut", status, width, height) == 0) outBytes else inputRgbByte.copyOf()
    }

    /** Convert source RGB into the working sRGB space using the encoded image's metadata. */
    fun convertImageSourceToWorkingSpace(
        imageBytes: ByteArray,
        rgbSource: FloatArray,
    ): ImageSourceToWorkingSpaceResult {
        require(imageBytes.isNotEmpty()) { "imageBytes must not be empty" }
        // An empty rgbSource passes this check, giving a pixel count of 0. For example, 12 floats
        // are 4 pixels.
        require(rgbSource.size % 3 == 0) { "rgbSource must contain RGB triples" }
        val rgbWorkingSrgb = FloatArray(rgbSource.size)
        val metadataStatusAndFlags = IntArray(18)
        val boundaryCodes = IntArray(4)
        val status = nativeConvertImageSourceToWorkingSpace(
            imageBytes, rgbSource, rgbWorkingSrgb, rgbSource.size / 3,
            metadataStatusAndFlags, boundaryCodes,
        )
        return ImageSourceToWorkingSpaceResult(
            statusCode = status,
            rgbWorkingSrgb = rgbWorkingSrgb,
            metadataDiagnostics = imageMetadataDiagnosticsFromValues(
                statusCode = status,
                rawValues = metadataStatusAndFlags,
            ),
            boundary = boundaryDiagnosticsFromValues(boundaryCodes),
        )
    }

    private fun platformColorSpaceKind(bitmap: Bitmap): PlatformColorSpaceKind {
        return platformColorSpaceKind(bitmap.colorSpace)
    }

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
            // Exact matches are tested first, so Adobe RGB maps to AdobeRgb. Any other wide-gamut
            // space is reported as DisplayP3, and any other narrow space falls through to Unknown.
            colorSpace.isWideGamut -> PlatformColorSpaceKind.DisplayP3
            else -> PlatformColorSpaceKind.Unknown
        }
    }

    private fun bitmapConfigKind(config: Bitmap.Config): BitmapConfigKind {
        // ARGB_8888 is checked directly. RGBA_F16 and HARDWARE only exist from API 26, so they are
        // matched in a separate helper.
        if (config == Bitmap.Config.ARGB_8888) return BitmapConfigKind.Argb8888
        return bitmapConfigKindApi26(config)
    }

    private fun bitmapConfigKindApi26(config: Bitmap.Config?): BitmapConfigKind {
        return when (config) {
            Bitmap.Config.RGBA_F16 -> BitmapConfigKind.RgbaF16
            Bitmap.Config.HARDWARE -> BitmapConfigKind.Hardware
            else -> BitmapConfigKind.Unknown
        }
    }

    private fun sourceColorKindFromCode(code: Int): SourceColorKind {
        // Any code without a matching entry, including negative ones, maps to Unknown, as does 0.
        return SourceColorKind.entries.firstOrNull { it.code == code } ?: SourceColorKind.Unknown
    }
}
