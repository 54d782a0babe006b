/*
 * Bridges Android bitmaps and ARGB int arrays for the RGB chart smoke check. It builds a square
 * ARGB_8888 bitmap from the reference chart pixels. For an output bitmap, it extracts the pixels
 * and passes them, with the bitmap's width and height, to RgbChartDiagnostics.analyze.
 */
package cn.garleria.sdk

import android.graphics.Bitmap

object ChromaBitmapSmokeAssets {

    fun referenceChartBitmap(): Bitmap =
        Bitmap.createBitmap(
            RgbChartDiagnostics.referenceChartArgb(),
            RgbChartDiagnostics.CHART_BITMAP_SIZE,
            RgbChartDiagnostics.CHART_BITMAP_SIZE,
            Bitmap.Config.ARGB_8888,
        )

    fun analyzeRgbChartBitmap(
        outputBitmap: Bitmap?,
        controlsNeutral: Boolean,
    ): RgbChartDiagnostics.Result? {
        // A missing output bitmap skips analysis and yields a null result.
        if (outputBitmap == null) return null
        return RgbChartDiagnostics.analyze(
            bitmapToArgb(outputBitmap),
            outputBitmap.width,
            outputBitmap.height,
            controlsNeutral,
        )
    }

    fun bitmapToArgb(bitmap: Bitmap): IntArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        // The stride equals the width, so rows are packed contiguously in row-major order: a 4 by
        // 3 bitmap fills 12 ints, with pixel (x, y) at y*4+x.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels
    }
}
