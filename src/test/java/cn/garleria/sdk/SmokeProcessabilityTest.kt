/*
 * Checks the order in which SmokeProcessability.evaluate blocks an import on the sRGB smoke path.
 * Each source's colour diagnostics come from NativeBridge.classifySourceColor, fed with hand-made
 * hints. The evaluate helper starts from an input that passes: HEIF, a 4 by 3 ARGB_8888 bitmap
 * classified as sRGB, no file diagnostics and a limit of 12 pixels. Each case changes one or two
 * of these and compares the block status code with the ChromaImportWarnings reason text, where Ok
 * goes with an empty reason.
 */
package cn.garleria.sdk

import cn.garleria.sdk.NativeBridge.BitmapConfigKind
import cn.garleria.sdk.NativeBridge.InteropIndexKind
import cn.garleria.sdk.NativeBridge.PlatformColorSpaceKind
import cn.garleria.sdk.NativeBridge.SourceColorHints
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The preflight rules of the sRGB smoke path, fed with the native source classification. */
@RunWith(RobolectricTestRunner::class)
class SmokeProcessabilityTest {
    /**
     * These are the numeric codes of the three outcomes the cases expect, compared against the
     * result's blockStatus.
     */
    private val ok = ChromaStatus.Kind.Ok.code
    private val invalid = ChromaStatus.Kind.InvalidArgument.code
    private val unsupported = ChromaStatus.Kind.UnsupportedFormat.code

    private fun classify(hints: SourceColorHints) = NativeBridge.classifySourceColor(hints)

    /**
     * Bitmap classifications come from the platform colour space. The file classifications below
     * come from ICC, EXIF and interop hints, and no hints at all gives the unknown case.
     */
    private val srgbBitmap = classify(SourceColorHints(platformColorSpace = PlatformColorSpaceKind.Srgb, bitmapConfig = BitmapConfigKind.Argb8888))
    private val p3Bitmap = classify(SourceColorHints(platformColorSpace = PlatformColorSpaceKind.DisplayP3))
    private val linearBitmap = classify(SourceColorHints(platformColorSpace = PlatformColorSpaceKind.LinearSrgb))
    private val unknownFile = classify(SourceColorHints())
    private val iccFile = classify(SourceColorHints(hasEmbeddedIcc = true))
    private val exifSrgbFile = classify(SourceColorHints(exifColorSpace = 1))
    private val adobeFile = classify(SourceColorHints(exifColorSpace = 0xFFFF, interopIndex = InteropIndexKind.R03))

    /**
     * The default bitmap has 4 × 3 = 12 pixels, exactly the default maxPixels of 12, so the
     * defaults pass and a limit of 11 blocks.
     */
    private fun evaluate(
        width: Int? = 4,
        height: Int? = 3,
        config: BitmapConfigKind? = BitmapConfigKind.Argb8888,
        metadataStatus: Int? = null,
        file: NativeBridge.SourceColorDiagnostics? = null,
        bitmap: NativeBridge.SourceColorDiagnostics? = srgbBitmap,
        maxPixels: Int = 12,
    ): Pair<Int, String> = SmokeProcessability.evaluate(
        SmokeProcessability.Input(
            bitmapWidth = width,
            bitmapHeight = height,
            bitmapConfig = config,
            metadataStatus = metadataStatus,
            inputFormat = NativeBridge.InputFormatKind.Heif,
            fileSourceDiagnostics = file,
            bitmapSourceDiagnostics = bitmap,
            maxPixels = maxPixels,
        ),
    ).let { it.blockStatus to it.processBlockReason }

    @Test
    fun preflightRulesInTheirOrder() {
        assertEquals(ok to "", evaluate())
        // A file whose colour is unknown does not block by itself.
        assertEquals(ok to "", evaluate(file = unknownFile, maxPixels = 12))
        assertEquals(ok to "", evaluate(file = exifSrgbFile, bitmap = unknownFile))
        // A failed metadata scan blocks with its own status, before anything else is looked at.
        assertEquals(
            unsupported to ChromaImportWarnings.unsupportedMetadata(unsupported, NativeBridge.InputFormatKind.Heif),
            evaluate(metadataStatus = unsupported, width = null),
        )
        // A null dimension is reported as a missing bitmap and a zero dimension as invalid
        // dimensions. Both are InvalidArgument rather than UnsupportedFormat.
        assertEquals(invalid to ChromaImportWarnings.missingBitmap(), evaluate(height = null))
        assertEquals(invalid to ChromaImportWarnings.invalidBitmapDimensions(), evaluate(width = 0))
        // The reason text carries the limit passed in, 11, rather than the 12 pixels counted.
        assertEquals(unsupported to ChromaImportWarnings.bitmapPixelLimit(11), evaluate(maxPixels = 11))
        assertEquals(unsupported to ChromaImportWarnings.unsupportedBitmapConfig(), evaluate(config = BitmapConfigKind.RgbaF16))
        assertEquals(unsupported to ChromaImportWarnings.unsupportedEmbeddedIcc(), evaluate(file = iccFile))
        // File diagnostics come before the bitmap's; a wide-gamut bitmap still blocks an sRGB file.
        assertEquals(unsupported to ChromaImportWarnings.unsupportedWideGamutSource(), evaluate(file = adobeFile))
        assertEquals(unsupported to ChromaImportWarnings.unsupportedWideGamutSource(), evaluate(bitmap = p3Bitmap))
        assertEquals(unsupported to ChromaImportWarnings.unsupportedNonSrgbSource(), evaluate(bitmap = linearBitmap))
        // A file that declares sRGB through EXIF lets a linear bitmap through. A Display P3 bitmap
        // still blocks, with its own wide-gamut-bitmap reason.
        assertEquals(ok to "", evaluate(file = exifSrgbFile, bitmap = linearBitmap))
        assertEquals(unsupported to ChromaImportWarnings.unsupportedWideGamutBitmap(), evaluate(file = exifSrgbFile, bitmap = p3Bitmap))
    }
}
