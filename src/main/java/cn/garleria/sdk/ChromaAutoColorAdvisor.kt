@file:JvmName("ChromaAutoColorAdvisorKt")

package cn.garleria.sdk

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

/**
 * Kotlin facade that ties the four runtimes together:
 *  1. Native pipeline context computation (always local, fast).
 *  2. Local predictor (IDENTITY / MEAN_PRESET, or ON_DEVICE_CNN when loaded).
 *  3. Cloud VLM predictor ([ChromaAutoColorEngine], CLOUD_VLM mode only).
 *  4. Native safety validation (always local, executed on the predicted params).
 *
 * Threading: [advise] is synchronous and intended to be called from a background
 * thread (the native context probe is O(N) on pixel count). [adviseCloud] is a
 * suspending function that delegates to the cloud engine.
 */
public class ChromaAutoColorAdvisor(
    private val identityPredictor: ChromaOnDeviceCnnPredictor = IdentityPredictor(),
    private val meanPresetPredictor: ChromaOnDeviceCnnPredictor = MeanPresetPredictor(),
    /**
     * Optional on-device predictor. When provided, ON_DEVICE_CNN mode
     * dispatches here. On dispatch failure it falls back to
     * [meanPresetPredictor] so the caller always gets an editable result.
     */
    private val onDeviceCnnPredictor: ChromaOnDeviceCnnPredictor? = null,
    private val cloudEngine: ChromaAutoColorEngine? = null,
    private val nativeBridge: ChromaAutoColorEngine.AutoColorNativeBridge = DefaultNativeBridge,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /**
     * Telemetry sink. Defaults to [NoopChromaAutoColorTelemetrySink].
     *
     * An event is recorded after every [advise] / [adviseCloud] call so success
     * and failure paths are equally observable.
     */
    internal val telemetrySink: ChromaAutoColorTelemetrySink = NoopChromaAutoColorTelemetrySink,
) {
    /**
     * Local advise path. Runtime predictor / safety faults are wrapped in a [Result].
     *
     * @param bitmap source ARGB_8888 bitmap. Required.
     * @param mode requested mode. CLOUD_VLM is rejected here -- use [adviseCloud].
     */
    public fun advise(
        bitmap: Bitmap,
        mode: ChromaAutoColorMode,
        /**
         * When true, in ON_DEVICE_CNN mode, and the [OnnxAutoColorPredictor] exposes a
         * pre-HighlightProtector snapshot (see [OnnxAutoColorPredictor.lastStageDiagnostics]),
         * validate that 60-float vector instead of the predicted params.
         * Default false.
         */
        bypassHighlightProtector: Boolean = false,
    ): Result<ChromaAutoColorAdviceExtended> {
        // Taken before runCatching so a failed call still reports a duration to telemetry.
        val startMs = clock()
        // Everything inside becomes a Result.failure instead of a throw: the non-ARGB_8888 and
        // zero-size checks, native faults, and predictor failures rethrown by getOrThrow.
        val result = runCatching {
            val tConvStart = clock()
            // The full bitmap is converted first, then resampled. For example, 4000x3000 gives
            // scale 0.128 and a 512x384 analysis image. The context and predictors only ever see
            // the analysis size.
            val (rgbSrgb, width, height) = downscaleRgbForAnalysis(
                bitmapToRgbSrgbFloat(bitmap),
                bitmap.width,
                bitmap.height,
                ANALYSIS_MAX_EDGE_PX,
            )
            val tConvEnd = clock()
            // The context is computed on the downscaled pixels, so percentiles and ratios describe
            // the analysis image, not the source bitmap.
            val context = nativeBridge.computeContext(rgbSrgb, width, height)
            val tCtxEnd = clock()
            val imageStats = imageStatsFromContext(context)
            // CLOUD_VLM throws inside dispatchLocal and surfaces here as a failed Result.
            val (predictedParams, predictorTag) = dispatchLocal(mode, rgbSrgb, width, height, imageStats)
            val tPredEnd = clock()
            logAndroidSafely {
                Log.i(
                    ADVISOR_TAG,
                    "timing src=${bitmap.width}x${bitmap.height} analysis=${width}x${height}: " +
                        "toFloat=${tConvEnd - tConvStart}ms " +
                        "context=${tCtxEnd - tConvEnd}ms " +
                        "dispatch=${tPredEnd - tCtxEnd}ms",
                )
            }

            // Read after dispatch in every mode, so it holds whatever the ONNX predictor last
            // recorded. It is null when no predictor is attached or it is not an
            // OnnxAutoColorPredictor. It is also returned as stageDiagnostics.
            val ablationSource =
                (onDeviceCnnPredictor as? OnnxAutoColorPredictor)?.lastStageDiagnostics()
            // The bypass needs all three conditions. If the snapshot has no 60-float vector,
            // predictedParams is validated instead.
            val paramsForValidation =
                if (bypassHighlightProtector && mode == ChromaAutoColorMode.ON_DEVICE_CNN && ablationSource != null) {
                    ablationSource.paramsPreProtector60?.let {
                        ChromaAutoColorParams40.fromFloatArray60(it)
                    } ?: predictedParams
                } else {
                    predictedParams
                }

            // Native validation only sees the 13 basic fields. The remaining fields skip it and
            // are carried through by mergeBasic13.
            val (validated13, diagnostics) =
                nativeBridge.validateParams(paramsForValidation.toBasic13(), context)
            // Merged onto paramsForValidation, so under the bypass the non-basic fields also come
            // from the pre-protector snapshot.
            val validated40 = mergeBasic13(paramsForValidation, validated13)

            // Latency stops here, before the result is built and telemetry is emitted.
            val logLatencyMs = clock() - startMs
            logAndroidSafely {
                val rulesCsv = diagnostics.appliedRules.joinToString(",")
                Log.i(ADVISOR_TAG, "mode=$mode predictor=$predictorTag latency=${logLatencyMs}ms rules=$rulesCsv")
            }

            // params13 is taken from the merged params40, so it matches the 13 clamped values.
            ChromaAutoColorAdviceExtended(
                params40 = validated40,
                params13 = validated40.toBasic13(),
                mode = mode,
                safety = diagnostics,
                context = context,
                predictorTag = predictorTag,
                latencyMs = logLatencyMs,
                stageDiagnostics = ablationSource,
            )
        }
        // Outside runCatching so both outcomes are recorded exactly once per call.
        emitTelemetry(mode, startMs, bitmap.width, bitmap.height, result)
        return result
    }

    /**
     * Cloud advise path. Only callable for [ChromaAutoColorMode.CLOUD_VLM].
     * The caller MUST gate this behind explicit user consent at the UI layer.
     */
    public suspend fun adviseCloud(bitmap: Bitmap): Result<ChromaAutoColorAdviceExtended> {
        val startMs = clock()
        val engine = cloudEngine
        // Fails before the bitmap is read, but still emits a CLOUD_VLM failure event.
        if (engine == null) {
            val fail = Result.failure<ChromaAutoColorAdviceExtended>(
                ChromaAutoColorException(
                    "AI 智能调色 (CLOUD_VLM) 不可用：未配置 BIGMODEL_API_KEY，请走 IDENTITY / MEAN_PRESET / ON_DEVICE_CNN 模式",
                ),
            )
            emitTelemetry(ChromaAutoColorMode.CLOUD_VLM, startMs, bitmap.width, bitmap.height, fail)
            return fail
        }
        // The cloud engine receives the full-size bitmap; the analysis downscale only applies to
        // advise.
        val cloudResult = engine.predictParams(bitmap)
        val latencyMs = clock() - startMs
        // Only the 13 basic fields are filled; the other fields keep their constructor defaults.
        // The native bridge is not called here, so safety and context are whatever the engine
        // returned.
        val result = cloudResult.map { prediction ->
            ChromaAutoColorAdviceExtended(
                params40 = ChromaAutoColorParams40(
                    exposure = prediction.params.exposure,
                    contrast = prediction.params.contrast,
                    highlights = prediction.params.highlights,
                    shadows = prediction.params.shadows,
                    whites = prediction.params.whites,
                    blacks = prediction.params.blacks,
                    temperature = prediction.params.temperature,
                    tint = prediction.params.tint,
                    vibrance = prediction.params.vibrance,
                    saturation = prediction.params.saturation,
                    texture = prediction.params.texture,
                    clarity = prediction.params.clarity,
                    dehaze = prediction.params.dehaze,
                ),
                params13 = prediction.params,
                mode = ChromaAutoColorMode.CLOUD_VLM,
                safety = prediction.safety,
                context = prediction.context,
                predictorTag = "cloud:${prediction.vlmModel}",
                latencyMs = latencyMs,
            )
        }
        emitTelemetry(ChromaAutoColorMode.CLOUD_VLM, startMs, bitmap.width, bitmap.height, result)
        return result
    }

    /**
     * Dispatch to the correct local predictor. Only called for non-cloud modes.
     */
    internal fun dispatchLocal(
        mode: ChromaAutoColorMode,
        rgbSrgb: FloatArray,
        width: Int,
        height: Int,
        imageStats: FloatArray,
    ): Pair<ChromaAutoColorParams40, String> = when (mode) {
        // No fallback for these modes: a predictor failure propagates and becomes advise's failed
        // Result.
        ChromaAutoColorMode.IDENTITY -> identityPredictor.predict(rgbSrgb, width, height, imageStats).getOrThrow() to identityPredictor.tag
        ChromaAutoColorMode.MEAN_PRESET -> meanPresetPredictor.predict(rgbSrgb, width, height, imageStats).getOrThrow() to meanPresetPredictor.tag
        ChromaAutoColorMode.ON_DEVICE_CNN -> dispatchCnn(rgbSrgb, width, height, imageStats)
        ChromaAutoColorMode.CLOUD_VLM -> throw ChromaAutoColorException(
            "AI 智能调色内部错误：CLOUD_VLM 模式请使用 ChromaAutoColorAdvisor.adviseCloud(...)，不要走同步路径",
        )
    }

    /**
     * Attempt the on-device CNN predictor. On a failed result fall back to
     * [meanPresetPredictor] and tag the result so callers can distinguish.
     */
    private fun dispatchCnn(
        rgbSrgb: FloatArray,
        width: Int,
        height: Int,
        imageStats: FloatArray,
    ): Pair<ChromaAutoColorParams40, String> {
        val predictor = onDeviceCnnPredictor
        if (predictor == null) {
            // No on-device model attached; fall back to MEAN_PRESET.
            val params = meanPresetPredictor.predict(rgbSrgb, width, height, imageStats).getOrThrow()
            return params to "cnn_fallback_unavailable"
        }
        // A failed CNN result falls back; a thrown exception is not caught here and fails advise
        // instead.
        val result = predictor.predict(rgbSrgb, width, height, imageStats)
        val failure = result.exceptionOrNull()
        if (failure != null) {
            // Fallback path. We never throw out of the public advise call.
            val params = meanPresetPredictor.predict(rgbSrgb, width, height, imageStats).getOrThrow()
            // The tag carries the exception class, e.g. "cnn_fallback_IllegalStateException". It
            // is "cnn_fallback_unknown" when the class has no simple name.
            val reason = failure::class.simpleName ?: "unknown"
            logAndroidSafely {
                Log.w(ADVISOR_TAG, "ON_DEVICE_CNN fell back to MEAN_PRESET: $reason")
            }
            return params to "cnn_fallback_$reason"
        }
        val params = result.getOrThrow()
        return params to predictor.tag
    }

    /** Internal accessor used by tests to exercise [mergeBasic13]. */
    internal fun mergeBasic13ForTest(wide: ChromaAutoColorParams40, clamped: ChromaAutoColorParams): ChromaAutoColorParams40 = mergeBasic13(wide, clamped)

    /**
     * Copies the 13 basic fields from the clamped validation result while
     * preserving every other field of the original predicted [wide] params.
     */
    private fun mergeBasic13(
        wide: ChromaAutoColorParams40,
        clamped: ChromaAutoColorParams,
    ): ChromaAutoColorParams40 {
        // copy keeps every field outside the basic 13 unchanged.
        return wide.copy(
            exposure = clamped.exposure,
            contrast = clamped.contrast,
            highlights = clamped.highlights,
            shadows = clamped.shadows,
            whites = clamped.whites,
            blacks = clamped.blacks,
            temperature = clamped.temperature,
            tint = clamped.tint,
            vibrance = clamped.vibrance,
            saturation = clamped.saturation,
            texture = clamped.texture,
            clarity = clamped.clarity,
            dehaze = clamped.dehaze,
        )
    }

    @Throws(ChromaAutoColorException::class)
    private fun bitmapToRgbSrgbFloat(bitmap: Bitmap): FloatArray {
        // Other configs are rejected before any pixels are read.
        if (bitmap.config != Bitmap.Config.ARGB_8888) {
            throw ChromaAutoColorException(
                "AI 智能调色仅支持 ARGB_8888 位图（当前: ${bitmap.config}）",
            )
        }
        val width = bitmap.width
        val height = bitmap.height
        val pixelCount = width * height
        // Either dimension being 0 ends here rather than producing empty arrays for the native
        // probe.
        if (pixelCount == 0) {
            throw ChromaAutoColorException("AI 智能调色输入图像尺寸为 0")
        }
        val argb = IntArray(pixelCount)
        // Stride equals width, so rows are packed with no padding and pixel i sits at row i /
        // width.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        val rgb = FloatArray(pixelCount * 3)
        // Alpha is dropped and values stay sRGB-encoded in [0, 1]. For example, 0xFF8040C0 becomes
        // R=128/255≈0.502, G=64/255≈0.251, B=192/255≈0.753.
        for (i in 0 until pixelCount) {
            val pixel = argb[i]
            val base = i * 3
            rgb[base] = (pixel shr 16 and 0xFF) / 255f       // R
            rgb[base + 1] = (pixel shr 8 and 0xFF) / 255f    // G
            rgb[base + 2] = (pixel and 0xFF) / 255f          // B
        }
        return rgb
    }

    /**
     * Builds the 12-element image-stats vector from the native probe's
     * [ChromaAutoColorContext].
     *
     * Layout:
     *   [0..4] luminance percentiles p1/p5/p50/p95/p99
     *   [5]    average luma
     *   [6..8] gray-world linear R/G/B (0 when missing)
     *   [9..11] skin/sky/foliage ratios
     */
    private fun imageStatsFromContext(context: ChromaAutoColorContext): FloatArray {
        // Index order is the contract the predictors read imageStats by; reordering changes their
        // input.
        val out = FloatArray(OnnxAutoColorPredictor.CNN_STATS_FEATURE_COUNT)
        out[0] = context.histogramP1
        out[1] = context.histogramP5
        out[2] = context.histogramP50
        out[3] = context.histogramP95
        out[4] = context.histogramP99
        out[5] = context.averageLuma
        // A shorter gray-world array yields 0 for the missing channels instead of throwing.
        out[6] = context.grayWorldRgbLinear.getOrElse(0) { 0f }
        out[7] = context.grayWorldRgbLinear.getOrElse(1) { 0f }
        out[8] = context.grayWorldRgbLinear.getOrElse(2) { 0f }
        out[9] = context.skinPixelRatio
        out[10] = context.skyPixelRatio
        out[11] = context.foliagePixelRatio
        return out
    }

    /**
     * Builds a [ChromaAutoColorTelemetryEvent] from the [advise] / [adviseCloud]
     * inputs and outcome and forwards it to [telemetrySink]. Runtime exceptions
     * from the sink are swallowed so telemetry never affects the user-facing path.
     *
     * Consent gating: the caller MUST verify that analytics consent is granted
     * before passing a non-noop sink; this method does not check consent.
     */
    private fun emitTelemetry(
        mode: ChromaAutoColorMode,
        startMs: Long,
        imageWidth: Int,
        imageHeight: Int,
        result: Result<ChromaAutoColorAdviceExtended>,
    ) {
        val nowMs = clock()
        val durationMs = nowMs - startMs
        // Success events use the advice's own latencyMs; failure events use durationMs measured up
        // to this point.
        val failure = result.exceptionOrNull()
        val event = if (failure == null) {
            val value = result.getOrThrow()
            ChromaAutoColorTelemetryEvent.success(
                clockMs = nowMs,
                mode = mode,
                predictorTag = value.predictorTag,
                latencyMs = value.latencyMs,
                safetyRules = value.safety.appliedRules,
                imageWidth = imageWidth,
                imageHeight = imageHeight,
            )
        } else {
            // Reason for ChromaAutoColorException; other Throwables fall back to message.
            val code = (failure as? ChromaAutoColorException)?.reason
                ?: failure.message
                ?: ChromaAutoColorException.INTERNAL
            ChromaAutoColorTelemetryEvent.failure(
                clockMs = nowMs,
                mode = mode,
                latencyMs = durationMs,
                failureReason = code,
                imageWidth = imageWidth,
                imageHeight = imageHeight,
            )
        }
        // Never let a sink failure crash the advise call.
        try {
            // Only RuntimeException from the sink is swallowed; other Throwables still propagate
            // out of advise/adviseCloud.
            telemetrySink.record(event)
        } catch (e: RuntimeException) {
        }
    }

    private object DefaultNativeBridge : ChromaAutoColorEngine.AutoColorNativeBridge {
        override fun computeContext(
            rgbSrgb: FloatArray,
            width: Int,
            height: Int,
        ): ChromaAutoColorContext = NativeBridge.computeAutoColorContext(rgbSrgb, width, height)

        override fun validateParams(
            paramsIn: ChromaAutoColorParams,
            context: ChromaAutoColorContext,
        ): Pair<ChromaAutoColorParams, ChromaAutoColorSafetyDiagnostics> = NativeBridge.validateAutoColorParams(paramsIn, context)
    }

    public companion object {
        private const val ADVISOR_TAG: String = "chroma-auto-advisor"

        /**
         * Convenience factory that wires the on-device ONNX predictor and the
         * cloud engine in one place.
         *
         * @param context any Android [Context], used to load the ONNX asset.
         * @param telemetrySink optional analytics sink. Defaults to no-op.
         */
        public fun create(
            context: Context,
            telemetrySink: ChromaAutoColorTelemetrySink = NoopChromaAutoColorTelemetrySink,
        ): ChromaAutoColorAdvisor = ChromaAutoColorAdvisor(
            onDeviceCnnPredictor = OnnxAutoColorPredictor.fromAsset(context),
            cloudEngine = ChromaAutoColorEngine.fromBuildConfig(),
            telemetrySink = telemetrySink,
        )
    }
}

