/*
 * Checks the helpers that turn native diagnostics into text, using one sRGB source record and
 * copies of it with chosen fields changed. Enum-like values print as a name followed by the
 * numeric code in parentheses, booleans as yes or no, and absent values as n/a. The tests cover
 * source colour summaries and comparisons, metadata and profile-boundary summaries, process
 * averages and deltas, and the summary of a blocked smoke result.
 */
package cn.garleria.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Diagnostics summaries and labels. */
@RunWith(RobolectricTestRunner::class)
class ChromaDiagnosticsSummaryTest {

    /**
     * A baseline sRGB decode with an Ok status; every other case copies it and changes only the
     * fields under test.
     */
    private val srgb = NativeBridge.SourceColorDiagnostics(
        status = 0,
        sourceColorKind = NativeBridge.SourceColorKind.PlatformSrgb,
        platformColorSpace = NativeBridge.PlatformColorSpaceKind.Srgb,
        hasEmbeddedIcc = false,
        exifColorSpace = 1,
        interopIndex = NativeBridge.InteropIndexKind.R98,
        bitmapConfig = NativeBridge.BitmapConfigKind.Argb8888,
        isSrgb = true,
        isWideGamut = false,
        assumedSrgb = false,
    )

    @Test
    fun sourceColourSummaryAndComparison() {
        val summary = ChromaSourceColor.summarize(srgb)
        // Each label pairs a name with its numeric code, Platform sRGB with 4 here.
        assertEquals("Platform sRGB (4)", summary.sourceKindLabel)
        assertEquals("sRGB (1)", summary.platformColorLabel)
        assertEquals("ARGB_8888 (1)", summary.bitmapConfigLabel)
        assertEquals("yes", summary.isSrgbLabel)
        assertEquals("no", summary.assumedSrgbLabel)

        // A field-equal copy aligns, and an aligned comparison has no reason to report.
        val same = ChromaSourceColorComparison.compare(srgb, srgb.copy())
        assertTrue(same.aligned)
        assertEquals("n/a", same.reasonLabel)
        val p3 = srgb.copy(status = 3, platformColorSpace = NativeBridge.PlatformColorSpaceKind.DisplayP3,
            isSrgb = false, isWideGamut = true)
        val diff = ChromaSourceColorComparison.compare(srgb, p3)
        assertFalse(diff.aligned)
        // The reason names each of the four changed fields as old -> new, joined by semicolons in
        // this order.
        assertEquals("status Ok (0) -> NativeFailure (3); platform sRGB (1) -> Display P3 (3); " +
            "sRGB yes -> no; wide gamut no -> yes", diff.reasonLabel)

        // With one side null the alignment is unknown, so null rather than false.
        assertNull(SourceDiagnosticsAlignment.evaluate(null, srgb).aligned)
        // This alignment looks only at the sRGB and wide-gamut flags: status and platform differ
        // as well but are not named.
        assertEquals("sRGB mismatch; wide-gamut mismatch", SourceDiagnosticsAlignment.evaluate(srgb, p3).reason)
    }

