/*
 * Flattens one native image-metadata diagnostics record into a Summary that pairs raw numbers with
 * ready-made display strings. summarize reads each field once. It hands label text to
 * ChromaStatus, ChromaInputFormat, ChromaDiagnosticLabels and ChromaSourceColor. The source-color
 * diagnostics are condensed by ChromaSourceColor.summarize and nested unchanged.
 */
package cn.garleria.sdk

/**
 * Metadata diagnostics model for app/UI consumers.
 *
 * Exposes precomputed display labels next to the raw diagnostic numbers so
 * example apps can render them directly.
 */
object ChromaMetadataSummary {
    /**
     * Orientation, color space and warning count keep their integers beside labels that are only
     * their decimal strings.
     */
    data class Summary(
        val statusLabel: String,
        val inputFormatLabel: String,
        val dimensionsLabel: String,
        val exifOrientation: Int,
        val exifOrientationLabel: String,
        val embeddedIccLabel: String,
        val exifColorSpace: Int,
        val exifColorSpaceLabel: String,
        val interopIndexLabel: String,
        val warningCount: Int,
        val warningCountLabel: String,
        val sourceColorSummary: ChromaSourceColor.Summary,
    )

    fun summarize(metadata: NativeBridge.ImageMetadataDiagnostics): Summary = Summary(
        statusLabel = ChromaStatus.label(metadata.status),
        inputFormatLabel = ChromaInputFormat.label(metadata.inputFormat),
        dimensionsLabel = ChromaDiagnosticLabels.dimensionsLabel(metadata.width, metadata.height),
        exifOrientation = metadata.exifOrientation,
        exifOrientationLabel = metadata.exifOrientation.toString(),
        embeddedIccLabel = embeddedIccLabel(metadata.hasEmbeddedIcc, metadata.embeddedIccByteCount),
        exifColorSpace = metadata.exifColorSpace,
        exifColorSpaceLabel = metadata.exifColorSpace.toString(),
        interopIndexLabel = ChromaSourceColor.interopIndexLabel(metadata.interopIndex),
        warningCount = metadata.warningCount,
        warningCountLabel = metadata.warningCount.toString(),
        sourceColorSummary = ChromaSourceColor.summarize(metadata.sourceDiagnostics),
    )

    /**
     * The byte count is appended even when no ICC profile is present, so a count of 3144 gives the
     * presence label followed by "(3144 bytes)".
     */
    private fun embeddedIccLabel(hasEmbeddedIcc: Boolean, embeddedIccByteCount: Int): String =
        "${ChromaDiagnosticLabels.presenceLabel(hasEmbeddedIcc)} ($embeddedIccByteCount bytes)"
}
