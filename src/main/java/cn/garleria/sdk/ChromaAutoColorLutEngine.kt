/*
 * Loads a learned colour-adjustment model from app assets and uses it to recolour interleaved RGB
 * images. fromAsset first checks that ONNX Runtime can be loaded, then reads the JSON metadata,
 * loads the float32 basis blobs, checks them against the declared geometry, and builds an
 * inference session, trying XNNPACK before plain CPU. predictWeights resizes an image into a
 * planar edge x edge tensor held in a reused scratch array, runs the session, and splits the first
 * output row into 3-D and optional 1-D weights. applyBase and applyLut pass those weights and the
 * basis arrays to NativeBridge, while fuseLut sums the weighted bases into one LUT in Kotlin.
 */
package cn.garleria.sdk

import android.content.Context
import android.util.Log
import java.nio.FloatBuffer
import org.json.JSONObject

/**
 * On-device inference engine for the AutoColor-LUT model.
 *
 * The artifact set is loaded from app assets:
 *   auto_color_lut.meta.json          geometry + file names
 *   auto_color_lut_predictor.onnx     weight predictor
 *   auto_color_lut.basis3d.f32        float32 LE [N, 3, D, D, D]
 *   auto_color_lut.basis1d.f32        float32 LE [N, 3, D]   (optional)
 *
 * When the ONNX Runtime classes are not on the classpath,
 * [fromAsset] returns null instead of failing.
 *
 * Not thread-safe: the internal scratch buffer is reused between calls.
 */
