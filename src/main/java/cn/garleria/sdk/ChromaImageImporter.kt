/*
 * Turns an image Uri into an ImportedBitmapSmokeInput and then, if that input is marked
 * processable, runs it through the sRGB smoke processor. loadBitmapSmokeInput opens the Uri twice.
 * The first pass copies the raw bytes, up to a size cap, for native metadata scanning. The second
 * decodes a Bitmap, which is downscaled on API 28+ or EXIF-rotated on older releases. The bytes
 * and the Bitmap then feed the profile boundary conversion, the file-versus-Bitmap alignment check
 * and the processability gate, and read, decode, scan and boundary failures become null fields
 * plus warning or reason text rather than exceptions. processBitmapSmokeInput only reads that
 * stored result, so callers load first and process afterwards.
 */
package cn.garleria.sdk

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi

import java.io.ByteArrayOutputStream
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Integration-level image import helpers.
 *
 * This connects a couple of boundary facts into an end-to-end flow:
 * - Original file bytes are used for metadata / source policy diagnostics.
 * - A decoded Bitmap is used only for the current sRGB-equivalent ARGB_8888 smoke path.
 * - Missing Bitmap pixels fail closed rather than inventing processed pixels.
 */
object ChromaImageImporter {
    /**
     * Standard EXIF orientation tag values; they select the transform in applyExifOrientation and
     * the wording of the decode warning.
     */
    private const val EXIF_ORIENTATION_NORMAL = 1
    private const val EXIF_ORIENTATION_FLIP_HORIZONTAL = 2
    private const val EXIF_ORIENTATION_ROTATE_180 = 3
    private const val EXIF_ORIENTATION_FLIP_VERTICAL = 4
    private const val EXIF_ORIENTATION_TRANSPOSE = 5
    private const val EXIF_ORIENTATION_ROTATE_90 = 6
    private const val EXIF_ORIENTATION_TRANSVERSE = 7
    private const val EXIF_ORIENTATION_ROTATE_270 = 8
    private const val CHANNEL_COUNT_RGB = 3
    private const val CHANNEL_MAX_8BIT = 255f
    /**
     * Ceiling of 32 MiB on the raw bytes copied for metadata scanning; a larger file yields null
     * bytes, so metadata and boundary diagnostics are both skipped.
     */
    private const val DEFAULT_MAX_METADATA_SCAN_BYTES = 32 * 1024 * 1024
    /**
     * 262,144 pixels, for example 512 x 512; the same default serves as the decode downscale
     * target and as the processing cap.
     */
    private const val DEFAULT_MAX_SMOKE_PIXELS = 1024 * 1024 / 4
    /**
     * Read chunk size; the byte limit is checked once per chunk, so up to one chunk past the limit
     * can be read before the file is rejected.
     */
    private const val METADATA_SCAN_BUFFER_SIZE = 16 * 1024

    /**
     * The label and summary fields default to values derived from the reason, metadata and
     * boundary fields at construction, and copy() keeps the old derived values unless they are
     * passed again, so changing a source field through copy leaves its label or summary stale.
     */
    data class ImportedBitmapSmokeInput(
        val bitmap: Bitmap?,
        val metadata: NativeBridge.ImageMetadataDiagnostics?,
        val bitmapSourceDiagnostics: NativeBridge.SourceColorDiagnostics?,
        val sourceBoundaryResult: NativeBridge.ImageSourceToWorkingSpaceResult?,
        val sourceBoundaryUnavailableReason: String = "",
        val sourceBoundaryUnavailableReasonLabel: String =
            ChromaDiagnosticLabels.ifEmptyLabel(sourceBoundaryUnavailableReason),
        val sourceDiagnosticsAligned: Boolean?,
        val sourceDiagnosticsAlignedLabel: String =
            ChromaDiagnosticLabels.optionalBooleanLabel(sourceDiagnosticsAligned),
        val sourceDiagnosticsAlignmentReason: String,
        val sourceDiagnosticsAlignmentReasonLabel: String =
            ChromaDiagnosticLabels.ifEmptyLabel(sourceDiagnosticsAlignmentReason),
        val canProcessSrgbSmoke: Boolean,
        val processBlockStatus: Int,
        val processBlockReason: String,
        val warning: String,
        val metadataSummary: ChromaMetadataSummary.Summary? = metadata?.let(ChromaMetadataSummary::summarize),
        val bitmapSourceSummary: ChromaSourceColor.Summary? =
            bitmapSourceDiagnostics?.let(ChromaSourceColor::summarize),
        val sourceBoundarySummary: ChromaSourceBoundarySummary.Summary =
            ChromaSourceBoundarySummary.summarize(
                sourceBoundaryResult,
                sourceBoundaryUnavailableReason,
            ),
    )

