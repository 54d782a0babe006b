/*
 * Holds one image's summary statistics: histogram percentiles, average luma, a gray-world linear
 * RGB triple, skin/sky/foliage and clipping ratios, and average Oklab and Oklch values.
 * toFloatArray flattens them into 19 floats in a fixed order, and fromFloatArray rebuilds an
 * instance from that same layout, so the two must change together. The two three-element arrays
 * each take three consecutive slots. Custom equals and hashCode keep the arrays consistent with
 * value equality.
 */
package cn.garleria.sdk

/**
 * grayWorldRgbLinear and averageOklab are read at indices 0 to 2 only, so each needs at least
 * three entries; any extra entries are ignored by toFloatArray, equals and hashCode alike.
 */
data class ChromaAutoColorContext(
    val histogramP1: Float,
    val histogramP5: Float,
    val histogramP50: Float,
    val histogramP95: Float,
    val histogramP99: Float,
    val averageLuma: Float,
    val grayWorldRgbLinear: FloatArray,
    val skinPixelRatio: Float,
    val skyPixelRatio: Float,
    val foliagePixelRatio: Float,
    val highlightClippedRatio: Float,
    val shadowClippedRatio: Float,
    val averageOklab: FloatArray,
    val averageOklchChroma: Float,
    val averageOklchHueDegrees: Float
) {
    /**
     * Layout: 0–4 percentiles, 5 luma, 6–8 gray-world RGB, 9–13 ratios, 14–16 Oklab, 17 chroma, 18
     * hue.
     */
    fun toFloatArray(): FloatArray {
        return floatArrayOf(
            histogramP1,
            histogramP5,
            histogramP50,
            histogramP95,
            histogramP99,
            averageLuma,
            grayWorldRgbLinear[0],
            grayWorldRgbLinear[1],
            grayWorldRgbLinear[2],
            skinPixelRatio,
            skyPixelRatio,
            foliagePixelRatio,
            highlightClippedRatio,
            shadowClippedRatio,
            averageOklab[0],
            averageOklab[1],
            averageOklab[2],
            averageOklchChroma,
            averageOklchHueDegrees
        )
    }

    // Arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        // Besides skipping work, this is the only way an instance holding a NaN field compares
        // equal to itself.
        if (this === other) return true
        if (other !is ChromaAutoColorContext) return false
        // Float fields compare with IEEE semantics here, so two distinct instances with NaN in the
        // same field are unequal.
        return histogramP1 == other.histogramP1 &&
            histogramP5 == other.histogramP5 &&
            histogramP50 == other.histogramP50 &&
            histogramP95 == other.histogramP95 &&
            histogramP99 == other.histogramP99 &&
            averageLuma == other.averageLuma &&
            grayWorldRgbLinear.contentEquals(other.grayWorldRgbLinear) &&
            skinPixelRatio == other.skinPixelRatio &&
            skyPixelRatio == other.skyPixelRatio &&
            foliagePixelRatio == other.foliagePixelRatio &&
            highlightClippedRatio == other.highlightClippedRatio &&
            shadowClippedRatio == other.shadowClippedRatio &&
            averageOklab.contentEquals(other.averageOklab) &&
            averageOklchChroma == other.averageOklchChroma &&
            averageOklchHueDegrees == other.averageOklchHueDegrees
    }

    override fun hashCode(): Int {
        // Folds fields in the same order as equals with multiplier 31; contentHashCode keeps
        // hashes equal whenever the array contents are equal.
        var result = histogramP1.hashCode()
        result = 31 * result + histogramP5.hashCode()
        result = 31 * result + histogramP50.hashCode()
        result = 31 * result + histogramP95.hashCode()
        result = 31 * result + histogramP99.hashCode()
        result = 31 * result + averageLuma.hashCode()
        result = 31 * result + grayWorldRgbLinear.contentHashCode()
        result = 31 * result + skinPixelRatio.hashCode()
        result = 31 * result + skyPixelRatio.hashCode()
        result = 31 * result + foliagePixelRatio.hashCode()
        result = 31 * result + highlightClippedRatio.hashCode()
        result = 31 * result + shadowClippedRatio.hashCode()
        result = 31 * result + averageOklab.contentHashCode()
        result = 31 * result + averageOklchChroma.hashCode()
        result = 31 * result + averageOklchHueDegrees.hashCode()
        return result
    }

    companion object {
        /**
         * Must equal the count toFloatArray writes: 6 scalars + 3 RGB + 5 ratios + 3 Oklab + 2
         * Oklch = 19.
         */
        const val FLOAT_FIELD_COUNT = 19

        /**
         * Builds new arrays on each call, so mutating one result's arrays never affects another's.
         */
        fun empty(): ChromaAutoColorContext {
            return ChromaAutoColorContext(
                histogramP1 = 0.0f,
                histogramP5 = 0.0f,
                histogramP50 = 0.0f,
                histogramP95 = 0.0f,
                histogramP99 = 0.0f,
                averageLuma = 0.0f,
                grayWorldRgbLinear = floatArrayOf(0.0f, 0.0f, 0.0f),
                skinPixelRatio = 0.0f,
                skyPixelRatio = 0.0f,
                foliagePixelRatio = 0.0f,
                highlightClippedRatio = 0.0f,
                shadowClippedRatio = 0.0f,
                averageOklab = floatArrayOf(0.0f, 0.0f, 0.0f),
                averageOklchChroma = 0.0f,
                averageOklchHueDegrees = 0.0f
            )
        }

        /**
         * Arrays shorter than 19 throw IllegalArgumentException; entries past index 18 are
         * ignored. The triples are copied into new arrays, so later writes to values do not reach
         * the result.
         */
        fun fromFloatArray(values: FloatArray): ChromaAutoColorContext {
            require(values.size >= FLOAT_FIELD_COUNT) { "context float array must be at least $FLOAT_FIELD_COUNT entries" }
            return ChromaAutoColorContext(
                histogramP1 = values[0],
                histogramP5 = values[1],
                histogramP50 = values[2],
                histogramP95 = values[3],
                histogramP99 = values[4],
                averageLuma = values[5],
                grayWorldRgbLinear = floatArrayOf(values[6], values[7], values[8]),
                skinPixelRatio = values[9],
                skyPixelRatio = values[10],
                foliagePixelRatio = values[11],
                highlightClippedRatio = values[12],
                shadowClippedRatio = values[13],
                averageOklab = floatArrayOf(values[14], values[15], values[16]),
                averageOklchChroma = values[17],
                averageOklchHueDegrees = values[18]
            )
        }
    }
}
