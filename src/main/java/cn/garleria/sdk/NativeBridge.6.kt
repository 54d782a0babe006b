package cn.garleria.sdk

object NativeBridge {

    /**
     * Each constant carries a fixed code, so reordering the constants does not change their codes.
     */
    enum class BitmapConfigKind(val code: Int) {
        Unknown(0),
        Argb8888(1),
        RgbaF16(2),
        Hardware(3)
    }

    data class AutoColorStrengthGateDiagnostics60(
        val fired: Boolean,
        val proba: Float,
        val threshold: Float,
        val alpha: Float,
        val lumaP99: Float,
        val brightRatio: Float,
        val sliderSum: Float,
        val hueRotationMax: Float
    )

    data class AutoColorStrengthGateResult60(
        val status: Int,
        val params60: FloatArray,
        val diagnostics: AutoColorStrengthGateDiagnostics60
    )

    data class AutoColorSafetyClampResult60(
        val status: Int,
        val params60: FloatArray,
        val diagnostics: AutoColorSafetyClampDiagnostics60
    )

    data class BoundaryDiagnostics(
        val ok: Boolean,
        val usedIccTransform: Boolean,
        val usedScalarFallback: Boolean,
        val unsupportedSource: Boolean
    )

    /**
     * Generated equals and hashCode compare the FloatArray fields by reference, so two LUTs with
     * identical values are not equal unless they share the same arrays.
     */
    data class FusedAutoColorLut(
        val lut3d: FloatArray,
        val dim3d: Int,
        val lut1d: FloatArray? = null,
        val dim1d: Int = 0,
        val shadowCapEnabled: Boolean = true,
        val shadowKneeLo: Float = 0.12f,
        val shadowKneeHi: Float = 0.72f,
        val shadowFloor: Float = 0.0f,
        val neutralCapLo: Float = 0.03f,
        val neutralCapHi: Float = 0.13f
    )
}