    /**
     * Decode an image Uri into diagnostics plus a Bitmap smoke input.
     *
     * The method reads original bytes separately from the decoded bitmap: metadata
     * diagnostics come from the source bytes, and EXIF orientation can be applied to the
     * smoke preview bitmap.
     */
    fun loadBitmapSmokeInput(
        contentResolver: ContentResolver,
        uri: Uri,
        maxMetadataBytes: Int = DEFAULT_MAX_METADATA_SCAN_BYTES,
        maxSmokePixels: Int = DEFAULT_MAX_SMOKE_PIXELS,
    ): ImportedBitmapSmokeInput {
        // Both caps must be positive; otherwise IllegalArgumentException is thrown before the Uri
        // is touched.
        require(maxMetadataBytes > 0) { "maxMetadataBytes must be positive" }
        require(maxSmokePixels > 0) { "maxSmokePixels must be positive" }
        // Bytes are read before decoding because the EXIF orientation needed by the pre-API 28
        // decode path comes from scanning them.
        val imageBytesResult = readUriBytesForMetadata(
            contentResolver = contentResolver,
            uri = uri,
            maxMetadataBytes = maxMetadataBytes,
        )
        val imageBytes = imageBytesResult.bytes
        // Null bytes or any throwable from the native scan both give null metadata, which later
        // steps treat as missing file diagnostics.
        val metadata =
            imageBytes?.let { bytes ->
                runCatching { NativeBridge.scanImageMetadata(bytes) }.getOrNull()
            }
        // Without metadata the orientation falls back to NORMAL, so an older-release decode is
        // left unrotated.
        val bitmapResult = decodeBitmapForSmoke(
            contentResolver,
            uri,
            metadata?.exifOrientation ?: EXIF_ORIENTATION_NORMAL,
            maxSmokePixels,
        )
        // Bitmap source classification runs only when a Bitmap was decoded.
        val bitmapSourceDiagnostics = bitmapResult.bitmap?.let(NativeBridge::classifyBitmapSource)
        // Needs both the original bytes and the decoded Bitmap; if either is missing, a reason
        // string is stored instead of a result.
        val sourceBoundaryResult = convertImageSourceBoundary(
            imageBytes = imageBytesResult.bytes,
            bitmap = bitmapResult.bitmap,
        )
        val sourceDiagnosticsAlignment = SourceDiagnosticsAlignment.evaluate(
            fileSourceDiagnostics = metadata?.sourceDiagnostics,
            bitmapSourceDiagnostics = bitmapSourceDiagnostics,
        )
        // The processability decision is made here, using the load-time pixel cap, and is frozen
        // into the returned input.
        val processability = SmokeProcessability.evaluate(
            SmokeProcessability.Input(
                bitmapWidth = bitmapResult.bitmap?.width,
                bitmapHeight = bitmapResult.bitmap?.height,
                bitmapConfig = bitmapConfigKind(bitmapResult.bitmap),
                metadataStatus = metadata?.status,
                inputFormat = metadata?.inputFormat,
                fileSourceDiagnostics = metadata?.sourceDiagnostics,
                bitmapSourceDiagnostics = bitmapSourceDiagnostics,
                maxPixels = maxSmokePixels,
            ),
        )
        // Only the byte-read and decode warnings are joined, with empty ones dropped; every branch
        // of decodeBitmapForSmoke produces text, so this warning is never empty for inputs built
        // here.
        return ImportedBitmapSmokeInput(
            bitmap = bitmapResult.bitmap,
            metadata = metadata,
            bitmapSourceDiagnostics = bitmapSourceDiagnostics,
            sourceBoundaryResult = sourceBoundaryResult.result,
            sourceBoundaryUnavailableReason = sourceBoundaryResult.unavailableReason,
            sourceBoundaryUnavailableReasonLabel =
                ChromaDiagnosticLabels.ifEmptyLabel(sourceBoundaryResult.unavailableReason),
            sourceDiagnosticsAligned = sourceDiagnosticsAlignment.aligned,
            sourceDiagnosticsAlignedLabel =
                ChromaDiagnosticLabels.optionalBooleanLabel(sourceDiagnosticsAlignment.aligned),
            sourceDiagnosticsAlignmentReason = sourceDiagnosticsAlignment.reason,
            sourceDiagnosticsAlignmentReasonLabel =
                ChromaDiagnosticLabels.ifEmptyLabel(sourceDiagnosticsAlignment.reason),
            canProcessSrgbSmoke = processability.canProcessSrgbSmoke,
            processBlockStatus = processability.blockStatus,
            processBlockReason = processability.processBlockReason,
            warning = listOf(imageBytesResult.warning, bitmapResult.warning)
                .filter { it.isNotEmpty() }
                .joinToString("; "),
        )
    }

