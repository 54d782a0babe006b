/*
 * Ignores the pixels, size and stats and always succeeds with the preset given at construction;
 * its tag is "mean_preset:" followed by presetTag.
 */
package cn.garleria.sdk

class MeanPresetPredictor(
    private val preset: ChromaAutoColorParams40 = ChromaAutoColorParams40.MEAN_PRESET_V2_1000_30EP,
    presetTag: String = ChromaAutoColorParams40.MEAN_PRESET_V2_1000_30EP_TAG
) : ChromaOnDeviceCnnPredictor {
    override val tag: String = "mean_preset:$presetTag"

    override fun predict(
        rgbSrgb: FloatArray,
        width: Int,
        height: Int,
        imageStats: FloatArray
    ): Result<ChromaAutoColorParams40> = Result.success(preset)
}
