package cn.garleria.sdk

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.nio.FloatBuffer

/**
 * On-device skin-retouch engine.
 *
 * Wraps `ai.onnxruntime.OrtSession` to run the student model shipped as
 * the `skin_retouch_v1.onnx` asset (+ its `.manifest.json` sidecar that
 * pins input/output names).
 *
 *   * **XNNPACK Execution Provider** — tried first; if creating the
 *     session with it fails, the optimised CPU session takes over.
 *
 *   * **`intraOpNumThreads = availableProcessors() coerced into [2, 16]`**
 *     — with XNNPACK active the session's own intra-op threads stay at 1
 *     and the count is handed to XNNPACK; otherwise it is set on the session.
 *
 *   * **`SessionOptions.OptLevel.ALL_OPT`** — graph optimisations on.
 *
 * The student model is a single-input single-output NCHW float32 graph:
 *
 *     input  : `input`  [1, 3, H, W] float32 in [0,1]
 *     output : `output` [1, 3, H, W] float32 in [0,1]
 *
 * [fromAsset] returns `null` on any failure (missing runtime, missing
 * asset, model rejected) and the caller is expected to fall back to the
 * source pixels:
 *
 *     val retouch: ChromaSkinRetouchEngine? = ChromaSkinRetouchEngine.fromAsset(context)
 *     val retouched: Bitmap? = retouch?.retouch(sourceBitmap)
 */
