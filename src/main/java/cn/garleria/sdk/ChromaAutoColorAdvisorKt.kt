@file:JvmName("ChromaAutoColorAdvisorKt")

package cn.garleria.sdk

// Longest edge, in pixels, of the RGB image fed to the native context probe
// and the local predictors.
internal const val ANALYSIS_MAX_EDGE_PX = 512

/**
 * Downscales a flat `[H, W, 3]` RGB float array so that its longest edge is at
 * most [maxEdgePx], using a bilinear resample. Returns the array together with
 * its width and height; inputs already within the limit are returned unchanged.
 */
internal fun downscaleRgbForAnalysis(
    rgb: FloatArray,
    width: Int,
    height: Int,
    maxEdgePx: Int,
): Triple<FloatArray, Int, Int> {
    val longEdge = maxOf(width, height)
    // Returns the same array instance, not a copy, when no resize is needed.
    if (longEdge <= maxEdgePx) {
        return Triple(rgb, width, height)
    }
    // For example, 1000x600 gives scale 0.512 and 512x307, truncated from 307.2.
    val scale = maxEdgePx.toDouble() / longEdge
    val targetW = (width * scale).toInt().coerceAtLeast(1)
    // Truncation can reach 0 for extreme aspect ratios; 10000x5 gives 0.256 → 1.
    val targetH = (height * scale).toInt().coerceAtLeast(1)
    return Triple(
        OnnxAutoColorPredictor.bilinearResizeRgb(rgb, width, height, targetW, targetH),
        targetW,
        targetH,
    )
}

/**
 * Logging wrapper that silently swallows the [RuntimeException] thrown when
 * Android `android.util.Log` is not mocked (unit-test environment).
 */
internal inline fun logAndroidSafely(block: () -> Unit) {
    try {
        // Being inline, this also swallows a RuntimeException thrown while building the message
        // inside block, not only one from Log.
        block()
    } catch (e: RuntimeException) {
        // Test environment: android.util.Log not mocked. Silently drop the log.
    }
}
