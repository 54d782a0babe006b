/*
 * Builds the user-facing warning text for the Bitmap smoke import path, with one function per
 * rejection reason. Each function returns a fixed message, except bitmapPixelLimit and
 * unsupportedMetadata, which interpolate their arguments into the text.
 */
package cn.garleria.sdk

object ChromaImportWarnings {
    fun bitmapPixelLimit(maxPixels: Int): String =
        "Bitmap smoke path is limited to $maxPixels pixels"

    fun unsupportedMetadata(metadataStatus: Int, inputFormat: NativeBridge.InputFormatKind?): String {
        // A null format is printed as plain Unknown with no code. Otherwise
        // ChromaInputFormat.label adds the kind's numeric code, and ChromaStatus.label renders the
        // status.
        val formatLabel = inputFormat?.let(ChromaInputFormat::label) ?: "Unknown"
        return "Metadata scan blocks sRGB smoke processing: ${ChromaStatus.label(metadataStatus)} for $formatLabel"
    }

    fun unsupportedWideGamutSource(): String =
        "Bitmap smoke path does not convert wide-gamut source color"

    fun invalidBitmapDimensions(): String =
        "Bitmap dimensions are invalid"

    fun missingBitmap(): String =
        "Imported smoke input does not contain a Bitmap"

    fun unsupportedBitmapConfig(): String =
        "Bitmap smoke path only supports ARGB_8888 input"

    fun unsupportedEmbeddedIcc(): String =
        "Bitmap smoke path does not convert embedded ICC profiles"

    fun unsupportedWideGamutBitmap(): String =
        "Bitmap smoke path does not convert wide-gamut Bitmap input"

    fun unsupportedNonSrgbSource(): String =
        "Bitmap smoke path requires sRGB or assumed-sRGB source"
}