public class ChromaSkinRetouchEngine private constructor(
    // ORT types kept as Any so a missing runtime doesn't break class
    // loading until the caller actually instantiates an engine.
    private val sessionHandle: Any,
    private val environmentHandle: Any,
    /** Manifest-resolved input/output names (e.g. `input` / `output`). */
    private val inputName: String,
    private val outputName: String,
    /** Friendly tag — manifest "model" value. */
    public val modelTag: String,
) {
    /**
     * Run the student on a single 8-bit-per-channel ARGB bitmap.
     *
     * The image is padded on the right/bottom to a multiple of [STRIDE]
     * by edge replication. The padded region is dropped before
     * constructing the output bitmap.
     *
     * @return a new bitmap of the same dimensions as [src], or `null`
     *         if any step (pixel read, ORT session run, output
     *         reshape) fails. The caller is expected to keep the
     *         source pixels on `null`.
     */
    public fun retouch(src: Bitmap): Bitmap? {
        return try {
            // Other configs are rejected rather than converted. The catch below turns this into a
            // null result.
            if (src.config != Bitmap.Config.ARGB_8888) {
                throw IllegalArgumentException(
                    "skin retouch requires ARGB_8888 (got ${src.config})",
                )
            }
            val w = src.width
            val h = src.height
            if (w <= 0 || h <= 0) {
                throw IllegalArgumentException("empty bitmap")
            }

            // Read pixels once into a flat IntArray (ARGB row-major).
            val pixels = IntArray(w * h)
            src.getPixels(pixels, 0, w, 0, 0, w, h)

            // Pad width + height up to the next multiple of STRIDE,
            // replicating the last row/column.
            val padW = (STRIDE - (w % STRIDE)) % STRIDE
            // The outer % STRIDE keeps an already aligned side unpadded. h=96 gives (32-0)%32=0,
            // while h=100 gives (32-4)%32=28, so paddedH=128.
            val padH = (STRIDE - (h % STRIDE)) % STRIDE
            val paddedW = w + padW
            val paddedH = h + padH

            // Build NCHW float32 tensor [1, 3, paddedH, paddedW].
            val plane = paddedW * paddedH
            // Memory grows with the padded area. A 4000x3000 source pads to 4000x3008, which is
            // 36,096,000 floats, about 144 MB, before the output copy.
            val tensorData = FloatArray(3 * plane)
            for (y in 0 until paddedH) {
                // Clamping the source index replicates the edge. Every padded row reads row h-1,
                // and every padded column reads column w-1.
                val srcY = if (y < h) y else h - 1
                val srcRow = srcY * w
                val dstRowHi = y * paddedW
                for (x in 0 until paddedW) {
                    val srcX = if (x < w) x else w - 1
                    val px = pixels[srcRow + srcX]
                    // Alpha is dropped on input. The model sees only RGB scaled to [0,1].
                    val r = ((px shr 16) and 0xFF) / 255f
                    val g = ((px shr 8) and 0xFF) / 255f
                    val b = (px and 0xFF) / 255f
                    // Planar layout: R, G and B planes follow each other, each plane floats long.
                    tensorData[dstRowHi + x] = r
                    tensorData[plane + dstRowHi + x] = g
                    tensorData[2 * plane + dstRowHi + x] = b
                }
            }

            // The ORT types are resolved only here, once an engine exists.
            val env = environmentHandle as OrtEnvironment
            val sess = sessionHandle as OrtSession
            val tensor = OnnxTensor.createTensor(
                env,
                FloatBuffer.wrap(tensorData),
                longArrayOf(1L, 3L, paddedH.toLong(), paddedW.toLong()),
            )
            // The nested use blocks close the input tensor and the run results even when run
            // throws. Only the plain FloatArray leaves them.
            val outArr = tensor.use {
                val results = sess.run(mapOf(inputName to tensor))
                results.use {
                    // The first output is taken by position.
                    val out = results[0] as OnnxTensor
                    val outBuf = out.floatBuffer
                    val floats = FloatArray(outBuf.remaining())
                    outBuf.get(floats)
                    floats
                }
            }
            val total = outArr.size
            // The crop loop indexes channel c at c*plane with row stride paddedW. Any output shape
            // other than 1x3xpaddedHxpaddedW would misplace pixels or read out of bounds, so it is
            // rejected here.
            if (total != 3 * plane) {
                throw IllegalArgumentException(
                    "ONNX returned $total floats, expected ${3 * plane} " +
                        "(1x3x${paddedH}x$paddedW)",
                )
            }
            // Crop back to the original WxH + reassemble into
            // an Android ARGB_8888 bitmap. NCHW -> interleaved
            // ARGB; alpha is forced to 255.
            val outPixels = IntArray(w * h)
            for (y in 0 until h) {
                // Rows are read with the padded stride but only the first w columns of the first h
                // rows, which drops the padding.
                val srcRow = y * paddedW
                val dstRow = y * w
                for (x in 0 until w) {
                    val rIdx = srcRow + x
                    val gIdx = plane + rIdx
                    val bIdx = 2 * plane + rIdx
                    // Scale to [0,255], round, then clamp.
                    val r = (outArr[rIdx] * 255f + 0.5f).toInt().coerceIn(0, 255)
                    val g = (outArr[gIdx] * 255f + 0.5f).toInt().coerceIn(0, 255)
                    val b = (outArr[bIdx] * 255f + 0.5f).toInt().coerceIn(0, 255)
                    outPixels[dstRow + x] =
                        (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            Bitmap.createBitmap(outPixels, w, h, Bitmap.Config.ARGB_8888)
        } catch (t: Throwable) {
            Log.w(TAG, "retouch pass failed (${t::class.simpleName}: ${t.message})")
            null
        }
    }

    /** Releases the native ONNX session; the engine cannot retouch after this. */
    public fun close() {
        (sessionHandle as OrtSession).close()
    }

    public companion object {
        private const val TAG = "chroma-skin-retouch"

        /** Asset path for the student model. */
        public const val DEFAULT_ASSET: String = "skin_retouch_v1.onnx"

        /** Manifest sidecar — pins names for the compiled model. */
        public const val DEFAULT_MANIFEST: String = "skin_retouch_v1.onnx.manifest.json"

        /** Class probed at runtime; see [ortRuntimeMissingReason]. */
        private const val ORT_ENVIRONMENT_CLASS: String = "ai.onnxruntime.OrtEnvironment"

        /** Padding alignment for the model input. */
        private const val STRIDE: Int = 32

        /**
         * Resolve the asset and construct the engine in one shot.
         * Returns `null` on ANY failure — the caller falls back to
         * the source pixels and the app keeps moving.
         *
         * Tries an XNNPACK session first and falls back to the
         * optimised CPU session if that fails.
         */
        public fun fromAsset(
            context: Context,
            assetName: String = DEFAULT_ASSET,
            manifestName: String = DEFAULT_MANIFEST,
        ): ChromaSkinRetouchEngine? {
            // This probe runs before any ORT type is touched, so a missing runtime logs a reason
            // and returns null.
            ortRuntimeMissingReason()?.let { reason ->
                Log.i(TAG, "ChromaSkinRetouchEngine unavailable: $reason")
                return null
            }
            // A missing asset is reported separately, so it is distinguishable in the log from a
            // model the runtime rejects.
            assetUnavailableReason(context, assetName)?.let { reason ->
                Log.i(TAG, "ChromaSkinRetouchEngine unavailable: $reason")
                return null
            }

            return try {
                // The whole model is held in memory and the session is built from these bytes.
                val modelBytes = context.assets.open(assetName).use { it.readBytes() }
                val manifest = readManifest(context, manifestName)
                val env = OrtEnvironment.getEnvironment()
                val sess = createAcceleratedSession(env, modelBytes)
                Log.i(
                    TAG,
                    "ChromaSkinRetouchEngine ready: model=${manifest.modelTag} " +
                        "in=${manifest.inputName} out=${manifest.outputName} " +
                        "bytes=${modelBytes.size}",
                )
                ChromaSkinRetouchEngine(
                    sessionHandle = sess,
                    environmentHandle = env,
                    inputName = manifest.inputName,
                    outputName = manifest.outputName,
                    modelTag = manifest.modelTag,
                )
            } catch (t: Throwable) {
                Log.w(
                    TAG,
                    "ChromaSkinRetouchEngine construction failed " +
                        "(${t::class.simpleName}: ${t.message})",
                )
                null
            }
        }

        /**
         * Create an [OrtSession] with XNNPACK if possible, otherwise
         * an optimised CPU session.
         */
        private fun createAcceleratedSession(
            env: OrtEnvironment,
            modelBytes: ByteArray,
        ): OrtSession {
            // Single-core devices still get 2 threads, and devices with more than 16 cores are
            // capped at 16.
            val threads = Runtime.getRuntime().availableProcessors()
                .coerceIn(2, 16)
            return try {
                // Preferred path — XNNPACK gets the thread count; the
                // session's own intra-op threads stay at 1.
                val opts = buildOptions(threads = threads, useXnnpack = true)
                // If XNNPACK session creation throws for any reason, a second session is built
                // with fresh CPU-only options.
                val s = opts.use { env.createSession(modelBytes, it) }
                Log.i(TAG, "ChromaSkinRetouchEngine using XNNPACK EP (threads=$threads)")
                s
            } catch (t: Throwable) {
                Log.w(
                    TAG,
                    "XNNPACK EP unavailable (${t::class.simpleName}: ${t.message}); " +
                        "using optimised CPU session (threads=$threads)",
                )
                val opts = buildOptions(threads = threads, useXnnpack = false)
                opts.use { env.createSession(modelBytes, it) }
            }
        }

        /** Build [OrtSession.SessionOptions] with the optimiser and thread settings. */
        private fun buildOptions(threads: Int, useXnnpack: Boolean): OrtSession.SessionOptions {
            return OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                if (useXnnpack) {
                    // The thread count goes to XNNPACK as a string option, while the session's own
                    // intra-op pool is held at 1.
                    setIntraOpNumThreads(1)
                    addXnnpack(mapOf("intra_op_num_threads" to threads.toString()))
                } else {
                    setIntraOpNumThreads(threads)
                }
            }
        }

        /** Reports why the ONNX Runtime is unusable, or `null` if its classes are present. */
        private fun ortRuntimeMissingReason(): String? {
            return try {
                // Loading the class also loads the native library, so a linkage error maps to a
                // reason too.
                Class.forName(ORT_ENVIRONMENT_CLASS)
                null
            } catch (e: ClassNotFoundException) {
                "$ORT_ENVIRONMENT_CLASS not on classpath " +
                    "(add `onnxruntime-android` to consumer app)"
            } catch (e: LinkageError) {
                "$ORT_ENVIRONMENT_CLASS failed to load (${e::class.simpleName}: ${e.message})"
            }
        }

        /** Confirm the `.onnx` asset exists by opening and closing it. */
        private fun assetUnavailableReason(context: Context, assetName: String): String? {
            return try {
                context.assets.open(assetName).use { }
                null
            } catch (e: IOException) {
                "asset `$assetName` missing under android/sdk/src/main/assets/"
            }
        }

        /**
         * Pared-down manifest reader. Pulls the fields the engine
         * actually consults at runtime (input/output tensor names +
         * the friendly model tag); falls back to defaults when the
         * manifest can't be read.
         */
        private fun readManifest(context: Context, manifestName: String): Manifest {
            val raw = try {
                context.assets.open(manifestName).bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                // A missing manifest is not fatal. The default names are used.
                return Manifest(modelTag = "chroma_skin_retouch_student", inputName = "input", outputName = "output")
            }
            return try {
                val json = JSONObject(raw)
                Manifest(
                    modelTag = json.optString("model", "chroma_skin_retouch_student"),
                    inputName = json.optJSONObject("input")?.optString("name", "input") ?: "input",
                    outputName = json.optJSONObject("output")?.optString("name", "output") ?: "output",
                )
            } catch (e: JSONException) {
                // Malformed JSON throws JSONException and also falls back to defaults. Absent keys
                // fall back through optString.
                Manifest(modelTag = "chroma_skin_retouch_student", inputName = "input", outputName = "output")
            }
        }

        private data class Manifest(
            val modelTag: String,
            val inputName: String,
            val outputName: String,
        )
    }
}
