/*
 * Formats diagnostic values as short display strings, with "n/a" standing for any missing value,
 * including a null boolean and an empty string.
 */
package cn.garleria.sdk

object ChromaDiagnosticLabels {

    fun dimensionsLabel(width: Int, height: Int): String = "$width x $height"

    fun booleanLabel(value: Boolean): String = if (value) "yes" else "no"

    /**
     * Null gives "n/a", true gives "yes" and false gives "no".
     */
    fun optionalBooleanLabel(value: Boolean?): String = value?.let(::booleanLabel) ?: notAvailableLabel()

    fun presenceLabel(value: Boolean): String = if (value) "present" else "absent"

    fun ifEmptyLabel(value: String): String = value.ifEmpty { notAvailableLabel() }

    fun notAvailableLabel(): String = "n/a"
}
