/*
 * Decides whether a bitmap may go through sRGB smoke processing. It returns a flag, a status code
 * and a reason. `evaluate` runs its checks in a fixed order and returns at the first failure:
 * metadata status, bitmap presence and size, pixel limit, config, embedded ICC, then source gamut.
 * Bad inputs get InvalidArgument and unsupported ones get UnsupportedFormat, while a non-Ok
 * metadata status is passed through unchanged.
 */
package cn.garleria.sdk

internal object SmokeProcessability {
    data class Input(
        val bitmapWidth: Int?,
        val bitmapHeight: Int?,
        val bitmapConfig: NativeBridge.BitmapConfigKind?,
        val metadataStatus: Int? = null,
        val inputFormat: NativeBridge.InputFormatKind? = null,
        val fileSourceDiagnostics: NativeBridge.SourceColorDiagnostics?,
        val bitmapSourceDiagnostics: NativeBridge.SourceColorDiagnostics?,
        val maxPixels: Int,
    )

    data class Result(
        val canProcessSrgbSmoke: Boolean,
        val blockStatus: Int,
        val processBlockReason: String,
    )

    fun evaluate(input: Input): Result {
        /**
         * A non-positive limit throws IllegalArgumentException instead of returning a Result.
         */
        require(input.maxPixels > 0) { "maxPixels must be positive" }

        val metadataStatus = input.metadataStatus
        /**
         * A null status skips this check, and any non-Ok code ends evaluation before the bitmap
         * fields are read.
         */
        if (metadataStatus != null && metadataStatus != ChromaStatus.Kind.Ok.code) {
            return unsupportedMetadata(metadataStatus, input.inputFormat)
        }

        val width = input.bitmapWidth
        val height = input.bitmapHeight
        if (width == null || height == null) {
            return invalid(ChromaImportWarnings.missingBitmap())
        }

        /**
         * The Int product can overflow. For example, 65536 × 65536 wraps to 0, which the `<= 0`
         * test below rejects as invalid.
         */
        val pixelCount = width * height
        if (width <= 0 || height <= 0 || pixelCount <= 0) {
            return invalid(ChromaImportWarnings.invalidBitmapDimensions())
        }
        if (pixelCount > input.maxPixels) {
            return unsupported(ChromaImportWarnings.bitmapPixelLimit(input.maxPixels))
        }
        if (input.bitmapConfig != NativeBridge.BitmapConfigKind.Argb8888) {
            return unsupported(ChromaImportWarnings.unsupportedBitmapConfig())
        }

        /**
         * An embedded ICC profile in the file diagnostics blocks processing even when the bitmap
         * itself looks sRGB.
         */
        if (input.fileSourceDiagnostics?.hasEmbeddedIcc == true) {
            return unsupported(ChromaImportWarnings.unsupportedEmbeddedIcc())
        }

        /**
         * File diagnostics take precedence, and bitmap diagnostics are used only when the file
         * ones are null. If both are null, the next two gamut checks pass.
         */
        val textureSourceDiagnostics =
            input.fileSourceDiagnostics
                ?: input.bitmapSourceDiagnostics

        if (textureSourceDiagnostics?.isWideGamut == true) {
            return unsupported(ChromaImportWarnings.unsupportedWideGamutSource())
        }
        /**
         * The source passes if it is either sRGB or assumed sRGB.
         */
        if (textureSourceDiagnostics != null &&
            !textureSourceDiagnostics.isSrgb &&
            !textureSourceDiagnostics.assumedSrgb
        ) {
            return unsupported(ChromaImportWarnings.unsupportedNonSrgbSource())
        }
        /**
         * The bitmap's own wide-gamut flag is checked separately, so it still blocks processing
         * when the file diagnostics were chosen above.
         */
        if (input.bitmapSourceDiagnostics?.isWideGamut == true) {
            return unsupported(ChromaImportWarnings.unsupportedWideGamutBitmap())
        }

        /**
         * Success always carries Ok and an empty reason.
         */
        return Result(
            canProcessSrgbSmoke = true,
            blockStatus = ChromaStatus.Kind.Ok.code,
            processBlockReason = "",
        )
    }

    private fun invalid(reason: String): Result {
        return Result(
            canProcessSrgbSmoke = false,
            blockStatus = ChromaStatus.Kind.InvalidArgument.code,
            processBlockReason = reason,
        )
    }

    private fun unsupported(reason: String): Result {
        return Result(
            canProcessSrgbSmoke = false,
            blockStatus = ChromaStatus.Kind.UnsupportedFormat.code,
            processBlockReason = reason,
        )
    }

    private fun unsupportedMetadata(
        metadataStatus: Int,
        inputFormat: NativeBridge.InputFormatKind?,
    ): Result {
        // blockStatus echoes the caller's metadata code rather than mapping it to a fixed kind.
        return Result(
            canProcessSrgbSmoke = false,
            blockStatus = metadataStatus,
            processBlockReason = ChromaImportWarnings.unsupportedMetadata(metadataStatus, inputFormat),
        )
    }
}
