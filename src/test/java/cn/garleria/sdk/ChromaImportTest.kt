/*
 * Drives ChromaImageImporter under Robolectric with images encoded in memory and served through
 * registered content Uris. Helpers build a small JPEG or PNG and splice a hand-built EXIF block
 * into it, so each import must read the orientation and ColorSpace from the raw bytes, decode a
 * bitmap, convert it at the profile boundary and render it. A second test covers the metadata size
 * limit, an unopenable Uri and bytes that are no image, and a third calls the private orientation
 * step by reflection for the two mirrored orientations.
 */
package cn.garleria.sdk

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.GraphicsMode

/** Importing an image from a Uri: metadata from the file bytes, a decoded bitmap, then a render. */
@RunWith(RobolectricTestRunner::class)
class ChromaImportTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Big-endian TIFF: IFD0 with the orientation and a pointer to an Exif IFD holding ColorSpace 1 (sRGB). */
    private fun exif(orientation: Int): ByteArray = intArrayOf(
        0x4D, 0x4D, 0, 42, 0, 0, 0, 8,
        0, 2,
        0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, orientation, 0, 0,
        0x87, 0x69, 0, 4, 0, 0, 0, 1, 0, 0, 0, 38,
        0, 0, 0, 0,
        0, 1,
        0xA0, 0x01, 0, 3, 0, 0, 0, 1, 0, 1, 0, 0,
        0, 0, 0, 0,
    ).map { it.toByte() }.toByteArray()

    /**
     * Pixel i has red 30 + 8i and green 160 - 4i, so across 24 pixels red runs 30 to 214 and green
     * 160 to 68, all in range; quality 100 keeps the JPEG close to these values.
     */
    private fun encode(format: Bitmap.CompressFormat): ByteArray {
        val pixels = IntArray(6 * 4) { Color.rgb(30 + it * 8, 160 - it * 4, 90) }
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(pixels, 6, 4, Bitmap.Config.ARGB_8888).compress(format, 100, out)
        return out.toByteArray()
    }

    /**
     * Splices an APP1 segment straight after the two-byte start-of-image marker, ahead of every
     * segment the encoder wrote.
     */
    private fun jpegWithExif(orientation: Int): ByteArray {
        val jpeg = encode(Bitmap.CompressFormat.JPEG)
        val payload = "Exif\u0000\u0000".toByteArray(Charsets.ISO_8859_1) + exif(orientation)
        // A JPEG segment length counts its own two length bytes but not the FF E1 marker, hence
        // payload size plus two.
        val size = payload.size + 2
        // The length is written big-endian; toByte keeps only the low eight bits of each shift.
        val segment = byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (size shr 8).toByte(), size.toByte()) + payload
        return jpeg.copyOfRange(0, 2) + segment + jpeg.copyOfRange(2, jpeg.size)
    }

    /**
     * Builds an eXIf chunk: four length bytes, the type, the EXIF data and a CRC.
     */
    private fun pngWithExif(orientation: Int): ByteArray {
        val png = encode(Bitmap.CompressFormat.PNG)
        val body = "eXIf".toByteArray(Charsets.ISO_8859_1) + exif(orientation)
        // The PNG CRC covers the chunk type and data but not the length.
        val crc = CRC32().apply { update(body) }.value
        // The length counts only the data, so the four type bytes are subtracted; the top two
        // length bytes stay zero since the data is far below 64 KiB.
        val size = body.size - 4
        val chunk = byteArrayOf(0, 0, (size shr 8).toByte(), size.toByte()) + body +
            byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
        // Before the closing IEND chunk (its last 12 bytes).
        return png.copyOfRange(0, png.size - 12) + chunk + png.copyOfRange(png.size - 12, png.size)
    }

    /** A content Uri whose every opening reads [bytes]. */
    private fun uriOf(name: String, bytes: ByteArray): Uri =
        Uri.parse("content://cn.garleria.sdk.test/$name").also { uri ->
            Shadows.shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        }

    @Test
    fun importsJpegAndPngWithTheirMetadataAndRendersThem() {
        // The two files carry different orientations, so each asserted orientation shows it was
        // read from that file's own bytes.
        val cases = listOf(
            Triple("photo.jpg", jpegWithExif(6), NativeBridge.InputFormatKind.Jpeg),
            Triple("photo.png", pngWithExif(3), NativeBridge.InputFormatKind.Png),
        )
        for ((name, bytes, format) in cases) {
            val imported = ChromaImageImporter.loadBitmapSmokeInput(context.contentResolver, uriOf(name, bytes))
            val metadata = imported.metadata!!
            assertEquals(ChromaStatus.Kind.Ok.code, metadata.status)
            assertEquals(format, metadata.inputFormat)
            assertEquals(if (format == NativeBridge.InputFormatKind.Jpeg) 6 else 3, metadata.exifOrientation)
            assertEquals(1, metadata.exifColorSpace)
            assertFalse(metadata.hasEmbeddedIcc)
            // An EXIF ColorSpace with no ICC profile is classed as an EXIF-declared sRGB source.
            assertEquals(NativeBridge.SourceColorKind.ExifSrgb, metadata.sourceDiagnostics.sourceColorKind)
            val summary = imported.metadataSummary!!
            assertEquals(ChromaInputFormat.label(format), summary.inputFormatLabel)
            // The label gives the stored 6 x 4 size even though orientation 6 would turn the
            // picture.
            assertEquals("6 x 4", summary.dimensionsLabel)
            assertEquals("${metadata.exifOrientation}", summary.exifOrientationLabel)

            val bitmap = imported.bitmap!!
            assertTrue(imported.canProcessSrgbSmoke)
            assertEquals(ChromaStatus.Kind.Ok.code, imported.processBlockStatus)
            // Non-null here, whereas without metadata (the oversized file below) the alignment is
            // null.
            assertNotNull(imported.sourceDiagnosticsAligned)

            // The profile boundary converts the decoded pixels to linear light.
            val boundary = imported.sourceBoundaryResult!!
            assertEquals(ChromaStatus.Kind.Ok.code, boundary.status)
            assertTrue(boundary.boundaryDiagnostics.ok)
            assertFalse(boundary.boundaryDiagnostics.unsupportedSource)
            val first = bitmap.getPixel(0, 0)
            // The sRGB decoding curve applied to the top-left pixel's green must match the
            // boundary's second value, so rgbLinear starts with that pixel's red, green and blue;
            // the decoded bitmap is the reference because JPEG shifts the encoded colours.
            val encoded = Color.green(first) / 255.0
            val linear = if (encoded <= 0.04045) encoded / 12.92 else Math.pow((encoded + 0.055) / 1.055, 2.4)
            assertEquals(linear, boundary.rgbLinear[1].toDouble(), 1e-4)

            // An exposure of 1 must brighten, shown by the green channel of the same pixel
            // growing.
            val rendered = ChromaImageImporter.processBitmapSmokeInput(imported, NativeBridge.ProcessParams(exposure = 1f))
            assertEquals(ChromaStatus.Kind.Ok.code, rendered.status)
            val output = rendered.outputBitmap!!
            assertEquals(bitmap.width, output.width)
            assertTrue(Color.green(output.getPixel(0, 0)) > Color.green(first))
        }
    }

    @Test
    fun importErrorPaths() {
        // A file larger than the scan limit: no metadata, the reason given, the bitmap still decoded.
        val big = ChromaImageImporter.loadBitmapSmokeInput(
            context.contentResolver, uriOf("big.jpg", jpegWithExif(1)), maxMetadataBytes = 64,
        )
        // A 64-byte limit is below the file size, so no metadata is produced and, without the
        // original bytes, no boundary result either, while the bitmap is still decoded.
        assertNull(big.metadata)
        assertNull(big.sourceBoundaryResult)
        assertTrue(big.warning.contains("Original file exceeds metadata scan limit"))
        assertEquals("Original image bytes unavailable for profile boundary diagnostics", big.sourceBoundaryUnavailableReason)
        assertNotNull(big.bitmap)
        // With no metadata there is nothing to compare against, so the alignment is null rather
        // than false.
        assertEquals(null, big.sourceDiagnosticsAligned)

        // A Uri nothing can open: no bytes, no bitmap, and processing is refused.
        val missing = ChromaImageImporter.loadBitmapSmokeInput(
            context.contentResolver, Uri.fromFile(File(context.cacheDir, "missing.png")),
        )
        // The file under the cache directory is never created, so opening fails; this shows as the
        // metadata read warning and no bitmap.
        assertNull(missing.metadata)
        assertNull(missing.bitmap)
        assertTrue(missing.warning.contains("Failed to read metadata bytes"))
        assertFalse(missing.canProcessSrgbSmoke)
        // A missing bitmap blocks processing with InvalidArgument and the missingBitmap reason.
        assertEquals(ChromaStatus.Kind.InvalidArgument.code, missing.processBlockStatus)
        assertEquals(ChromaImportWarnings.missingBitmap(), missing.processBlockReason)
        // Processing called anyway still refuses, with the same status and no output.
        val result = ChromaImageImporter.processBitmapSmokeInput(missing)
        assertEquals(ChromaStatus.Kind.InvalidArgument.code, result.status)
        assertNull(result.outputBitmap)

        // Bytes that are no image: the scan reports UnsupportedFormat, which blocks processing.
        val junk = ChromaImageImporter.loadBitmapSmokeInput(
            context.contentResolver, uriOf("notes.jpg", "not an image at all".toByteArray()),
        )
        // Bytes that are no image still yield metadata, with UnsupportedFormat and an Unknown
        // format, and that scan status becomes the block status.
        assertEquals(ChromaStatus.Kind.UnsupportedFormat.code, junk.metadata!!.status)
        assertEquals(NativeBridge.InputFormatKind.Unknown, junk.metadata!!.inputFormat)
        assertFalse(junk.canProcessSrgbSmoke)
        assertEquals(ChromaStatus.Kind.UnsupportedFormat.code, junk.processBlockStatus)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun transposeAndTransverseTurnTheBitmapBelowApi28() {
        // Below API 28 the importer turns the BitmapFactory bitmap by its EXIF orientation itself; that
        // path is not taken on this API level, so its turning step is called directly.
        val turn = ChromaImageImporter::class.java
            .getDeclaredMethod("applyExifOrientation", Bitmap::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
        // The same pixel formula as encode, so every pixel is distinct and a misplaced one is
        // caught.
        val pixels = IntArray(6 * 4) { Color.rgb(30 + it * 8, 160 - it * 4, 90) }
        val bitmap = Bitmap.createBitmap(pixels, 6, 4, Bitmap.Config.ARGB_8888)
        // 5 mirrors the 6 x 4 image over its main diagonal, 7 over the other one
        val sources = mapOf(5 to { x: Int, y: Int -> x * 6 + y }, 7 to { x: Int, y: Int -> (3 - x) * 6 + (5 - y) })
        // Each entry maps output (x, y) to a row-major index into the 6-wide source: for 5, output
        // (1, 2) reads index 8, source column 2 of row 1; for 7, output (0, 0) reads index 23, the
        // last source pixel.
        for ((orientation, source) in sources) {
            // The receiver is the ChromaImageImporter object itself, on which the private method
            // is declared.
            val turned = turn.invoke(ChromaImageImporter, bitmap, orientation) as Bitmap
            // Both orientations swap the sides, so the 6 x 4 input comes out 4 wide and 6 tall,
            // the ranges the loop below walks.
            assertEquals(4, turned.width)
            for (y in 0 until 6) for (x in 0 until 4) {
                assertEquals("orientation $orientation at $x,$y", pixels[source(x, y)], turned.getPixel(x, y))
            }
        }
    }
}
