/*
 * An immutable five-point tone curve that stores only y values. The matching x positions are in
 * FIXED_X, and withY returns an edited copy.
 */
package cn.garleria.sdk

/**
 * Fixed-X tone curve.
 *
 * The x positions are always `[0, 0.25, 0.5, 0.75, 1]`. Only the y values are
 * adjustable.
 */
data class ChromaToneCurve(
    val y0: Float = 0f,
    val y1: Float = 0.25f,
    val y2: Float = 0.5f,
    val y3: Float = 0.75f,
    val y4: Float = 1f,
) {
    /**
     * An index outside 0..4 returns this curve unchanged.
     */
    fun withY(index: Int, value: Float): ChromaToneCurve = when (index) {
        0 -> copy(y0 = value)
        1 -> copy(y1 = value)
        2 -> copy(y2 = value)
        3 -> copy(y3 = value)
        4 -> copy(y4 = value)
        else -> this
    }

    /**
     * Uses exact float equality, so a value that only nearly matches the identity is not identity.
     */
    fun isIdentity(): Boolean =
        y0 == 0f && y1 == 0.25f && y2 == 0.5f && y3 == 0.75f && y4 == 1f

    fun toFloatArray(): FloatArray = floatArrayOf(y0, y1, y2, y3, y4)

    /**
     * An index outside 0..4 yields 0f rather than throwing.
     */
    fun yAt(index: Int): Float = when (index) {
        0 -> y0
        1 -> y1
        2 -> y2
        3 -> y3
        4 -> y4
        else -> 0f
    }

    override fun toString(): String = "ChromaToneCurve(y0=" + y0 + "" + y1 + "" + y2 + "" + y3 + "" + y4 + ")"

    companion object {
        const val POINT_COUNT: Int = 5

        fun identity(): ChromaToneCurve = ChromaToneCurve()

        /** Fixed x positions of the control points. */
        val FIXED_X: FloatArray = floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f)
    }
}
