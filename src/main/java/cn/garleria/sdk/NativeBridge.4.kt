package cn.garleria.sdk

/**
 * The private constructor keeps this class from being instantiated.
 */
public class NativeBridge private constructor() {
    enum class AutoColorHighlightProtectorTrigger(public val code: Int) {
        None(0),
        Light(1),
        Heavy(2),
        Extreme(3),
        ;

        companion object {
            // Unknown codes fall back to None.
            internal fun fromCode(code: Int): AutoColorHighlightProtectorTrigger {
                return entries.firstOrNull { it.code == code } ?: None
            }
        }
    }

    /**
     * The generated equals and hashCode compare params60 by array reference, so two results with
     * equal contents are not equal.
     */
    public data class AutoColorHighlightProtectorResult60(
        public val status: Int,
        public val params60: FloatArray,
        public val diagnostics: AutoColorHighlightProtectorDiagnostics60,
    )

    public data class AutoColorHighlightProtectorDiagnostics60(
        public val trigger: AutoColorHighlightProtectorTrigger,
        public val haloRisk: Float,
        public val capsAppliedCount: Int,
    )

    /**
     * lockedRgbByte is compared by reference in equals and hashCode, not by contents.
     */
    public data class AutoColorHighlightChromaLockResult(
        public val status: Int,
        public val lockedRgbByte: ByteArray,
        public val diagnostics: AutoColorHighlightChromaLockDiagnostics,
    )

    public data class AutoColorHighlightChromaLockDiagnostics(
        public val skipped: Boolean,
        public val brightPixelRatio: Float,
        public val ampPixelRatio: Float,
        public val v2ActivePixelRatio: Float,
        public val v2SaturatedPixelRatio: Float,
        public val v2NeutralPixelRatio: Float,
        public val meanV2LockWeight: Float,
    )

    public data class AutoColorHaloMetrics(
        public val status: Int,
        public val haloRisk: Float,
        public val whiteTextDensity: Float,
        public val chromaCollisionDensity: Float,
        public val ledScreenLikelihood: Float,
    ) {
        /**
         * Status is left out of the array, and position carries the meaning: index 0 is haloRisk,
         * 1 whiteTextDensity, 2 chromaCollisionDensity, 3 ledScreenLikelihood.
         */
        public fun toFloatArray(): FloatArray = floatArrayOf(
            haloRisk,
            whiteTextDensity,
            chromaCollisionDensity,
            ledScreenLikelihood,
        )
    }

    public data class AutoColorChromaClampResult60(
        public val status: Int,
        public val params60: FloatArray,
        public val diagnostics: AutoColorChromaClampDiagnostics60,
    )

}
