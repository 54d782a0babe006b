/*
 * Groups a master curve with separate red, green and blue curves behind one enabled switch.
 * isIdentity reports no effect when the switch is off, whatever the curves hold.
 */
package cn.garleria.sdk

/**
 * Master and per-channel tone curves used by Custom RGB mode.
 *
 * A disabled set is treated as identity.
 */
data class ChromaToneCurveSet(
    val enabled: Boolean = false,
    val master: ChromaToneCurve = ChromaToneCurve.identity(),
    val r: ChromaToneCurve = ChromaToneCurve.identity(),
    val g: ChromaToneCurve = ChromaToneCurve.identity(),
    val b: ChromaToneCurve = ChromaToneCurve.identity(),
) {
    /**
     * True when the set is disabled, or when all four curves are exact identities.
     */
    val isIdentity: Boolean get() = !enabled || (
        master.isIdentity() &&
            r.isIdentity() &&
            g.isIdentity() &&
            b.isIdentity()
        )

    override fun toString(): String =
        "ChromaToneCurveSet(enabled=" + enabled + ", master=" + master + "" + r + "" + g + "" + b + ")"

    companion object {
        fun identity(): ChromaToneCurveSet = ChromaToneCurveSet()

        /**
         * Master only, with channels at identity. Raising the slope between x 0.25 and 0.75 from 1
         * to 1.8 steepens the midtones.
         */
        fun masterStrongScurve(): ChromaToneCurveSet = ChromaToneCurveSet(
            enabled = true,
            master = ChromaToneCurve(0f, 0.05f, 0.50f, 0.95f, 1f),
        )

        /**
         * Master only. The slope between 0.25 and 0.75 drops to 0.2, which flattens the midtones.
         */
        fun masterStrongInverseScurve(): ChromaToneCurveSet = ChromaToneCurveSet(
            enabled = true,
            master = ChromaToneCurve(0f, 0.45f, 0.50f, 0.55f, 1f),
        )

        /**
         * Master only. The midpoint is lifted from 0.5 to 0.75 while the endpoints stay at 0 and
         * 1.
         */
        fun masterMidLift(): ChromaToneCurveSet = ChromaToneCurveSet(
            enabled = true,
            master = ChromaToneCurve(0f, 0.45f, 0.75f, 0.95f, 1f),
        )

        /**
         * Master only. Black is raised to 0.20 and white lowered to 0.85, which narrows the output
         * range.
         */
        fun fadedFilm(): ChromaToneCurveSet = ChromaToneCurveSet(
            enabled = true,
            master = ChromaToneCurve(0.20f, 0.36f, 0.52f, 0.69f, 0.85f),
        )
    }
}
