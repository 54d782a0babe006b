/*
 * Implements ChromaOnDeviceCnnPredictor with a fixed result, ignoring the image.
 */
package cn.garleria.sdk

/**
 * No-op predictor that always returns [ChromaAutoColorParams40.IDENTITY].
 */
class IdentityPredictor : ChromaOnDeviceCnnPredictor {
    override val tag: String = "identity"

    /**
     * Never fails. The pixels, dimensions and stats are not read.
     */
    override fun predict(
        rgbSrgb: FloatArray,
        width: Int,
        height: Int,
        imageStats: FloatArray,
    ): Result<ChromaAutoColorParams40> = Result.success(ChromaAutoColorParams40.IDENTITY)
}