    /**
     * Process an imported image in the sRGB-equivalent ARGB_8888 smoke mode.
     *
     * No Bitmap means no processed output, and inputs marked as not processable
     * return their block status without pixel work.
     */
    fun processBitmapSmokeInput(
        input: ImportedBitmapSmokeInput,
        params: NativeBridge.ProcessParams = NativeBridge.ProcessParams(),
        maxPixels: Int = DEFAULT_MAX_SMOKE_PIXELS,
    ): ChromaBitmapProcessor.BitmapSmokeResult {
        require(maxPixels > 0) { "maxPixels must be positive" }
        // Prefers the file-byte diagnostics, then the Bitmap classification, and only then a
        // default classifySourceColor() result, so every early return still carries diagnostics.
        val availableSourceDiagnostics = input.metadata?.sourceDiagnostics
            ?: input.bitmapSourceDiagnostics
            ?: NativeBridge.classifySourceColor()
        // The block check comes before the Bitmap check, so a blocked input with no Bitmap reports
        // its block status rather than InvalidArgument.
        if (!input.canProcessSrgbSmoke) {
            return ChromaBitmapProcessor.BitmapSmokeResult(
                status = input.processBlockStatus,
                outputBitmap = null,
                sourceDiagnostics = availableSourceDiagnostics,
                processDiagnostics = null,
                warning = mergeWarnings(input.warning, input.processBlockReason),
            )
        }
        // Reached only when the input claims to be processable yet has no Bitmap; the
        // missing-bitmap text is used only if the input carries no warning.
        val bitmap = input.bitmap
            ?: return ChromaBitmapProcessor.BitmapSmokeResult(
                status = ChromaStatus.Kind.InvalidArgument.code,
                outputBitmap = null,
                sourceDiagnostics = availableSourceDiagnostics,
                processDiagnostics = null,
                warning = input.warning.ifEmpty { ChromaImportWarnings.missingBitmap() },
            )
        // maxPixels here can differ from the cap used at load time, so the processor may reject a
        // Bitmap that passed the earlier processability check.
        val result = ChromaBitmapProcessor.processBitmapSrgbSmoke(
            bitmap = bitmap,
            params = params,
            maxPixels = maxPixels,
            fileSourceDiagnostics = input.metadata?.sourceDiagnostics,
        )
        // Import warnings are placed ahead of processor warnings; mergeWarnings drops an exact
        // repeat.
        return result.copy(warning = mergeWarnings(input.warning, result.warning))
    }

