package cn.garleria.sdk

object NativeBridge {

    data class AutoColorHighlightSafeToneDiagnostics60(
        val fired: Boolean,
        val brightRisk: Float,
        val transferFraction: Float,
        val exposureBefore: Float,
        val exposureAfter: Float,
        val shadowsBefore: Float,
        val shadowsAfter: Float,
        val contrastBefore: Float,
        val contrastAfter: Float,
    )

    /**
     * equals and hashCode compare params60 by array identity, so results with equal contents but
     * different arrays are not equal.
     */
    data class AutoColorHighlightSafeToneResult60(
        val status: Int,
        val params60: FloatArray,
        val diagnostics: AutoColorHighlightSafeToneDiagnostics60,
    )

    enum class AutoColorSafetyClampCategory(val code: Int) {
        /**
         * Fallback for unlisted codes. Codes must stay distinct, because fromCode returns the
         * first match.
         */
        Unclassified(-1),
        Underexposed(0),
        Overexposed(1),
        HighContrast(2),
        LowContrastHazy(3),
        BlueDominant(4),
        GreenDominant(5),
        WarmDominant(6),
        PortraitSkin(7);

        companion object {
            /** Maps a native category code to its entry; unknown codes become [Unclassified]. */
            internal fun fromCode(code: Int): AutoColorSafetyClampCategory =
                entries.firstOrNull { it.code == code } ?: Unclassified
        }
    }

    data class AutoColorSafetyClampDiagnostics60(
        val stage1FloorsFired: Boolean,
        val stage2HcClarityFired: Boolean,
        val stage3HslLightnessCapFired: Boolean,
        val stage3RealSkyUsedProtectiveCaps: Boolean,
        val stage4HazySkyFired: Boolean,
        val stage5SkinHighlightFired: Boolean,
        val stage6VibranceRecoveryFired: Boolean,
        val stage7Category: AutoColorSafetyClampCategory,
        val stage7PriorFloorFired: Boolean,
        val stage8SaturationRecoveryFired: Boolean,
    ) {
        companion object {
            /**
             * One more than the highest index fromIntArray reads.
             */
            const val STAGE_FLAG_COUNT = 10

            /** Decodes the native stage flag array; index 7 holds the category code, the rest are flags. */
            internal fun fromIntArray(values: IntArray): AutoColorSafetyClampDiagnostics60 {
                // Shorter arrays throw IllegalArgumentException; entries past index 9 are ignored.
                require(values.size >= STAGE_FLAG_COUNT) {
                    "stage flag array must have at least $STAGE_FLAG_COUNT entries (got ${values.size})"
                }
                // Any nonzero value counts as fired. Index 7 is read as a category code rather
                // than a flag, so 0 there means Underexposed.
                return AutoColorSafetyClampDiagnostics60(
                    stage1FloorsFired = values[0] != 0,
                    stage2HcClarityFired = values[1] != 0,
                    stage3HslLightnessCapFired = values[2] != 0,
                    stage3RealSkyUsedProtectiveCaps = values[3] != 0,
                    stage4HazySkyFired = values[4] != 0,
                    stage5SkinHighlightFired = values[5] != 0,
                    stage6VibranceRecoveryFired = values[6] != 0,
                    stage7Category = AutoColorSafetyClampCategory.fromCode(values[7]),
                    stage7PriorFloorFired = values[8] != 0,
                    stage8SaturationRecoveryFired = values[9] != 0,
                )
            }
        }
    }
}