class ChromaAutoColorLutEngine private constructor(
    private val sessionHandle: Any,
    private val environmentHandle: Any,
    private val inputName: String,
    private val outputName: String,
    private val inputEdge: Int,
    private val basis3d: FloatArray,
    private val nBasis3d: Int,
    private val dim3d: Int,
    private val basis1d: FloatArray?,
    private val nBasis1d: Int,
    private val dim1d: Int,
) {
    /** Predicted weights for the 3-D basis and the optional 1-D basis. */
    data class FusionWeights(val w3d: FloatArray, val w1d: FloatArray?)

    /**
     * Shared by both predictWeights overloads. It is reallocated only when its length differs from
     * 3*inputEdge*inputEdge, and since inputEdge is fixed per instance it is allocated once. Two
     * concurrent calls would overwrite each other's input.
     */
    private var nchwScratch: FloatArray? = null

    /**
     * Predicts the fusion weights for a [width] x [height] interleaved RGB
     * float image, resized to the model's input edge.
     */
    @Throws(ai.onnxruntime.OrtException::class)
    fun predictWeights(rgbSrgb: FloatArray, width: Int, height: Int): FusionWeights {
        require(width > 0 && height > 0) { "width/height must be > 0" }
        require(rgbSrgb.size == width * height * 3) {
            "rgbSrgb length ${rgbSrgb.size} must equal width*height*3"
        }
        val edge = inputEdge
        val tensorLen = 3 * edge * edge
        // For example, inputEdge 384 gives a tensor of 3*384*384 = 442,368 floats.
        val scratch = nchwScratch?.takeIf { it.size == tensorLen }
            ?: FloatArray(tensorLen).also { nchwScratch = it }
        resizeToNchw(rgbSrgb, width, height, edge, scratch)

        // fromAsset only ever stores an OrtEnvironment and an OrtSession in these handles, so the
        // casts hold.
        val env = environmentHandle as ai.onnxruntime.OrtEnvironment
        val session = sessionHandle as ai.onnxruntime.OrtSession
        val nBasis = nBasis3d + nBasis1d
        // FloatBuffer.wrap shares the scratch array without copying, and the shape [1, 3, edge,
        // edge] is a batch of one in channel-planar order. Both the input tensor and the result
        // are closed by use, even when the require below throws.
        ai.onnxruntime.OnnxTensor.createTensor(
            env, FloatBuffer.wrap(scratch), longArrayOf(1, 3, edge.toLong(), edge.toLong()),
        ).use { input ->
            session.run(mapOf(inputName to input)).use { result ->
                @Suppress("UNCHECKED_CAST")
                val weight = (result[0] as ai.onnxruntime.OnnxTensor).value as Array<FloatArray>
                // Row 0 is the single batch entry, and copying it gives an array that does not
                // depend on the closed result.
                val flat = weight[0].copyOf()
                // Extra trailing outputs are ignored. For example, with nBasis3d = 3 and nBasis1d
                // = 2, w3d takes flat[0..3) and w1d takes flat[3..5).
                require(flat.size >= nBasis) {
                    "ONNX returned ${flat.size} weights, expected >= $nBasis"
                }
                return FusionWeights(
                    w3d = flat.copyOfRange(0, nBasis3d),
                    w1d = if (nBasis1d > 0) flat.copyOfRange(nBasis3d, nBasis3d + nBasis1d) else null,
                )
            }
        }
    }

    /**
     * Predicts the fusion weights for a [width] x [height] interleaved RGB
     * byte image, resized to the model's input edge.
     */
    fun predictWeights(rgbByte: ByteArray, width: Int, height: Int): FusionWeights {
        // Follows the same path as the float overload, except that unsigned bytes are converted to
        // [0, 1] during the resize.
        require(width > 0 && height > 0) { "width/height must be > 0" }
        require(rgbByte.size == width * height * 3) {
            "rgbByte length ${rgbByte.size} must equal width*height*3"
        }
        val edge = inputEdge
        val tensorLen = 3 * edge * edge
        val scratch = nchwScratch?.takeIf { it.size == tensorLen }
            ?: FloatArray(tensorLen).also { nchwScratch = it }
        resizeToNchwFromBytes(rgbByte, width, height, edge, scratch)

        val env = environmentHandle as ai.onnxruntime.OrtEnvironment
        val session = sessionHandle as ai.onnxruntime.OrtSession
        val nBasis = nBasis3d + nBasis1d
        ai.onnxruntime.OnnxTensor.createTensor(
            env, FloatBuffer.wrap(scratch), longArrayOf(1, 3, edge.toLong(), edge.toLong()),
        ).use { input ->
            session.run(mapOf(inputName to input)).use { result ->
                @Suppress("UNCHECKED_CAST")
                val weight = (result[0] as ai.onnxruntime.OnnxTensor).value as Array<FloatArray>
                val flat = weight[0].copyOf()
                require(flat.size >= nBasis) {
                    "ONNX returned ${flat.size} weights, expected >= $nBasis"
                }
                return FusionWeights(
                    w3d = flat.copyOfRange(0, nBasis3d),
                    w1d = if (nBasis1d > 0) flat.copyOfRange(nBasis3d, nBasis3d + nBasis1d) else null,
                )
            }
        }
    }

    /**
     * Predicts weights from [rgbSrgb] and applies the resulting LUT to
     * [inputRgbByte].
     */
    @Throws(ai.onnxruntime.OrtException::class)
    fun applyBase(
        inputRgbByte: ByteArray,
        rgbSrgb: FloatArray,
        width: Int,
        height: Int,
    ): ByteArray {
        // Weights come from the float image, but the LUT is applied to the byte image, so both
        // must describe the same width x height frame. Only rgbSrgb's length is checked here.
        val fusion = predictWeights(rgbSrgb, width, height)
        return NativeBridge.applyAutoColorLutSrgbByte(
            inputRgbByte, width, height,
            basis3d, nBasis3d, dim3d,
            fusion.w3d, basis1d, nBasis1d, dim1d, fusion.w1d,
        )
    }

    /**
     * Predicts weights from [inputRgbByte] itself and applies the resulting
     * LUT to it.
     */
    fun applyBase(
        inputRgbByte: ByteArray,
        width: Int,
        height: Int,
    ): ByteArray {
        // Prediction and application use the same byte buffer, so its length is checked once in
        // predictWeights.
        val fusion = predictWeights(inputRgbByte, width, height)
        return NativeBridge.applyAutoColorLutSrgbByte(
            inputRgbByte, width, height,
            basis3d, nBasis3d, dim3d,
            fusion.w3d, basis1d, nBasis1d, dim1d, fusion.w1d,
        )
    }

    /**
     * Applies the LUT described by already predicted [weights] to
     * [inputRgbByte].
     */
    fun applyLut(
        weights: FusionWeights,
        inputRgbByte: ByteArray,
        width: Int,
        height: Int,
    ): ByteArray {
        // Skips inference, so one predicted set of weights can be reused on several frames. The
        // weight array lengths are not checked against nBasis3d or nBasis1d here.
        return NativeBridge.applyAutoColorLutSrgbByte(
            inputRgbByte, width, height,
            basis3d, nBasis3d, dim3d,
            weights.w3d, basis1d, nBasis1d, dim1d, weights.w1d,
        )
    }

    /**
     * Sums the weighted stack — sum_i w[i] * basis3d[i] (and the
     * 1-D mixture when present) — into an [NativeBridge.FusedAutoColorLut].
     */
    fun fuseLut(weights: FusionWeights): NativeBridge.FusedAutoColorLut {
        // Each 3-D basis occupies 3*D^3 floats in the [N, 3, D, D, D] layout, so basis i starts at
        // i*voxels. For example, dim3d 33 gives 107,811 floats per basis.
        val voxels = dim3d * 3 * dim3d * dim3d
        val fused = FloatArray(voxels)
        // w3d must hold at least nBasis3d entries, or the index below throws.
        for (i in 0 until nBasis3d) {
            val weight = weights.w3d[i]
            val offset = i * voxels
            for (j in 0 until voxels) {
                fused[j] += weight * basis3d[offset + j]
            }
        }
        val w1d = weights.w1d
        val basis1d = this.basis1d
        // The 1-D mixture is built only when the model has 1-D bases and both the weights and the
        // basis data are present. Otherwise the result carries null with dimension 0.
        val fused1d = if (nBasis1d > 0 && w1d != null && basis1d != null) {
            val values = dim1d * 3
            FloatArray(values).also { out ->
                for (i in 0 until nBasis1d) {
                    val weight = w1d[i]
                    // The 1-D layout is [N, 3, D], so basis i starts at i*3*dim1d.
                    val offset = i * values
                    for (j in 0 until values) {
                        out[j] += weight * basis1d[offset + j]
                    }
                }
            }
        } else {
            null
        }
        return NativeBridge.FusedAutoColorLut(
            fused,
            dim3d,
            fused1d,
            if (fused1d != null) dim1d else 0,
        )
    }

    /**
     * TAG is used for every log line. The DEFAULT_* names are the asset file names fromAsset uses
     * when the caller passes none.
     */
    companion object {
        private const val TAG = "chroma-lut-engine"
        const val DEFAULT_ONNX = "auto_color_lut_predictor.onnx"
        const val DEFAULT_META = "auto_color_lut.meta.json"

        private const val ORT_ENVIRONMENT_CLASS = "ai.onnxruntime.OrtEnvironment"

        /**
         * Build from assets. Returns null (never throws) when the
         * ONNX Runtime dependency is absent from the build or any
         * artifact is missing/corrupt.
         */
        fun fromAsset(
            context: Context,
            onnxName: String = DEFAULT_ONNX,
            metaName: String = DEFAULT_META,
        ): ChromaAutoColorLutEngine? {
            // Probes for ONNX Runtime before any of its types are touched. ClassNotFoundException
            // means the library is absent, and LinkageError means it is present but failed to
            // load. Both return null.
            try {
                Class.forName(ORT_ENVIRONMENT_CLASS)
            } catch (_: ClassNotFoundException) {
                Log.i(TAG, "LUT engine unavailable: onnxruntime-android not on classpath")
                return null
            } catch (error: LinkageError) {
                Log.i(TAG, "LUT engine unavailable: onnxruntime failed to load (${error.message})")
                return null
            }
            // Any failure while reading, validating or building the engine, including
            // JSONException and require failures, is logged and turned into null.
            return try {
                val meta = context.assets.open(metaName).use { stream ->
                    stream.bufferedReader(Charsets.UTF_8).readText()
                }
                val json = JSONObject(meta)
                val inputName = json.optString("input_name", "image")
                val outputName = json.optString("output_name", "weights")
                // input_name, output_name and input_edge have defaults. n_basis3d and dim3d are
                // required, and getInt throws when they are missing.
                val inputEdge = json.optInt("input_edge", 384)
                val nBasis3d = json.getInt("n_basis3d")
                val dim3d = json.getInt("dim3d")
                val sepLut = json.optBoolean("sep_lut", false)
                // The 1-D basis count is read only when sep_lut is true. Otherwise no 1-D basis is
                // loaded even if the metadata names one.
                val nBasis1d = if (sepLut) json.optInt("n_basis1d", 0) else 0
                val dim1d = json.optInt("dim1d", 0)
                val basis3dFile = json.optString("basis3d_file", "auto_color_lut.basis3d.f32")
                val basis3d = readFloat32Asset(context, basis3dFile)
                // The blob must match the declared geometry exactly. For example, nBasis3d 3 and
                // dim3d 33 need 3*3*35,937 = 323,433 floats.
                require(basis3d.size == nBasis3d * 3 * dim3d * dim3d * dim3d) {
                    "basis3d size ${basis3d.size} != nBasis3d*3*dim3d^3"
                }
                val basis1d = if (nBasis1d > 0) {
                    val file = json.optString("basis1d_file", "auto_color_lut.basis1d.f32")
                    readFloat32Asset(context, file).also {
                        // For example, nBasis1d 2 and dim1d 256 need 1,536 floats. A dim1d of 0
                        // would only accept an empty blob.
                        require(it.size == nBasis1d * 3 * dim1d) {
                            "basis1d size ${it.size} != nBasis1d*3*dim1d"
                        }
                    }
                } else {
                    null
                }
                // The whole model is read into memory, and the session is built from these bytes
                // rather than from a file path.
                val onnxBytes = context.assets.open(onnxName).use { it.readBytes() }
                val env = ai.onnxruntime.OrtEnvironment.getEnvironment()
                val session = createSession(env, onnxBytes)
                Log.i(
                    TAG,
                    "LUT engine ready: edge=$inputEdge n3=$nBasis3d dim3=$dim3d " +
                        "sep=$sepLut n1=$nBasis1d dim1=$dim1d onnx=${onnxBytes.size}B",
                )
                ChromaAutoColorLutEngine(
                    session, env, inputName, outputName, inputEdge,
                    basis3d, nBasis3d, dim3d,
                    basis1d, nBasis1d, dim1d,
                )
            } catch (error: Throwable) {
                Log.w(TAG, "LUT engine construction failed: ${error::class.simpleName}: ${error.message}")
                null
            }
        }

        private fun createSession(env: ai.onnxruntime.OrtEnvironment, onnxBytes: ByteArray): ai.onnxruntime.OrtSession {
            // Try the XNNPACK execution provider first. With XNNPACK the
            // thread budget goes to the provider and ORT's own intra-op
            // pool is limited to one thread.
            val threads = Runtime.getRuntime().availableProcessors().coerceIn(2, 4)
            // The thread count is the core count clamped to 2..4, so 8 cores give 4 and 1 core
            // gives 2. runCatching turns any failure of the XNNPACK attempt into a CPU retry. If
            // the CPU attempt also throws, fromAsset catches it and returns null.
            return runCatching {
                sessionOptions(threads, xnnpack = true).use { env.createSession(onnxBytes, it) }
            }.getOrElse { error ->
                // No XNNPACK in the loaded runtime: fall back to a plain CPU session.
                Log.w(TAG, "XNNPACK EP unavailable; using CPU session (${error.message})")
                sessionOptions(threads, xnnpack = false).use { env.createSession(onnxBytes, it) }
            }
        }

        /**
         * The caller closes the options through use once the session has been created. ALL_OPT
         * enables every graph optimisation level.
         */
        private fun sessionOptions(threads: Int, xnnpack: Boolean): ai.onnxruntime.OrtSession.SessionOptions {
            val options = ai.onnxruntime.OrtSession.SessionOptions()
            options.setOptimizationLevel(ai.onnxruntime.OrtSession.SessionOptions.OptLevel.ALL_OPT)
            if (xnnpack) {
                options.setIntraOpNumThreads(1)
                options.addXnnpack(mapOf("intra_op_num_threads" to threads.toString()))
            } else {
                options.setIntraOpNumThreads(threads)
            }
            return options
        }

        /**
         * Decodes the asset as little-endian float32. For example, a 12-byte blob yields 3 floats,
         * and an empty blob yields an empty array that the geometry checks then judge.
         */
        private fun readFloat32Asset(context: Context, name: String): FloatArray {
            val bytes = context.assets.open(name).use { it.readBytes() }
            require(bytes.size % 4 == 0) { "asset $name not a float32 blob" }
            val buffer = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .asFloatBuffer()
            val out = FloatArray(bytes.size / 4)
            buffer.get(out)
            return out
        }

        /**
         * Bilinear resize (half-pixel centers) of interleaved RGB into a
         * planar [3, edge, edge] buffer.
         */
        private fun resizeToNchw(
            rgbSrgb: FloatArray,
            width: Int,
            height: Int,
            edge: Int,
            out: FloatArray,
        ): FloatArray {
            // Uses half-pixel centre mapping. With width 768 and edge 384 the scale is 2, so ox 0
            // samples sx 0.5, blending x0 0 and x1 1 at wx 0.5. When upscaling, for example width
            // 192, ox 0 gives sx -0.25, which is clamped to 0.
            val plane = edge * edge
            val scaleX = width.toFloat() / edge
            val scaleY = height.toFloat() / edge
            for (oy in 0 until edge) {
                val sy = ((oy + 0.5f) * scaleY - 0.5f).coerceIn(0f, (height - 1).toFloat())
                val y0 = sy.toInt().coerceIn(0, height - 1)
                // At the last row y1 stays equal to y0. For a one-pixel-high image wy is 0, so the
                // same row is used twice.
                val y1 = (y0 + 1).coerceAtMost(height - 1)
                val wy = sy - y0
                for (ox in 0 until edge) {
                    val sx = ((ox + 0.5f) * scaleX - 0.5f).coerceIn(0f, (width - 1).toFloat())
                    val x0 = sx.toInt().coerceIn(0, width - 1)
                    val x1 = (x0 + 1).coerceAtMost(width - 1)
                    val wx = sx - x0
                    // Source indices are interleaved RGB, giving three floats per pixel in
                    // row-major order.
                    val i00 = (y0 * width + x0) * 3
                    val i01 = (y0 * width + x1) * 3
                    val i10 = (y1 * width + x0) * 3
                    val i11 = (y1 * width + x1) * 3
                    val outPos = oy * edge + ox
                    for (c in 0 until 3) {
                        val top = rgbSrgb[i00 + c] + (rgbSrgb[i01 + c] - rgbSrgb[i00 + c]) * wx
                        val bot = rgbSrgb[i10 + c] + (rgbSrgb[i11 + c] - rgbSrgb[i10 + c]) * wx
                        val value = top + (bot - top) * wy
                        // The output is planar, with channel c occupying out[c*plane until
                        // (c+1)*plane], and channel order is kept as in the input.
                        out[c * plane + outPos] = value
                    }
                }
            }
            return out
        }

        /** Same as [resizeToNchw], with byte input scaled to [0, 1]. */
        private fun resizeToNchwFromBytes(
            rgbByte: ByteArray,
            width: Int,
            height: Int,
            edge: Int,
            out: FloatArray,
        ): FloatArray {
            val plane = edge * edge
            val scaleX = width.toFloat() / edge
            val scaleY = height.toFloat() / edge
            for (oy in 0 until edge) {
                val sy = ((oy + 0.5f) * scaleY - 0.5f).coerceIn(0f, (height - 1).toFloat())
                val y0 = sy.toInt().coerceIn(0, height - 1)
                val y1 = (y0 + 1).coerceAtMost(height - 1)
                val wy = sy - y0
                for (ox in 0 until edge) {
                    val sx = ((ox + 0.5f) * scaleX - 0.5f).coerceIn(0f, (width - 1).toFloat())
                    val x0 = sx.toInt().coerceIn(0, width - 1)
                    val x1 = (x0 + 1).coerceAtMost(width - 1)
                    val wx = sx - x0
                    val i00 = (y0 * width + x0) * 3
                    val i01 = (y0 * width + x1) * 3
                    val i10 = (y1 * width + x0) * 3
                    val i11 = (y1 * width + x1) * 3
                    val outPos = oy * edge + ox
                    for (c in 0 until 3) {
                        // Kotlin bytes are signed, so masking with 0xff recovers 0..255. For
                        // example, byte -1 becomes 255 and then 1.0.
                        fun value(index: Int): Float = (rgbByte[index].toInt() and 0xff) / 255f
                        val top = value(i00 + c) + (value(i01 + c) - value(i00 + c)) * wx
                        val bot = value(i10 + c) + (value(i11 + c) - value(i10 + c)) * wx
                        // Blends the two horizontally interpolated rows by wy, exactly as the
                        // float path does.
                        out[c * plane + outPos] = top + (bot - top) * wy
                    }
                }
            }
            return out
        }
    }
}
