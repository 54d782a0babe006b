package cn.garleria.sdk

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.io.IOException
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import org.json.JSONException
import org.json.JSONObject

/**
 * `ONNX Runtime Android` inference adapter for the Auto Color
 * Predictor.
 *
 * Pipeline:
 *
 *   1. alpha already dropped by the caller,
 *   2. aspect-preserving short-edge 240 → bilinear resize,
 *   3. centre-crop to 224×224,
 *   4. ImageNet mean/std normalisation,
 *   5. NCHW layout, batch=1, plus a 12-D image-stats input,
 *   6. the first output row is decoded as a 40-D or 60-D slider
 *      vector, as declared by the manifest `head_dim`.
 *
 * Any failure during inference is returned as [Result.failure].
 */
class OnnxAutoColorPredictor private constructor(
    private val sessionHandle: Any?, // OrtSession
    private val environmentHandle: Any?, // OrtEnvironment
    /** Resolved checkpoint tag (e.g. `v2_1000_30ep`). */
    private val checkpointTag: String,
    /** Manifest-driven input binding for the image tensor. */
    private val inputImageName: String,
    /** Manifest-driven input binding for the stats tensor. */
    private val inputStatsName: String,
    /** Manifest-declared output name. */
    private val outputName: String,
    /**
     * Manifest-declared head dimensionality. The decoder path is
     * selected by this field, not by the output-tensor length.
     */
    private val headDim: Int,
    /**
     * Manifest-declared safety regime. When it equals
     * [SAFETY_REGIME_PREFERENCE_NO_COLOR_RECOVERY] the haze boost
     * and dominant-colour boost run on the 60-D path, and the safety
     * clamp is told to apply the no-colour-recovery preference.
     */
    private val safetyRegime: String = "",
) : ChromaOnDeviceCnnPredictor {

    /**
     * For the default checkpoint tag this is "cnn:v2_1000_30ep".
     */
    override val tag: String = "cnn:$checkpointTag"

    /** Computed once at construction so the hot path is a single boolean branch. */
    private val preferenceNoColorRecovery: Boolean =
        safetyRegime == SAFETY_REGIME_PREFERENCE_NO_COLOR_RECOVERY

    /**
     * @param rgbSrgb interleaved sRGB float buffer (length = W*H*3) in
     *   [0.0, 1.0]; **alpha already dropped**.
     * @param width  source image width in pixels.
     * @param height source image height in pixels.
     * @param imageStats not used; the stats tensor is computed from
     *   [rgbSrgb] by [computeCnnImageStats].
     */
    override fun predict(
        rgbSrgb: FloatArray,
        width: Int,
        height: Int,
        imageStats: FloatArray,
    ): Result<ChromaAutoColorParams40> = runCatching {
        // A failed require throws inside runCatching, so bad dimensions or a bad length come back
        // as Result.failure, not as an exception.
        require(width > 0 && height > 0) { "width/height must be > 0" }
        require(rgbSrgb.size == width * height * 3) {
            "rgbSrgb length (${rgbSrgb.size}) must be width * height * 3 = ${width * height * 3}"
        }
        val tensor = preprocessImageForCnn(rgbSrgb, width, height)
        // Stats are computed from the original RGB buffer rather than
        // taken from the caller.
        val resolvedStats: FloatArray = computeCnnImageStats(rgbSrgb, width, height)
        val statsBuffer = FloatBuffer.wrap(resolvedStats)
        // A null or wrong-typed handle throws here, and runCatching reports it as Result.failure.
        val env = environmentHandle as OrtEnvironment
        val session = sessionHandle as OrtSession

        // Shape [1, 3, 224, 224] is 150,528 floats, which must equal the length produced by
        // preprocessImageForCnn.
        val imageTensor = OnnxTensor.createTensor(
            env,
            FloatBuffer.wrap(tensor),
            longArrayOf(1, 3, CNN_INPUT_SIZE.toLong(), CNN_INPUT_SIZE.toLong()),
        )
        // Shape [1, 12] must match the 12 values returned by computeCnnImageStats.
        val statsTensor = OnnxTensor.createTensor(
            env,
            statsBuffer,
            longArrayOf(1, CNN_STATS_FEATURE_COUNT.toLong()),
        )
        // Nested use closes the result and both input tensors after the run, even when run or the
        // cast throws. runCatching then turns the throw into Result.failure.
        val rawParams = imageTensor.use { image ->
            statsTensor.use { stats ->
                session.run(
                    mapOf(
                        inputImageName to image,
                        inputStatsName to stats,
                    ),
                ).use { result ->
                    // The head emits a `[N][dim]` array; take the first row.
                    val outputTensor = result[0] as OnnxTensor
                    @Suppress("UNCHECKED_CAST")
                    val values = (outputTensor.value as Array<FloatArray>)[0].copyOf()
                    values
                }
            }
        }
        // The manifest declares which head this model carries; a
        // length mismatch is refused rather than decoded.
        require(rawParams.size == headDim) {
            "ONNX returned ${rawParams.size} values, manifest declared " +
                "head_dim=$headDim (checkpoint=$checkpointTag); refusing to " +
                "decode a shape-mismatched output"
        }
        // fromAsset only builds predictors with head_dim 40 or 60. The else branch still turns any
        // other value into Result.failure through error().
        when (headDim) {
            60 -> {
                // Strength gate runs before the safety clamp and the
                // highlight protector.
                val gated = NativeBridge.strengthGateAutoColorParams60(
                    rawParams,
                    resolvedStats,
                )
                // Status 0 means the native stage succeeded. Any other status keeps the raw CNN
                // output, so a failing gate gives ungated parameters instead of failing the whole
                // prediction.
                val afterGate = if (gated.status == 0) {
                    gated.params60
                } else {
                    // Log is wrapped because a plain-JVM stub of android.util.Log can throw
                    // RuntimeException, and logging must never abort the prediction. The same
                    // guard recurs below.
                    try {
                        Log.w(
                            TAG,
                            "strengthGateAutoColorParams60 returned " +
                                "${gated.status}; continuing with raw CNN output " +
                                "(checkpoint=$checkpointTag)",
                        )
                    } catch (ignored: RuntimeException) {
                        // JVM stub for android.util.Log — swallow.
                    }
                    rawParams
                }
                // Saturation safety clamp using input-image features and
                // the input colourfulness.
                val clamped = NativeBridge.safetyClampAutoColorParams60(
                    afterGate,
                    resolvedStats,
                    preferenceNoColorRecovery,
                    computeColorfulnessSrgb(rgbSrgb, width, height),
                )
                // A failed clamp falls back to its own input: the gate output, or the raw output
                // when the gate also failed.
                val afterClamp =
                    if (clamped.status == 0) {
                        clamped.params60
                    } else {
                        try {
                            Log.w(
                                TAG,
                                "safetyClampAutoColorParams60 returned " +
                                    "${clamped.status}; continuing with pre-clamp output " +
                                    "(checkpoint=$checkpointTag)",
                            )
                        } catch (ignored: RuntimeException) {
                            // JVM stub — swallow.
                        }
                        afterGate
                    }
                // 128² sRGB buffer shared by the halo metrics and the
                // dominant-colour boost.
                val srgb128 = bilinearResizeRgb(
                    src = rgbSrgb,
                    srcW = width,
                    srcH = height,
                    dstW = 128,
                    dstH = 128,
                )
                val haloMetrics = NativeBridge.computeAutoColorHaloMetrics(
                    srgb128,
                    128,
                    128,
                )
                val protected_ = if (haloMetrics.status == 0) {
                    NativeBridge.highlightProtectAutoColorParams60(afterClamp, haloMetrics)
                } else {
                    try {
                        Log.w(
                            TAG,
                            "computeAutoColorHaloMetrics returned " +
                                "${haloMetrics.status}; skipping HighlightProtector " +
                                "(checkpoint=$checkpointTag)",
                        )
                    } catch (ignored: RuntimeException) {
                        // JVM stub — swallow.
                    }
                    null
                }
                // A skipped protector (halo metrics failed, protected_ is null) and a failed
                // protector both fall back to the clamp output. Only the second case logs here,
                // because the first was already logged above.
                val afterProtected =
                    if (protected_ != null && protected_.status == 0) {
                        protected_.params60
                    } else {
                        if (protected_ != null) {
                            try {
                                Log.w(
                                    TAG,
                                    "highlightProtectAutoColorParams60 returned " +
                                        "${protected_.status}; continuing with pre-protector output " +
                                        "(checkpoint=$checkpointTag)",
                                )
                            } catch (ignored: RuntimeException) {
                                // JVM stub — swallow.
                            }
                        }
                        afterClamp
                    }
                // Haze boost runs after the highlight protector so it reads
                // the protector's output.
                var afterHazeBoost = afterProtected
                // The regime must match exactly, including case. Any other value, including the
                // empty default, skips both boosts.
                if (preferenceNoColorRecovery) {
                    val boostResult = ChromaHazeBoost.boost(
                        afterProtected,
                        resolvedStats,
                        if (haloMetrics.status == 0) haloMetrics.haloRisk else 0.0f,
                    )
                    if (boostResult.applied) {
                        try {
                            Log.i(
                                TAG,
                                "hazeBoost applied (checkpoint=$checkpointTag)",
                            )
                        } catch (ignored: RuntimeException) {
                            // JVM stub — swallow.
                        }
                    }
                    // The haze boost's params60 replaces the input whether or not it reports
                    // applied; the applied flag only decides whether the info line is logged.
                    afterHazeBoost = boostResult.params60
                }
                // Dominant-colour-aware recovery on the 128² buffer.
                val finalParams = if (preferenceNoColorRecovery) {
                    val domResult = ChromaDominantColor.boost(
                        afterHazeBoost,
                        srgb128,
                        128,
                        128,
                    )
                    if (domResult.bandIndex >= 0) {
                        try {
                            Log.i(
                                TAG,
                                "dominantColorBoost " +
                                    "band=${domResult.bandIndex} " +
                                    "coverage=${domResult.coverage} " +
                                    "strength=${domResult.strength} " +
                                    "skinFraction=${domResult.skinFraction} " +
                                    "(checkpoint=$checkpointTag)",
                            )
                        } catch (ignored: RuntimeException) {
                            // JVM stub — swallow.
                        }
                    }
                    // params60 is always taken here too; bandIndex >= 0 only decides whether band,
                    // coverage, strength and skin fraction are logged.
                    domResult.params60
                } else {
                    afterHazeBoost
                }
                // Stash the per-stage diagnostics for the capture path;
                // stages that returned a non-zero status are recorded as null.
                lastStageDiagnostics = ChromaAutoColorStageDiagnostics(
                    if (gated.status == 0) gated.diagnostics else null,
                    if (clamped.status == 0) clamped.diagnostics else null,
                    if (protected_ != null && protected_.status == 0) protected_.diagnostics else null,
                    if (haloMetrics.status == 0) haloMetrics else null,
                    afterClamp.copyOf(),
                    afterProtected.copyOf(),
                )
                ChromaAutoColorParams40.fromFloatArray60(finalParams)
            }
            40 -> {
                // The 40-D path bypasses every 60-D stage.
                lastStageDiagnostics = null
                ChromaAutoColorParams40.fromFloatArray(rawParams)
            }
            else -> error(
                "Unsupported head_dim=$headDim; expected 40 or 60"
            )
        }
    }

    /**
     * Stage diagnostics of the last 60-D [predict] call; `null`
     * after a 40-D call or before any call.
     */
    @Volatile
    private var lastStageDiagnostics: ChromaAutoColorStageDiagnostics? = null

    /**
     * Returns whatever the most recent 60-D or 40-D call stored. The field is volatile, so another
     * thread sees the latest reference. A call that fails before reaching the head_dim branch
     * leaves the previous value in place.
     */
    fun lastStageDiagnostics(): ChromaAutoColorStageDiagnostics? = lastStageDiagnostics

    companion object {
        private const val TAG = "chroma-cnn-predictor"

        /** Default bundled asset paths. Override on [fromAsset]. */
        const val DEFAULT_ASSET = "auto_color_predictor.onnx"
        const val DEFAULT_MANIFEST = "auto_color_predictor.onnx.manifest.json"

        /**
         * Full name of the ORT entry-point class. Used by both the
         * `Class.forName` probe and its log message.
         */
        private const val ORT_ENVIRONMENT_CLASS =
            "ai.onnxruntime.OrtEnvironment"

        /**
         * Build the predictor from the bundled
         * `auto_color_predictor.onnx` asset.
         *
         * Returns `null` (with a log line) if anything is wrong:
         * missing ORT runtime, missing asset, unsupported manifest
         * head_dim, or any failure while building the session.
         */
        fun fromAsset(
            context: Context,
            assetName: String = DEFAULT_ASSET,
            manifestName: String = DEFAULT_MANIFEST,
        ): OnnxAutoColorPredictor? {
            // Probe for ORT first, before any asset I/O.
            val ortMissing = ortRuntimeMissingReason()
            // The runtime probe runs before any asset I/O, so a missing library is reported as
            // such and fromAsset returns null without throwing.
            if (ortMissing != null) {
                Log.i(TAG, "OnnxAutoColorPredictor unavailable: $ortMissing")
                return null
            }
            // The asset is opened and closed here only to produce a clear reason;
            // tryConstructPredictor opens it again to read it.
            val assetMissing = assetUnavailableReason(context, assetName)
            if (assetMissing != null) {
                Log.i(TAG, "OnnxAutoColorPredictor unavailable: $assetMissing")
                return null
            }
            return tryConstructPredictor(context, assetName, manifestName)
        }

        /**
         * Builds the predictor from the bundled asset; on any failure
         * logs "OnnxAutoColorPredictor session construction failed"
         * and returns `null`.
         */
        private fun tryConstructPredictor(
            context: Context,
            assetName: String,
            manifestName: String,
        ): OnnxAutoColorPredictor? {
            try {
                // The whole model is read into memory, and the session is built from these bytes.
                val onnxBytes = context.assets.open(assetName).use { it.readBytes() }
                val manifest = readSidecarManifest(context, manifestName)
                val env = OrtEnvironment.getEnvironment()
                val session = createAcceleratedSession(env, onnxBytes)
                // Only the 40-D and 60-D decoders exist; refuse anything else.
                if (manifest.headDim != 40 && manifest.headDim != 60) {
                    Log.w(
                        TAG,
                        "OnnxAutoColorPredictor refusing manifest head_dim=" +
                            "${manifest.headDim}: expected 40 (v2) or 60; " +
                            "falling back to MEAN_PRESET",
                    )
                    session.close()
                    return null
                }
                Log.i(
                    TAG,
                    "OnnxAutoColorPredictor session ready: tag=${manifest.checkpointTag} " +
                        "head_dim=${manifest.headDim} band=${manifest.band} bytes=${onnxBytes.size}",
                )
                return OnnxAutoColorPredictor(
                    sessionHandle = session,
                    environmentHandle = env,
                    checkpointTag = manifest.checkpointTag,
                    inputImageName = manifest.inputImageName,
                    inputStatsName = manifest.inputStatsName,
                    outputName = manifest.outputName,
                    headDim = manifest.headDim,
                    safetyRegime = manifest.safetyRegime,
                )
            } catch (t: Throwable) {
                // Throwable (rather than Exception) so linkage errors
                // also reach the log + null-return path.
                Log.w(
                    TAG,
                    "OnnxAutoColorPredictor session construction failed: " +
                        "${t::class.simpleName}: ${t.message}",
                )
                return null
            }
        }

        /**
         * Builds the ONNX Runtime session, first with the XNNPACK
         * execution provider; if that throws, logs the cause and
         * retries with a plain optimised CPU session.
         */
        private fun createAcceleratedSession(
            env: OrtEnvironment,
            onnxBytes: ByteArray,
        ): OrtSession {
            // Thread count bounded to 2..4.
            val threads = Runtime.getRuntime().availableProcessors().coerceIn(2, 4)
            // Any throw from the XNNPACK attempt falls through to the plain CPU session with the
            // same thread count: 8 cores give 4 threads, and 1 core still gives 2.
            return runCatching {
                buildOptions(threads, useXnnpack = true).use { env.createSession(onnxBytes, it) }.also {
                    Log.i(TAG, "OnnxAutoColorPredictor using XNNPACK EP (threads=$threads)")
                }
            }.getOrElse { err ->
                Log.w(
                    TAG,
                    "XNNPACK EP unavailable (${err::class.simpleName}: ${err.message}); " +
                        "using optimised CPU session (threads=$threads)",
                )
                // A failure here is not caught locally; the Throwable catch in
                // tryConstructPredictor turns it into null.
                buildOptions(threads, useXnnpack = false).use { env.createSession(onnxBytes, it) }
            }
        }

        private fun buildOptions(
            threads: Int,
            useXnnpack: Boolean,
        ): OrtSession.SessionOptions = OrtSession.SessionOptions().apply {
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            // With XNNPACK, ORT's intra-op pool stays at 1 and the provider gets the 2..4 count;
            // without it, ORT's own pool gets that count.
            if (useXnnpack) {
                // Keep intra-op single while the provider owns the
                // thread pool, sized by its own option.
                setIntraOpNumThreads(1)
                addXnnpack(
                    mapOf(
                        "intra_op_num_threads" to threads.toString(),
                    ),
                )
            } else {
                setIntraOpNumThreads(threads)
            }
        }

        /**
         * Human-readable reason the ORT runtime is unavailable, or
         * `null` when the ORT entry-point class can be loaded.
         */
        private fun ortRuntimeMissingReason(): String? = try {
            // A missing class or a native library that fails to load maps to a reason; returning
            // null means the class loaded.
            Class.forName(ORT_ENVIRONMENT_CLASS)
            null
        } catch (e: ClassNotFoundException) {
            "$ORT_ENVIRONMENT_CLASS not on classpath (add `onnxruntime-android` to consumer app)"
        } catch (e: LinkageError) {
            "$ORT_ENVIRONMENT_CLASS failed to load (${e::class.simpleName}: ${e.message})"
        }

        /**
         * Reason the bundled `.onnx` asset is unavailable, or `null`
         * when it opens. The stream is closed immediately.
         */
        private fun assetUnavailableReason(
            context: Context,
            assetName: String,
        ): String? = try {
            // Only IOException counts as a missing asset.
            context.assets.open(assetName).use { /* just probe */ }
            null
        } catch (e: IOException) {
            "asset `$assetName` missing under android/sdk/src/main/assets/"
        }

        /**
         * Sidecar manifest. Every field has a fallback so older
         * manifests keep working.
         *
         * Schema differences:
         *  - `schema_version` >= 2: `input_names` is a JSON array of
         *    two strings.
         *  - earlier schemas: `input_image_name` / `input_stats_name`
         *    are scalar string fields.
         */
        data class SidecarManifest(
            val schemaVersion: Int,
            val checkpointTag: String,
            val band: String,
            val inputImageName: String,
            val inputStatsName: String,
            val outputName: String,
            val headDim: Int,
            /**
             * Manifest-declared safety regime. Empty when absent;
             * [SAFETY_REGIME_PREFERENCE_NO_COLOR_RECOVERY] enables the
             * regime-gated stages.
             */
            val safetyRegime: String = "",
        ) {
            companion object {
                const val DEFAULT_SCHEMA_VERSION = 1
                const val DEFAULT_TAG = "v2_1000_30ep"
                const val DEFAULT_BAND = "Useful"
                const val DEFAULT_INPUT_IMAGE = "image_normalised"
                const val DEFAULT_INPUT_STATS = "image_stats"
                const val DEFAULT_OUTPUT = "slider_values_40"
                const val DEFAULT_SAFETY_REGIME = ""

                /**
                 * The defaults select the 40-D head and an empty safety regime, so a missing
                 * manifest runs the 40-D path with the regime-gated stages off.
                 */
                fun defaults(): SidecarManifest = SidecarManifest(
                    schemaVersion = DEFAULT_SCHEMA_VERSION,
                    checkpointTag = DEFAULT_TAG,
                    band = DEFAULT_BAND,
                    inputImageName = DEFAULT_INPUT_IMAGE,
                    inputStatsName = DEFAULT_INPUT_STATS,
                    outputName = DEFAULT_OUTPUT,
                    headDim = 40,
                    safetyRegime = DEFAULT_SAFETY_REGIME,
                )
            }
        }

        /**
         * Reads the optional sidecar manifest. A missing or
         * unreadable manifest → log + return [SidecarManifest.defaults].
         */
        internal fun readSidecarManifest(
            context: Context,
            manifestName: String,
        ): SidecarManifest {
            // Only an I/O failure falls back here. Malformed content is handled in
            // parseSidecarManifestJson, which also falls back to defaults.
            val raw = try {
                context.assets.open(manifestName).use { it.bufferedReader().readText() }
            } catch (e: IOException) {
                try {
                    Log.i(TAG, "sidecar manifest `$manifestName` missing — using defaults")
                } catch (ignored: RuntimeException) {
                    // JVM stub — swallow.
                }
                return SidecarManifest.defaults()
            }
            return parseSidecarManifestJson(raw)
        }

        /**
         * Computes the CNN's 12-D `image_stats` input from the RGB
         * buffer, resampled to a 128² grid.
         *
         * Layout:
         *   0-4 : luma quantiles (p01, p25, p50, p75, p99) /255
         *   5-7 : mean RGB / 255
         *   8   : skin-tone pixel fraction
         *   9   : blue-dominant pixel fraction
         *   10  : green-dominant pixel fraction
         *   11  : luma >= 220 fraction
         */
        internal fun computeCnnImageStats(
            rgbSrgb: FloatArray,
            width: Int,
            height: Int,
        ): FloatArray {
            require(width > 0 && height > 0) { "width/height must be > 0" }
            val small = bilinearResizeRgb(
                src = rgbSrgb,
                srcW = width,
                srcH = height,
                dstW = CNN_STATS_IMAGE_SIZE,
                dstH = CNN_STATS_IMAGE_SIZE,
            )
            // There are always 16,384 samples. A 4000×3000 image is downsampled and a small one is
            // upsampled, so every fraction below has denominator 16,384.
            val n = CNN_STATS_IMAGE_SIZE * CNN_STATS_IMAGE_SIZE
            val lumaBins = IntArray(n)
            var sumR = 0L
            var sumG = 0L
            var sumB = 0L
            var skinCount = 0
            var blueCount = 0
            var greenCount = 0
            var brightCount = 0
            for (i in 0 until n) {
                // toInt truncates, so 0.999 becomes 254. coerceIn keeps out-of-range inputs such
                // as 1.2 or -0.1 inside 0..255.
                val r = (small[i * 3] * 255f).toInt().coerceIn(0, 255)
                val g = (small[i * 3 + 1] * 255f).toInt().coerceIn(0, 255)
                val b = (small[i * 3 + 2] * 255f).toInt().coerceIn(0, 255)
                // Integer Rec. 709 luma weights (54, 183, 19) / 256.
                val y = (54 * r + 183 * g + 19 * b) ushr 8
                lumaBins[i] = y
                sumR += r.toLong()
                sumG += g.toLong()
                sumB += b.toLong()
                if (y >= 220) brightCount++
                // Skin-tone rule evaluated on the sRGB byte values.
                if (r in 60..230 && g in 30..200 && b in 20..180 && r > g && g > b && (r - b) > 20) {
                    skinCount++
                }
                if (b > r && b > g && b > 80) blueCount++
                if (g > r && g > b && g > 60) greenCount++
            }
            val sorted = lumaBins.sortedArray()
            // Nearest-rank quantile: the sorted value at round(p * (N - 1)).
            fun percentile(p: Float): Float {
                // Here n - 1 = 16,383. p = 0.01 gives index rint(163.83) = 164. p = 0.5 gives
                // 8191.5, which rint rounds to the even 8192. p = 0.99 gives 16,219.
                val idx = Math.rint((n - 1).toDouble() * p).toInt().coerceIn(0, n - 1)
                return sorted[idx] / 255f
            }
            // Channel means and count fractions divide by 16,384; for example, 4,096 bright
            // samples give 0.25.
            val invN = 1f / n
            return floatArrayOf(
                percentile(0.01f),
                percentile(0.25f),
                percentile(0.5f),
                percentile(0.75f),
                percentile(0.99f),
                (sumR * invN) * (1.0f / 255f),
                (sumG * invN) * (1.0f / 255f),
                (sumB * invN) * (1.0f / 255f),
                skinCount * invN,
                blueCount * invN,
                greenCount * invN,
                brightCount * invN,
            )
        }

        /**
         * Input colourfulness using the Hasler & Süsstrunk (2003)
         * formula on a 128² resample,
         *
         * ```
         *   rg      = R - G
         *   yb      = 0.5 * (R + G) - B
         *   score   = sqrt(var(rg) + var(yb)) + 0.3 * sqrt(mean(rg)² + mean(yb)²)
         * ```
         *
         * with channels scaled to 0..255. Negative variances are
         * clamped to 0.
         *
         * @return colourfulness in [0, ∞); -1 on bad input.
         */
        internal fun computeColorfulnessSrgb(
            rgbSrgb: FloatArray,
            width: Int,
            height: Int,
        ): Float {
            // Bad dimensions or a buffer shorter than width * height * 3 return -1 instead of
            // throwing.
            if (width <= 0 || height <= 0) return -1f
            if (rgbSrgb.size < width * height * 3) return -1f
            val sampled = bilinearResizeRgb(
                src = rgbSrgb,
                srcW = width,
                srcH = height,
                dstW = 128,
                dstH = 128,
            )
            val n = 128 * 128
            var sumRg = 0.0
            var sumYb = 0.0
            var sumRgSq = 0.0
            var sumYbSq = 0.0
            for (i in 0 until n) {
                val r = (sampled[i * 3] * 255f).toDouble()
                val g = (sampled[i * 3 + 1] * 255f).toDouble()
                val b = (sampled[i * 3 + 2] * 255f).toDouble()
                val rg = r - g
                val yb = 0.5 * (r + g) - b
                sumRg += rg
                sumYb += yb
                sumRgSq += rg * rg
                sumYbSq += yb * yb
            }
            val invN = 1.0 / n
            val meanRg = sumRg * invN
            val meanYb = sumYb * invN
            val meanRgSq = meanRg * meanRg
            val meanYbSq = meanYb * meanYb
            // Variance is computed as E[x²] - E[x]². On flat images, float cancellation can leave
            // a tiny negative value, which the clamp below treats as 0.
            val varRg = (sumRgSq * invN) - meanRgSq
            val varYb = (sumYbSq * invN) - meanYbSq
            // Uniform grey gives rg = yb = 0 and a score of 0. Uniform pure red (255, 0, 0) gives
            // rg = 255, yb = 127.5, zero variance, and a score of 0.3 * sqrt(65025 + 16256.25) ≈
            // 85.5.
            val score = Math.sqrt(
                (if (varRg > 0.0) varRg else 0.0) + (if (varYb > 0.0) varYb else 0.0),
            ) + 0.3 * Math.sqrt(meanRgSq + meanYbSq)
            return score.toFloat()
        }

        /**
         * Bilinear resize of an interleaved RGB float buffer with
         * corner-aligned sampling.
         */
        internal fun bilinearResizeRgb(
            src: FloatArray,
            srcW: Int,
            srcH: Int,
            dstW: Int,
            dstH: Int,
        ): FloatArray {
            require(srcW > 0 && srcH > 0 && dstW > 0 && dstH > 0)
            require(src.size == srcW * srcH * 3) {
                "src length (${src.size}) must be srcW * srcH * 3 = ${srcW * srcH * 3}"
            }
            val dst = FloatArray(dstW * dstH * 3)
            // Sampling is corner-aligned: destination 0 and dstW-1 map onto source 0 and srcW-1.
            // For srcW = 4000 and dstW = 128, xScale = 3999 / 127 ≈ 31.49. A one-pixel destination
            // uses scale 0, which samples only the first column and avoids dividing by zero.
            val xScale = if (dstW == 1) 0f else (srcW - 1f) / (dstW - 1f)
            val yScale = if (dstH == 1) 0f else (srcH - 1f) / (dstH - 1f)
            for (dy in 0 until dstH) {
                val sy = dy * yScale
                val sy0 = sy.toInt().coerceIn(0, srcH - 1)
                // Clamped so the last row uses itself as its neighbour. Both taps then read the
                // same pixel, so the weights still sum to 1.
                val sy1 = (sy0 + 1).coerceAtMost(srcH - 1)
                val fy = sy - sy0
                val fy0 = 1f - fy
                for (dx in 0 until dstW) {
                    val sx = dx * xScale
                    val sx0 = sx.toInt().coerceIn(0, srcW - 1)
                    val sx1 = (sx0 + 1).coerceAtMost(srcW - 1)
                    val fx = sx - sx0
                    val fx0 = 1f - fx
                    // In the interleaved layout, pixel (row, col) starts at (row * srcW + col) *
                    // 3.
                    val a00 = (sy0 * srcW + sx0) * 3
                    val a01 = (sy0 * srcW + sx1) * 3
                    val a10 = (sy1 * srcW + sx0) * 3
                    val a11 = (sy1 * srcW + sx1) * 3
                    val out = (dy * dstW + dx) * 3
                    for (c in 0 until 3) {
                        val top = src[a00 + c] * fx0 + src[a01 + c] * fx
                        val bot = src[a10 + c] * fx0 + src[a11 + c] * fx
                        dst[out + c] = top * fy0 + bot * fy
                    }
                }
            }
            return dst
        }

        /**
         * Sidecar-manifest JSON parser, separate from
         * [readSidecarManifest] so it can be tested without an
         * Android `Context`.
         *
         * Input shapes:
         *   - `schema_version` >= 2: `input_names` is a JSON array of
         *     two strings.
         *   - earlier schemas: `input_image_name` / `input_stats_name`
         *     are scalar string fields.
         *   - `head_dim` is read from the scalar `head_dim`, else from
         *     `output_shape[1]`, else defaults to 40.
         *   - malformed JSON falls back to [SidecarManifest.defaults].
         */
        internal fun parseSidecarManifestJson(raw: String): SidecarManifest = try {
            val json = JSONObject(raw)
            // optInt and optString return the fallback when the key is absent. A non-numeric
            // schema_version also gives 1.
            val schemaV = json.optInt("schema_version", SidecarManifest.DEFAULT_SCHEMA_VERSION)
            val tag = json.optString("checkpoint_tag", SidecarManifest.DEFAULT_TAG)
            val band = json.optString("band", SidecarManifest.DEFAULT_BAND)
            val (img, stats) = if (schemaV >= 2) {
                // `optJSONArray` is null when the key is absent.
                val arr = json.optJSONArray("input_names")
                // With a one-element input_names array, the image name comes from the array and
                // the stats name falls back to the default.
                val imgName = arr?.optString(0, SidecarManifest.DEFAULT_INPUT_IMAGE)
                    ?: SidecarManifest.DEFAULT_INPUT_IMAGE
                val statsName = arr?.optString(1, SidecarManifest.DEFAULT_INPUT_STATS)
                    ?: SidecarManifest.DEFAULT_INPUT_STATS
                imgName to statsName
            } else {
                val imgName = json.optString(
                    "input_image_name",
                    SidecarManifest.DEFAULT_INPUT_IMAGE,
                )
                val statsName = json.optString(
                    "input_stats_name",
                    SidecarManifest.DEFAULT_INPUT_STATS,
                )
                imgName to statsName
            }
            // Absent on older manifests; falls back to the empty string.
            val safetyRegime = json.optString(
                "safety_regime",
                SidecarManifest.DEFAULT_SAFETY_REGIME,
            )
            // head_dim takes precedence over output_shape. For example, {"output_shape": [1, 60]}
            // alone gives 60, and a non-numeric head_dim gives 40.
            val headDim = when {
                json.has("head_dim") ->
                    json.optInt("head_dim", 40)
                json.has("output_shape") ->
                    json.optJSONArray("output_shape")
                        ?.optInt(
                            1,
                            40,
                        )
                        ?: 40

                else -> 40
            }
            SidecarManifest(
                schemaVersion = schemaV,
                checkpointTag = tag,
                band = band,
                inputImageName = img,
                inputStatsName = stats,
                outputName = json.optString("output_name", SidecarManifest.DEFAULT_OUTPUT),
                headDim = headDim,
                safetyRegime = safetyRegime,
            )
        } catch (e: JSONException) {
            try {
                Log.w(TAG, "sidecar manifest parse failed (${e.message}) — using defaults")
            } catch (ignored: RuntimeException) {
                // JVM stub — swallow.
            }
            SidecarManifest.defaults()
        } catch (e: RuntimeException) {
            try {
                Log.w(TAG, "sidecar manifest parse failed (${e.message}) — using defaults")
            } catch (ignored: RuntimeException) {
                // JVM stub — swallow.
            }
            SidecarManifest.defaults()
        }

        /**
         * Builds the CNN image tensor:
         *
         *   1. Compute the resize target dims so the shortest edge
         *      becomes [CNN_RESIZE_SHORT_EDGE] (each side at least
         *      [CNN_INPUT_SIZE]).
         *   2. Bilinearly resample the RGB buffer to that target.
         *   3. Centre-crop to [CNN_INPUT_SIZE]² and normalise with
         *      ImageNet per-channel mean / std.
         *   4. Repack from interleaved RGB to NCHW.
         */
        internal fun preprocessImageForCnn(
            rgbSrgb: FloatArray,
            width: Int,
            height: Int,
        ): FloatArray {
            require(width > 0 && height > 0) { "width/height must be > 0" }

            // 1. Compute resized dims.
            val shortEdge = min(width, height).toFloat()
            // For 4000×3000, scale = 240 / 3000 = 0.08, the target is 320×240, and the crop offset
            // is (48, 8).
            val scale = CNN_RESIZE_SHORT_EDGE.toFloat() / shortEdge
            // The floor of 224 keeps the centre crop inside the resized buffer even if rounding
            // leaves an edge short.
            val targetW = max(
                CNN_INPUT_SIZE,
                round(width * scale).toInt(),
            )
            val targetH = max(
                CNN_INPUT_SIZE,
                round(height * scale).toInt(),
            )

            // 2. Bilinear resize.
            val resized = bilinearResizeRgb(
                src = rgbSrgb,
                srcW = width,
                srcH = height,
                dstW = targetW,
                dstH = targetH,
            )

            // 3. Centre-crop and normalise. NCHW layout.
            val cropX = (targetW - CNN_INPUT_SIZE) / 2
            val cropY = (targetH - CNN_INPUT_SIZE) / 2
            val chwStride = CNN_INPUT_SIZE * CNN_INPUT_SIZE
            val out = FloatArray(3 * chwStride)
            for (y in 0 until CNN_INPUT_SIZE) {
                val srcRow = (cropY + y) * targetW
                for (x in 0 until CNN_INPUT_SIZE) {
                    val srcIdx = (srcRow + cropX + x) * 3
                    val rIn = resized[srcIdx]
                    val gIn = resized[srcIdx + 1]
                    val bIn = resized[srcIdx + 2]
                    // In planar NCHW, R starts at offset 0, G at 50,176 (224²) and B at 100,352.
                    val rOff = y * CNN_INPUT_SIZE + x
                    // (x - mean) / std maps red 0.485 to 0 and red 1.0 to (1 - 0.485) / 0.229 ≈
                    // 2.25.
                    out[rOff] = (rIn - IMAGENET_MEAN_RGB[0]) / IMAGENET_STD_RGB[0]
                    out[chwStride + rOff] = (gIn - IMAGENET_MEAN_RGB[1]) / IMAGENET_STD_RGB[1]
                    out[2 * chwStride + rOff] = (bIn - IMAGENET_MEAN_RGB[2]) / IMAGENET_STD_RGB[2]
                }
            }
            return out
        }

        /**
         * ImageNet `Normalize(mean, std)` values (channel order R, G, B).
         */
        private val IMAGENET_MEAN_RGB = floatArrayOf(0.485f, 0.456f, 0.406f)
        private val IMAGENET_STD_RGB = floatArrayOf(0.229f, 0.224f, 0.225f)

        /** Side length of the square CNN input tensor. */
        const val CNN_INPUT_SIZE = 224

        /** The `safety_regime` value that enables the regime-gated stages. */
        const val SAFETY_REGIME_PREFERENCE_NO_COLOR_RECOVERY: String = "preference_no_color_recovery"

        /** Resize short edge before centre-crop. */
        const val CNN_RESIZE_SHORT_EDGE = 240

        /** Side length of the small buffer resampled by [computeCnnImageStats]. */
        const val CNN_STATS_IMAGE_SIZE: Int = 128

        /** Element count of the `image_stats` ONNX tensor. */
        const val CNN_STATS_FEATURE_COUNT: Int = 12
    }
}