    @Test
    fun metadataAndBoundarySummaries() {
        val icc = srgb.copy(sourceColorKind = NativeBridge.SourceColorKind.EmbeddedIcc, hasEmbeddedIcc = true)
        // Metadata for a 64 x 48 JPEG with orientation 6 and a 512-byte ICC profile, nesting the
        // ICC source record.
        val metadata = NativeBridge.ImageMetadataDiagnostics(
            status = 0, inputFormat = NativeBridge.InputFormatKind.Jpeg, width = 64, height = 48,
            exifOrientation = 6, hasEmbeddedIcc = true, embeddedIccByteCount = 512, exifColorSpace = 65535,
            interopIndex = NativeBridge.InteropIndexKind.R03, warningCount = 1, sourceDiagnostics = icc,
        )
        val summary = ChromaMetadataSummary.summarize(metadata)
        assertEquals("Ok (0)", summary.statusLabel)
        assertEquals("JPEG (1)", summary.inputFormatLabel)
        assertEquals("64 x 48", summary.dimensionsLabel)
        assertEquals("6", summary.exifOrientationLabel)
        // ICC presence and byte count join into one label.
        assertEquals("present (512 bytes)", summary.embeddedIccLabel)
        assertEquals("R03 Adobe RGB (2)", summary.interopIndexLabel)
        // The metadata summary embeds the summary of its nested source record.
        assertEquals("Embedded ICC (1)", summary.sourceColorSummary.sourceKindLabel)

        val converted = NativeBridge.ImageSourceToWorkingSpaceResult(
            status = 0, rgbLinear = FloatArray(3), metadataDiagnostics = metadata,
            boundaryDiagnostics = NativeBridge.BoundaryDiagnostics(
                ok = true, usedIccTransform = true, usedScalarFallback = false, unsupportedSource = false),
        )
        // An embedded ICC source converted with the ICC transform under an Ok status is what
        // allows replacing the demo fallback.
        val ready = ChromaSourceBoundarySummary.summarize(converted)
        assertTrue(ready.canReplaceDemoEmbeddedIccFallback)
        assertEquals("embedded ICC converted by profile-aware boundary", ready.replacementReasonLabel)
        // Flipping only usedIccTransform withdraws readiness, with its own reason.
        val noTransform = converted.copy(boundaryDiagnostics = converted.boundaryDiagnostics.copy(usedIccTransform = false))
        assertEquals("embedded ICC source did not use ICC transform",
            ChromaSourceBoundaryReadiness.evaluate(noTransform).reason)
        // A non-Ok conversion status is itself the reason, named with its code.
        val failed = ChromaSourceBoundarySummary.summarize(converted.copy(status = 2))
        assertEquals("boundary status UnsupportedFormat (2)", failed.replacementReasonLabel)
        // A missing result still yields a summary: unavailable, with a reason and n/a labels.
        val missing = ChromaSourceBoundarySummary.summarize(null)
        assertFalse(missing.available)
        assertEquals("profile boundary diagnostics unavailable", missing.unavailableReasonLabel)
        assertEquals("n/a", missing.statusLabel)
    }

    @Test
    fun processAndSmokeResultSummaries() {
        // Local helper: four fixed flags followed by the average linear RGB and Lab D65 arrays.
        fun diagnostics(rgb: FloatArray, lab: FloatArray) =
            NativeBridge.ProcessDiagnostics(true, false, false, false, rgb, lab)
        val summary = ChromaProcessDiagnosticsSummary.summarize(
            diagnostics(floatArrayOf(0.2f, 0.3f, 0.4f), floatArrayOf(50f, 1f)),
            diagnostics(floatArrayOf(0.25f, 0.3f, 0.35f), floatArrayOf(55f, 0f, -2f)),
        )
        assertEquals("(0.2000, 0.3000, 0.4000)", summary.inputRgbLinearAvgLabel)
        // The delta is output minus input: 0.25 - 0.2 = 0.05, 0.3 - 0.3 = 0, 0.35 - 0.4 = -0.05.
        assertEquals("(0.0500, 0.0000, -0.0500)", summary.deltaRgbLinearLabel)
        // The input Lab array holds two values, not three, so it and the delta that needs it print
        // n/a, while the full output Lab prints.
        assertEquals("n/a", summary.inputLabD65AvgLabel)
        assertEquals("n/a", summary.deltaLabD65Label)
        assertEquals("(55.0000, 0.0000, -2.0000)", summary.outputLabD65AvgLabel)

        // A smoke run blocked at UnsupportedFormat, with no output bitmap or process diagnostics,
        // carrying a metadata warning.
        val blocked = ChromaBitmapProcessor.BitmapSmokeResult(
            status = ChromaStatus.Kind.UnsupportedFormat.code, outputBitmap = null, sourceDiagnostics = srgb,
            processDiagnostics = null, warning = ChromaImportWarnings.unsupportedMetadata(7, null),
        )
        val smoke = ChromaBitmapSmokeSummary.summarize(blocked)
        // The status prints from its numeric code; without an output bitmap the dimensions are
        // n/a.
        assertEquals("UnsupportedFormat (2)", smoke.statusLabel)
        assertEquals("n/a", smoke.outputDimensionsLabel)
        assertEquals("Metadata scan blocks sRGB smoke processing: Unknown (7) for Unknown", smoke.warningLabel)
        // Disagreeing statuses are described as the preflight status, then the processing status.
        assertEquals("preflight Ok (0), processing NativeFailure (3)",
            ProcessingStatusAlignment.evaluate(0, 3).reason)
        assertEquals("HEIC/HEIF (3)", ChromaInputFormat.label(NativeBridge.InputFormatKind.Heif))
        // An absent optional flag prints n/a rather than yes or no.
        assertEquals("n/a", ChromaDiagnosticLabels.optionalBooleanLabel(null))
    }
}
