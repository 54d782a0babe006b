/*
 * Provides two helpers for automatic color parameters: one multiplies every numeric adjustment,
 * including each per-band HSL list entry, by a single strength factor, and the other writes a
 * parameter set onto a ChromaSmokeControlState.State. Tone curves pass through both unchanged. The
 * two can be chained: scale first, then write the result into a state.
 */
package cn.garleria.sdk.beauty

import cn.garleria.sdk.ChromaAutoColorParams40
import cn.garleria.sdk.ChromaSmokeControlState

/**
 * Values are not clamped, so a strength above 1 can push them past their original range. For
 * example, exposure 0.8 at strength 0.5 becomes 0.4, and strength 0 zeroes every scaled field.
 * Band lists keep their length, and toneCurves is reused as-is.
 */
fun scaleAutoColorParams40(params: ChromaAutoColorParams40, strength: Float): ChromaAutoColorParams40 =
    ChromaAutoColorParams40(
        exposure = params.exposure * strength,
        contrast = params.contrast * strength,
        highlights = params.highlights * strength,
        shadows = params.shadows * strength,
        whites = params.whites * strength,
        blacks = params.blacks * strength,
        temperature = params.temperature * strength,
        tint = params.tint * strength,
        vibrance = params.vibrance * strength,
        saturation = params.saturation * strength,
        texture = params.texture * strength,
        clarity = params.clarity * strength,
        dehaze = params.dehaze * strength,
        hslSaturationAll = params.hslSaturationAll * strength,
        hslLightnessAll = params.hslLightnessAll * strength,
        hslBandHue = params.hslBandHue.map { it * strength },
        hslBandSaturation = params.hslBandSaturation.map { it * strength },
        hslBandLightness = params.hslBandLightness.map { it * strength },
        vignette = params.vignette * strength,
        toneCurves = params.toneCurves,
    )

/**
 * Only the listed fields are replaced through copy, and every other state field is kept. The names
 * differ in two places: hslSaturationAll feeds hslSaturation and hslLightnessAll feeds
 * hslLightness.
 */
fun applyAutoColorParams40ToState(
    state: ChromaSmokeControlState.State,
    params: ChromaAutoColorParams40,
): ChromaSmokeControlState.State =
    state.copy(
        exposure = params.exposure,
        highlights = params.highlights,
        shadows = params.shadows,
        whites = params.whites,
        blacks = params.blacks,
        contrast = params.contrast,
        saturation = params.saturation,
        vibrance = params.vibrance,
        temperature = params.temperature,
        tint = params.tint,
        texture = params.texture,
        clarity = params.clarity,
        dehaze = params.dehaze,
        vignette = params.vignette,
        hslSaturation = params.hslSaturationAll,
        hslLightness = params.hslLightnessAll,
        hslBandHue = params.hslBandHue,
        hslBandSaturation = params.hslBandSaturation,
        hslBandLightness = params.hslBandLightness,
        toneCurves = params.toneCurves,
    )