    private fun readUriBytesForMetadata(
        contentResolver: ContentResolver,
        uri: Uri,
        maxMetadataBytes: Int,
    ): MetadataBytesResult {
        return try {
            // openInputStream can return null for an unresolvable provider, and that is reported
            // as a warning with no bytes.
            val input = contentResolver.openInputStream(uri)
                ?: return MetadataBytesResult(
                    bytes = null,
                    warning = "Failed to open original image bytes",
                )
            // use closes the stream on every exit, including the early return@use when the limit
            // is exceeded.
            input.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(METADATA_SCAN_BUFFER_SIZE)
                var total = 0
                var read = stream.read(buffer)
                while (read > 0) {
                    total += read
                    // The running total is compared before writing, so a file of exactly
                    // maxMetadataBytes is accepted and one byte more is rejected with all buffered
                    // bytes discarded.
                    if (total > maxMetadataBytes) {
                        return@use MetadataBytesResult(
                            bytes = null,
                            warning = "Original file exceeds metadata scan limit",
                        )
                    }
                    output.write(buffer, 0, read)
                    read = stream.read(buffer)
                }
                // Success is signalled by an empty warning together with non-null bytes.
                MetadataBytesResult(bytes = output.toByteArray(), warning = "")
            }
        } catch (error: Exception) {
            // A null exception message prints as the text "null" inside the template.
            MetadataBytesResult(
                bytes = null,
                warning = "Failed to read metadata bytes: ${error.message}",
            )
        }
    }

    private fun decodeBitmapForSmoke(
        contentResolver: ContentResolver,
        uri: Uri,
        exifOrientation: Int,
        maxSmokePixels: Int,
    ): DecodeResult {
        return try {
            // ImageDecoder downscales to the pixel cap while decoding; BitmapFactory decodes at
            // full size and then gets the EXIF transform, so an older-release Bitmap can exceed
            // the cap.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                decodeBitmapForSmokeApi28(contentResolver, uri, maxSmokePixels)
            } else {
                // A null stream or a failed decodeStream leaves bitmap null, which the warning
                // branch below reports.
                contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input)
                        ?.let { decoded -> applyExifOrientation(decoded, exifOrientation) }
                }
            }
            DecodeResult(
                bitmap = bitmap,
                warning = when {
                    // Branch order matters: a null Bitmap wins, then oversize, and the orientation
                    // notes appear only for Bitmaps within the cap.
                    bitmap == null -> "Failed to decode selected image"
                    bitmap.width * bitmap.height > maxSmokePixels ->
                        "Decoded preview is ${bitmap.dimensionsLabel()}; smoke processor will reject oversized input"
                    exifOrientation != EXIF_ORIENTATION_NORMAL && Build.VERSION.SDK_INT < Build.VERSION_CODES.P ->
                        "Decoded Bitmap is a smoke preview; EXIF orientation was applied from original URI metadata"
                    exifOrientation != EXIF_ORIENTATION_NORMAL ->
                        "Decoded Bitmap is a smoke preview; EXIF orientation is handled by platform ImageDecoder"
                    else ->
                        "Decoded Bitmap is a smoke preview; file metadata diagnostics come from original URI bytes"
                },
            )
        } catch (error: Exception) {
            // Decode exceptions become a null Bitmap with the message, so loading continues with
            // byte-only diagnostics.
            DecodeResult(bitmap = null, warning = "Failed to decode image: ${error.message}")
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun decodeBitmapForSmokeApi28(
        contentResolver: ContentResolver,
        uri: Uri,
        maxSmokePixels: Int,
    ): Bitmap {
        val source = ImageDecoder.createSource(contentResolver, uri)
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // Images already within the cap decode at native size; only larger ones get a target
            // size.
            if (info.size.width * info.size.height > maxSmokePixels) {
                val target = targetSizeWithinPixelCap(
                    width = info.size.width,
                    height = info.size.height,
                    maxPixels = maxSmokePixels,
                )
                decoder.setTargetSize(target.width, target.height)
            }
        }
    }

    private fun targetSizeWithinPixelCap(
        width: Int,
        height: Int,
        maxPixels: Int,
    ): TargetSize {
        val pixelWidth = width.toDouble()
        val pixelHeight = height.toDouble()
        // The scale keeps the aspect ratio while aiming at the cap, for example 4000 x 3000 with
        // 262,144 gives a scale of about 0.1478 and a target of 591 x 443 = 261,813 pixels.
        val scale = sqrt(maxPixels / (pixelWidth * pixelHeight))
        var targetWidth = floor(pixelWidth * scale).toInt().coerceAtLeast(1)
        var targetHeight = floor(pixelHeight * scale).toInt().coerceAtLeast(1)
        // Trims the longer side one pixel at a time in case flooring or the minimum of 1 still
        // leaves the product over the cap, for example 1,000,000 x 1 becomes 512,000 x 1 and is
        // trimmed to 262,144 x 1.
        while (targetWidth.toLong() * targetHeight.toLong() > maxPixels.toLong()) {
            if (targetWidth >= targetHeight && targetWidth > 1) {
                targetWidth -= 1
            } else if (targetHeight > 1) {
                targetHeight -= 1
            } else {
                break
            }
        }
        return TargetSize(width = targetWidth, height = targetHeight)
    }

    private fun Bitmap.dimensionsLabel(): String = ChromaDiagnosticLabels.dimensionsLabel(width, height)

    private fun applyExifOrientation(bitmap: Bitmap, exifOrientation: Int): Bitmap {
        val matrix = Matrix()
        // The EXIF orientation values 1 to 8 are mapped to mirror and rotate steps. postScale acts
        // on points after the rotation already in the matrix, so TRANSPOSE and TRANSVERSE rotate
        // first and then mirror horizontally. Unknown values and NORMAL return the input bitmap
        // unchanged.
        when (exifOrientation) {
            EXIF_ORIENTATION_FLIP_HORIZONTAL -> matrix.preScale(-1f, 1f)
            EXIF_ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            EXIF_ORIENTATION_FLIP_VERTICAL -> matrix.preScale(1f, -1f)
            EXIF_ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            EXIF_ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            EXIF_ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            EXIF_ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return bitmap
        }

        // With a 90 or 270 degree rotation the new Bitmap has width and height swapped, and the
        // oversize check in decodeBitmapForSmoke measures that result.
        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true,
        )
    }

    /**
     * Drops empty strings and exact duplicates while keeping first-seen order, so ("a", "", "a")
     * gives "a"; parts inside an already joined string are not compared.
     */
    private fun mergeWarnings(vararg warnings: String): String =
        warnings.filter { it.isNotEmpty() }
            .distinct()
            .joinToString("; ")

    private fun convertImageSourceBoundary(
        imageBytes: ByteArray?,
        bitmap: Bitmap?,
    ): SourceBoundaryImportResult {
        // Bytes are checked first, so when both inputs are missing the reason names the bytes.
        if (imageBytes == null) {
            return SourceBoundaryImportResult(
                result = null,
                unavailableReason =
                    "Original image bytes unavailable for profile boundary diagnostics",
            )
        }
        if (bitmap == null) {
            return SourceBoundaryImportResult(
                result = null,
                unavailableReason = "Decoded Bitmap unavailable for profile boundary diagnostics",
            )
        }
        // runCatching also covers toRgbFloat, so a failure while reading pixels becomes an
        // unavailable reason rather than an exception.
        return runCatching {
            SourceBoundaryImportResult(
                result = NativeBridge.convertImageSourceToWorkingSpace(
                    imageBytes = imageBytes,
                    pixelsRgbF32 = bitmap.toRgbFloat(),
                ),
                unavailableReason = "",
            )
        }.getOrElse { error ->
            SourceBoundaryImportResult(
                result = null,
                unavailableReason = "Profile boundary diagnostics failed: ${error.message}",
            )
        }
    }

    /**
     * Produces row-major interleaved RGB in the range 0 to 1 with alpha dropped, for example a
     * channel value of 128 becomes about 0.502, and 262,144 pixels yield 786,432 floats.
     */
    private fun Bitmap.toRgbFloat(): FloatArray {
        val pixels = IntArray(width * height)
        getPixels(pixels, 0, width, 0, 0, width, height)
        val rgb = FloatArray(pixels.size * CHANNEL_COUNT_RGB)
        for (index in pixels.indices) {
            val base = index * CHANNEL_COUNT_RGB
            rgb[base] = Color.red(pixels[index]) / CHANNEL_MAX_8BIT
            rgb[base + 1] = Color.green(pixels[index]) / CHANNEL_MAX_8BIT
            rgb[base + 2] = Color.blue(pixels[index]) / CHANNEL_MAX_8BIT
        }
        return rgb
    }

    /**
     * Only ARGB_8888 is recognised; every other config maps to Unknown, and null is kept for a
     * missing Bitmap.
     */
    private fun bitmapConfigKind(bitmap: Bitmap?): NativeBridge.BitmapConfigKind? =
        when {
            bitmap == null -> null
            bitmap.config == Bitmap.Config.ARGB_8888 -> NativeBridge.BitmapConfigKind.Argb8888
            else -> NativeBridge.BitmapConfigKind.Unknown
        }

    /**
     * Within this object bytes are null exactly when warning is non-empty.
     */
    private data class MetadataBytesResult(
        val bytes: ByteArray?,
        val warning: String,
    )

    /**
     * Every construction in decodeBitmapForSmoke sets a non-empty warning, whether or not the
     * Bitmap is present.
     */
    private data class DecodeResult(
        val bitmap: Bitmap?,
        val warning: String,
    )

    /**
     * result is null exactly when unavailableReason is non-empty.
     */
    private data class SourceBoundaryImportResult(
        val result: NativeBridge.ImageSourceToWorkingSpaceResult?,
        val unavailableReason: String,
    )

    /**
     * Both sides are at least 1, as targetSizeWithinPixelCap ensures.
     */
    private data class TargetSize(
        val width: Int,
        val height: Int,
    )
}
