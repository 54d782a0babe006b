/*
 * Holds the per-rule outcome of a safety pass as five flags, plus the ordered names of the rules
 * that fired. fromFlags rebuilds the same structure from an integer array whose positions 0 to 4
 * follow the pipeline order of ChromaAutoColorSafety.validate.
 */
package cn.garleria.sdk

/**
 * Diagnostics emitted by the safety engine.
 */
data class ChromaAutoColorSafetyDiagnostics(
    val hardRangeClampApplied: Boolean,
    val highlightClipProtection: Boolean,
    val shadowCrushProtection: Boolean,
    val skinToneProtection: Boolean,
    val stepQuantisationApplied: Boolean,
    val appliedRules: List<String>,
) {
    companion object {
        /** Construct from a flag array of at least 5 entries (non-zero means applied). */
        fun fromFlags(values: IntArray): ChromaAutoColorSafetyDiagnostics {
            // Fewer than five entries throws IllegalArgumentException. Entries past index 4 are
            // ignored.
            require(values.size >= ChromaAutoColorSafety.SAFETY_FLAG_COUNT) {
                "safety flag array must be at least ${ChromaAutoColorSafety.SAFETY_FLAG_COUNT} entries"
            }
            // Names are added in the same order validate uses, so a flag array gives the same
            // appliedRules list that validate would build for those flags.
            val rules = mutableListOf<String>()
            if (values[0] != 0) rules.add(ChromaAutoColorSafety.RULE_HARD_RANGE_CLAMP)
            if (values[1] != 0) rules.add(ChromaAutoColorSafety.RULE_HIGHLIGHT_CLIP_PROTECTION)
            if (values[2] != 0) rules.add(ChromaAutoColorSafety.RULE_SHADOW_CRUSH_PROTECTION)
            if (values[3] != 0) rules.add(ChromaAutoColorSafety.RULE_SKIN_TONE_PROTECTION)
            if (values[4] != 0) rules.add(ChromaAutoColorSafety.RULE_STEP_QUANTISATION)
            return ChromaAutoColorSafetyDiagnostics(
                hardRangeClampApplied = values[0] != 0,
                highlightClipProtection = values[1] != 0,
                shadowCrushProtection = values[2] != 0,
                skinToneProtection = values[3] != 0,
                stepQuantisationApplied = values[4] != 0,
                appliedRules = rules.toList(),
            )
        }
    }
}
