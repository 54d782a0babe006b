/*
 * Holds a 3D LUT whose grid is indexed and valued in linear light, and builds it only through
 * fromCubeText because the constructor is private. fromCubeText reads the text line by line, then
 * requires a size in [2, 64] and exactly size³·3 values, and clamps each value to [0, 1]. Those
 * values are treated as an sRGB-encoded table and handed to resampleEncodedToLinear. That function
 * uses sampleTrilinear and lutOffset to build the linear grid, and the init block checks the same
 * size and length rules on the result.
 */
package cn.garleria.sdk

import kotlin.math.pow

/**
 * In-memory 3D LUT for the custom style feature.
 *
 * LUT data is stored as interleaved RGB floats in linear light.
 */
class ChromaStyleLut private constructor(
    val title: String,
    val size: Int,
    val dataRgbLinear: FloatArray,
) {
    /**
     * Every instance must match its grid. For example, size 33 needs 33·33·33·3 = 107811 floats.
     */
    init {
        require(size in MIN_SIZE..MAX_SIZE) { "size must be in [$MIN_SIZE, $MAX_SIZE]" }
        require(dataRgbLinear.size == size * size * size * 3) {
            "dataRgbLinear must contain size^3 RGB triples"
        }
    }

    companion object {
        const val MIN_SIZE: Int = 2
        const val MAX_SIZE: Int = 64
        private const val DOMAIN_EPSILON: Float = 1.0e-4f

        /**
         * Any failed check throws IllegalArgumentException, either directly or through require.
         * fallbackTitle is kept when no TITLE line sets a non-empty title.
         */
        fun fromCubeText(text: String, fallbackTitle: String = "Imported LUT"): ChromaStyleLut {
            var title = fallbackTitle
            var size = 0
            val values = ArrayList<Float>()

            text.lineSequence().forEach { rawLine ->
                val line = rawLine.substringBefore('#').trim()
                if (line.isEmpty()) return@forEach
                val upper = line.uppercase()
                when {
                    upper.startsWith("TITLE") -> {
                        // A later TITLE line overwrites an earlier one.
                        title = line.removePrefix("TITLE").trim().ifEmpty { fallbackTitle }
                    }
                    upper.startsWith("") -> {
                        size = line.substringAfter("", "").trim().toIntOrNull()
                            ?: throw IllegalArgumentException("invalid LUT_3D_SIZE line: $line")
                    }
                    upper.startsWith("") -> {
                        throw IllegalArgumentException("1D LUTs are not supported")
                    }
                    upper.startsWith("DOMAIN_MIN") -> requireDomain(line, 0f)
                    upper.startsWith("DOMAIN_MAX") -> requireDomain(line, 1f)
                    upper.startsWith("LUT_3D_INPUT_RANGE") ||
                        upper.startsWith("LUT_IN_VIDEO_RANGE") ||
                        upper.startsWith("LUT_OUT_VIDEO_RANGE") -> {
                        throw IllegalArgumentException("unsupported .cube directive: $line")
                    }
                    else -> {
                        val parts = line.split(*charArrayOf()).filter { it.isNotEmpty() }
                        if (parts.size != 3) {
                            throw IllegalArgumentException("invalid .cube data line: $line")
                        }
                        for (part in parts) {
                            values.add(part.toFloatOrNull() ?: throw IllegalArgumentException(
                                "invalid .cube value: $part"
                            ))
                        }
                    }
                }
            }

            // size stays 0 if no line ever set it, so that case is rejected here.
            require(size in MIN_SIZE..MAX_SIZE) {
                "LUT_3D_SIZE must be in [$MIN_SIZE, $MAX_SIZE] (got $size)"
            }
            val expected = size * size * size * 3
            require(values.size == expected) { ".cube must contain $expected values for size $size (got ${values.size})" }
            // Values are clamped before resampling. For example, 1.2 becomes 1 and -0.1 becomes 0.
            val encoded = FloatArray(expected) { values[it].coerceIn(0f, 1f) }
            return ChromaStyleLut(
                title = title,
                size = size,
                dataRgbLinear = resampleEncodedToLinear(encoded, size),
            )
        }

        private fun requireDomain(line: String, expected: Float) {
            val parts = line.split(*charArrayOf()).filter { it.isNotEmpty() }.drop(1)
            require(parts.size == 3 && parts.all { it.toFloatOrNull()?.let { v ->
                kotlin.math.abs(v - expected) <= DOMAIN_EPSILON
            } == true }) {
                "only [0,1] domain .cube LUTs are supported: $line"
            }
        }

        /** Resamples an sRGB-encoded LUT onto a grid indexed and valued in linear light. */
        private fun resampleEncodedToLinear(encoded: FloatArray, size: Int): FloatArray {
            val out = FloatArray(encoded.size)
            // size is at least 2 here, so this never divides by zero. With size 3, grid steps are
            // 0, 0.5 and 1.
            val denom = 1f / (size - 1)
            val rgb = FloatArray(3)
            var offset = 0
            // b is the outer loop and r the inner one, so each offset++ writes red-fastest, which
            // is the layout lutOffset expects.
            for (b in 0 until size) {
                // Each linear grid coordinate is converted to sRGB to find where to read the
                // encoded table. For example, linear 0.5 maps to about 0.735.
                val tz = linearToSrgb(b * denom)
                for (g in 0 until size) {
                    val ty = linearToSrgb(g * denom)
                    for (r in 0 until size) {
                        val tx = linearToSrgb(r * denom)
                        sampleTrilinear(encoded, size, tx, ty, tz, rgb)
                        // Each sampled sRGB value is decoded, so the output is linear in both
                        // index and value.
                        out[offset++] = srgbToLinear(rgb[0])
                        out[offset++] = srgbToLinear(rgb[1])
                        out[offset++] = srgbToLinear(rgb[2])
                    }
                }
            }
            return out
        }

        private fun sampleTrilinear(
            data: FloatArray,
            size: Int,
            r: Float,
            g: Float,
            b: Float,
            outRgb: FloatArray,
        ) {
            // Coordinates are clamped to the grid before the lower corner index is taken.
            val maxIndex = (size - 1).toFloat()
            val x = (r * maxIndex).coerceIn(0f, maxIndex)
            val y = (g * maxIndex).coerceIn(0f, maxIndex)
            val z = (b * maxIndex).coerceIn(0f, maxIndex)
            // The lower index is capped at size - 2 so that the +1 neighbour stays in range. For
            // example, with size 3 and r = 1, x = 2 gives x0 = 1 and tx = 1, which lands exactly
            // on the last point.
            val x0 = x.toInt().coerceAtMost(size - 2).coerceAtLeast(0)
            val y0 = y.toInt().coerceAtMost(size - 2).coerceAtLeast(0)
            val z0 = z.toInt().coerceAtMost(size - 2).coerceAtLeast(0)
            val tx = x - x0
            val ty = y - y0
            val tz = z - z0

            for (c in 0 until 3) {
                val c000 = data[lutOffset(size, x0, y0, z0) + c]
                val c100 = data[lutOffset(size, x0 + 1, y0, z0) + c]
                val c010 = data[lutOffset(size, x0, y0 + 1, z0) + c]
                val c110 = data[lutOffset(size, x0 + 1, y0 + 1, z0) + c]
                val c001 = data[lutOffset(size, x0, y0, z0 + 1) + c]
                val c101 = data[lutOffset(size, x0 + 1, y0, z0 + 1) + c]
                val c011 = data[lutOffset(size, x0, y0 + 1, z0 + 1) + c]
                val c111 = data[lutOffset(size, x0 + 1, y0 + 1, z0 + 1) + c]
                // Each channel is blended along x over four edges, then along y, then along z.
                val c00 = c000 + (c100 - c000) * tx
                val c10 = c010 + (c110 - c010) * tx
                val c01 = c001 + (c101 - c001) * tx
                val c11 = c011 + (c111 - c011) * tx
                val c0 = c00 + (c10 - c00) * ty
                val c1 = c01 + (c11 - c01) * ty
                outRgb[c] = c0 + (c1 - c0) * tz
            }
        }

        /**
         * Red varies fastest. For example, with size 2, (r=1, g=0, b=1) gives ((1·2+0)·2+1)·3 =
         * 15.
         */
        private fun lutOffset(size: Int, r: Int, g: Int, b: Int): Int =
            ((b * size + g) * size + r) * 3

        /**
         * This is the sRGB decode: a linear segment up to 0.04045 and a 2.4 power above it, with
         * input clamped to [0, 1].
         */
        private fun srgbToLinear(encoded: Float): Float {
            val v = encoded.coerceIn(0f, 1f)
            return if (v <= 0.04045f) v / 12.92f else ((v + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
        }

        /**
         * This is the inverse encode: a ×12.92 segment up to 0.0031308 and a 1/2.4 power above it,
         * with input clamped to [0, 1].
         */
        private fun linearToSrgb(linear: Float): Float {
            val v = linear.coerceIn(0f, 1f)
            return if (v <= 0.0031308f) v * 12.92f
            else 1.055f * v.toDouble().pow(1.0 / 2.4).toFloat() - 0.055f
        }
    }
}
