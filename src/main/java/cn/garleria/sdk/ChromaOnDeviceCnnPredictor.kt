/*
 * Predicts ChromaAutoColorParams40 from float sRGB pixels and image statistics, wrapped in Result.
 */
package cn.garleria.sdk

interface ChromaOnDeviceCnnPredictor {
    val tag: String

    fun predict(
        rgbSrgb: FloatArray,
        width: Int,
        height: Int,
        imageStats: FloatArray,
    ): Result<ChromaAutoColorParams40>
}