// Longest edge, in pixels, of the RGB image fed to the native context probe
// and the local predictors.
internal const val ANALYSIS_MAX_EDGE_PX = 512

/**
 * Downscales a flat `[H, W, 3]` RGB float array so that its longest edge is at
 * most [maxEdgePx], using a bilinear resample. Returns the array together with
 * its width and height; inputs already within the limit are returned unchanged.
 */
internal fun downscaleRgbForAnalysis(
    rgb: FloatArray,
    width: Int,
    height: Int,
    maxEdgePx: Int,
): Triple<FloatArray, Int, Int> {
    val longEdge = maxOf(width, height)
    // Returns the same array instance, not a copy, when no resize is needed.
    if (longEdge <= maxEdgePx) {
        return Triple(rgb, width, height)
    }
    // For example, 1000x600 gives scale 0.512 and 512x307, truncated from 307.2.
    val scale = maxEdgePx.toDouble() / longEdge
    val targetW = (width * scale).toInt().coerceAtLeast(1)
    // Truncation can reach 0 for extreme aspect ratios; 10000x5 gives 0.256 → 1.
    val targetH = (height * scale).toInt().coerceAtLeast(1)
    return Triple(
        OnnxAutoColorPredictor.bilinearResizeRgb(rgb, width, height, targetW, targetH),
        targetW,
        targetH,
    )
}

/**
 * Logging wrapper that silently swallows the [RuntimeException] thrown when
 * Android `android.util.Log` is not mocked (unit-test environment).
 */
internal inline fun logAndroidSafely(block: () -> Unit) {
    try {
        // Being inline, this also swallows a RuntimeException thrown while building the message
        // inside block, not only one from Log.
        block()
    } catch (e: RuntimeException) {
        // Test environment: android.util.Log not mocked. Silently drop the log.
    }
}
