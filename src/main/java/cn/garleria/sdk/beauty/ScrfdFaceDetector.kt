/*
 * Finds faces in a bitmap with an SCRFD ONNX model loaded from the app's assets, and returns boxes
 * and five landmark points normalized to [0,1]. The init block builds the session once and reads
 * the input size from the model. If anything throws, env and session stay null, and detect then
 * returns an empty list. detect stretches the bitmap to the input size and packs it into a
 * normalized CHW float tensor. It runs the session, decodes each stride's score, box and keypoint
 * outputs against a grid of anchor centers, then applies non-maximum suppression, a shape-and-size
 * gate and the MAX_FACES cap.
 */
package cn.garleria.sdk.beauty

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

class ScrfdFaceDetector(context: Context) {
    /**
     * The bitmap is stretched to inputW×inputH without keeping its aspect ratio, so multiplying
     * these coordinates by the original bitmap's width and height maps them back onto it.
     */
    data class Box(
        val rect: RectF,  // normalized [0..1], top-left/bottom-right
        val score: Float,
        val fivePoints: List<FloatArray>  // 5×2 normalized coords
    )

    /**
     * Held as Any? and cast back in detect and close; both are null when loading failed, which
     * `available` reports.
     */
    private val env: Any?
    private val session: Any?
    private val inputName: String
    /**
     * Taken from dims 3 and 2 of the model's NCHW input shape, or DEFAULT_INPUT when a dim is
     * missing or not positive (dynamic).
     */
    private val inputW: Int
    private val inputH: Int

    val available get() = session != null

    init {
        // Locals let each val below be assigned exactly once, after the try/catch has settled on
        // success or failure.
        var e: OrtEnvironment? = null
        var s: OrtSession? = null
        var name = ""
        var w = DEFAULT_INPUT
        var h = DEFAULT_INPUT
        var thrown: Throwable? = null
        try {
            val bytes = context.assets.open(MODEL_ASSET).use { it.readBytes() }
            e = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(2)
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL)
            }
            // use closes the SessionOptions once the session exists; the session itself is
            // released in close().
            s = opts.use { e.createSession(bytes, it) }
            name = s.inputNames.first()
            val shape = (s.inputInfo[name]?.info as? TensorInfo)?.shape
            h = shape?.getOrNull(2)?.takeIf { it > 0 }?.toInt() ?: DEFAULT_INPUT
            w = shape?.getOrNull(3)?.takeIf { it > 0 }?.toInt() ?: DEFAULT_INPUT
            Log.d(TAG, "SCRFD detector ready: input=${w}x$h name=$name")
        } catch (t: Throwable) {
            thrown = t
            // Both are cleared even if the environment was already obtained, so a partial load
            // still reports unavailable.
            e = null
            s = null
        }
        thrown?.let { Log.w(TAG, "SCRFD unavailable, will fall back to full-image MediaPipe: ${it.message}") }
        env = e
        session = s
        inputName = name
        inputW = w
        inputH = h
    }

    fun detect(bitmap: Bitmap): List<Box> {
        val ortEnv = env as? OrtEnvironment ?: return emptyList()
        val ortSession = session as? OrtSession ?: return emptyList()

        var scaled: Bitmap? = null
        return try {
            // Resize to model input
            scaled = Bitmap.createScaledBitmap(bitmap, inputW, inputH, true)
            val inputTensor = createInputTensor(ortEnv, scaled)
            val feeds = mapOf(inputName to inputTensor)
            val result = ortSession.run(feeds)
            // The inner finally frees the native result and input tensor even if decode throws;
            // the outer catch turns any failure into an empty list.
            try {
                val decoded = decode(result)
                nms(decoded, NMS_THRESHOLD)
                    .filter { plausible(it) }
                    .take(MAX_FACES)
            } finally {
                result.close()
                inputTensor.close()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "SCRFD detect failed: ${t.message}")
            emptyList()
        } finally {
            // Only a distinct scaled copy is recycled, so the caller's bitmap stays usable.
            scaled?.let { if (it !== bitmap) it.recycle() }
        }
    }

    fun close() {
        try {
            (session as? OrtSession)?.close()
        } catch (_: Throwable) {
        }
    }

    // A real face box is roughly square-ish and not a thin sliver/strip.
    private fun plausible(b: Box): Boolean {
        // Example: w=0.05, h=0.06 gives aspect 0.83 and area 0.003 ≥ RELIABLE_AREA, so it passes.
        // A 0.03×0.03 box has area 0.0009 and passes only with score ≥ 0.5.
        val w = b.rect.width()
        val h = b.rect.height()
        val area = w * h
        // The 1e-4 floor avoids dividing by a zero height.
        val aspect = w / maxOf(h, 1e-4f)
        if (aspect < ASPECT_MIN || aspect > ASPECT_MAX) return false
        // either a reliably-sized box, or a smaller one delivered on a very
        // confident score
        return area >= RELIABLE_AREA || (area >= SMALL_FACE_AREA && b.score >= SMALL_FACE_SCORE)
    }

    private fun createInputTensor(ortEnv: OrtEnvironment, bitmap: Bitmap): OnnxTensor {
        val pixels = IntArray(inputW * inputH)
        // Reads packed ARGB ints row by row, using inputW as the row stride.
        bitmap.getPixels(pixels, 0, inputW, 0, 0, inputW, inputH)
        // SCRFD expects CHW layout, normalized
        val shape = longArrayOf(1L, 3L, inputH.toLong(), inputW.toLong())
        val size = 3 * inputW * inputH
        // Direct buffer in native byte order, 4 bytes per float, for all three planes.
        val buffer = ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        val n = inputW * inputH
        for (i in 0 until n) {
            val c = pixels[i]
            val r = ((c shr 16) and 0xFF).toFloat()
            val g = ((c shr 8) and 0xFF).toFloat()
            val b = (c and 0xFF).toFloat()
            // SCRFD standard normalization: (x - 127.5) / 128
            buffer.put(i, (r - 127.5f) / 128f)
            buffer.put(n + i, (g - 127.5f) / 128f)
            buffer.put(2 * n + i, (b - 127.5f) / 128f)
        }
        buffer.rewind()
        return OnnxTensor.createTensor(ortEnv, buffer, shape)
    }

    private fun decode(result: OrtSession.Result): List<Box> {
        // Collect (count, dim, data)
        val tensors = ArrayList<OutputTensor>()
        // Each usable output is read as [count, dim], taken from a 2-D shape or from the last two
        // dims of a longer one; other shapes are skipped.
        for (i in 0 until result.size()) {
            val t = result.get(i) as? OnnxTensor ?: continue
            val shape = t.info.shape
            val last = if (shape.size >= 3) shape.last() else if (shape.size == 2) shape[1] else continue
            val dim = last.toInt()
            val count = if (shape.size >= 3) shape[shape.size - 2].toInt() else if (shape.size == 2) shape[0].toInt() else continue
            if (count <= 0) continue
            val buf = t.floatBuffer
            val data = FloatArray(buf.remaining())
            buf.get(data)
            tensors.add(OutputTensor(count, dim, data))
        }

        val allBoxes = ArrayList<Box>()
        // Score outputs have dim 1, the matching box output has dim 4 and the optional keypoint
        // output has dim 10, paired by equal count. A score output with no box partner is skipped.
        val scoreTensors = tensors.filter { it.dim == 1 }
        for (scoreT in scoreTensors) {
            val count = scoreT.count
            val bboxT = tensors.firstOrNull { it.count == count && it.dim == 4 } ?: continue
            val kpsT  = tensors.firstOrNull { it.count == count && it.dim == 10 }
            // For a 640×640 input, strides 8, 16 and 32 expect 12800, 3200 and 800 rows (two
            // anchors per cell).
            val stride = inferStride(count)
            val priors = centersFor(stride, count)
            for (j in 0 until count) {
                val rawScore = scoreT.data[j]
                val score = toProb(rawScore)
                // Rows past the generated prior list are dropped, so a count larger than the grid
                // cannot index out of range.
                if (score < SCORE_THRESHOLD || j >= priors.size) continue
                val cx = priors[j].first
                val cy = priors[j].second
                // Deltas are in stride units. At center (320,320), stride 16 and dx1=2, the left
                // edge is 320−32=288, and 288/640 gives 0.45.
                val dx1 = bboxT.data[j * 4]     * stride
                val dy1 = bboxT.data[j * 4 + 1] * stride
                val dx2 = bboxT.data[j * 4 + 2] * stride
                val dy2 = bboxT.data[j * 4 + 3] * stride
                val x1 = ((cx - dx1) / inputW).coerceIn(0f, 1f)
                val y1 = ((cy - dy1) / inputH).coerceIn(0f, 1f)
                val x2 = ((cx + dx2) / inputW).coerceIn(0f, 1f)
                val y2 = ((cy + dy2) / inputH).coerceIn(0f, 1f)
                // At 640×640, MIN_AREA corresponds to about a 14×14 pixel box.
                if ((x2 - x1) * (y2 - y1) < MIN_AREA) continue // skip tiny boxes
                val five = decodeFivePoints(kpsT, j, stride, priors[j])
                allBoxes.add(Box(RectF(x1, y1, x2, y2), score, five))
            }
        }
        return allBoxes
    }

    private fun decodeFivePoints(
        kpsTensor: OutputTensor?,
        index: Int,
        stride: Int,
        prior: Pair<Float, Float>
    ): List<FloatArray> {
        if (kpsTensor == null) return emptyList()
        val base = index * 10
        // Returns no points rather than reading past the end of a short keypoint tensor.
        if (base + 9 >= kpsTensor.data.size) return emptyList()
        val pts = ArrayList<FloatArray>(5)
        for (p in 0 until 5) {
            // Each landmark is an offset from the anchor center, scaled by the stride, then
            // normalized and clamped like the box.
            val px = (prior.first + kpsTensor.data[base + p * 2]     * stride) / inputW
            val py = (prior.second + kpsTensor.data[base + p * 2 + 1] * stride) / inputH
            pts.add(floatArrayOf(px.coerceIn(0f, 1f), py.coerceIn(0f, 1f)))
        }
        return pts
    }

    // Find stride whose expected (H/s * W/s * 2) best matches count
    private fun inferStride(count: Int): Int =
        STRIDES.minBy { s -> kotlin.math.abs((inputW / s) * (inputH / s) * 2 - count) }

    private fun centersFor(stride: Int, count: Int): List<Pair<Float, Float>> {
        val wGrid = inputW / stride
        val hGrid = inputH / stride
        val centers = ArrayList<Pair<Float, Float>>(count)
        // anchors per location, derived from the output count
        val anchorsPerLoc = maxOf(1, count / maxOf(1, wGrid * hGrid))
        for (y in 0 until hGrid) {
            for (x in 0 until wGrid) {
                val cx = x * stride.toFloat()
                val cy = y * stride.toFloat()
                repeat(anchorsPerLoc) { centers.add(cx to cy) }
            }
        }
        return centers
    }

    private fun toProb(raw: Float): Float {
        // Heuristic: if already in [0,1], pass through; otherwise apply sigmoid.
        return if (raw in 0f..1f) raw else (1f / (1f + kotlin.math.exp(-raw)))
    }

    private fun nms(items: List<Box>, iouThreshold: Float): List<Box> {
        // Greedy suppression: keep the highest score, drop every remaining box overlapping it by
        // more than the threshold, and repeat. Equal boxes keep only the first.
        val sorted = items.sortedByDescending { it.score }.toMutableList()
        val out = ArrayList<Box>()
        while (sorted.isNotEmpty()) {
            val best = sorted.removeAt(0)
            out.add(best)
            sorted.removeAll { iou(best.rect, it.rect) > iouThreshold }
        }
        return out
    }

    private fun iou(a: RectF, b: RectF): Float {
        val interLeft   = max(a.left, b.left)
        val interTop    = max(a.top, b.top)
        val interRight  = min(a.right, b.right)
        val interBottom = min(a.bottom, b.bottom)
        val interW = max(0f, interRight - interLeft)
        val interH = max(0f, interBottom - interTop)
        val inter = interW * interH
        val union = a.width() * a.height() + b.width() * b.height() - inter
        // A zero union, from degenerate boxes, counts as no overlap.
        return if (union > 0f) inter / union else 0f
    }

    /**
     * data is a flat row-major copy of count×dim floats, so row j, column k is at j*dim+k.
     */
    private data class OutputTensor(val count: Int, val dim: Int, val data: FloatArray)

    companion object {
        private const val TAG = "chroma-scrfd"
        private const val MODEL_ASSET = "scrfd_500m.onnx"
        private const val DEFAULT_INPUT = 640
        /**
         * Compared against the probability returned by toProb, not the raw output.
         */
        private const val SCORE_THRESHOLD = 0.40f
        private const val NMS_THRESHOLD = 0.45f
        private const val MIN_AREA = 0.0005f
        private const val MAX_FACES = 10
        // plausibility gate: a face box must be roughly square-ish and not a
        // thin sliver.
        private const val ASPECT_MIN = 0.5f
        private const val ASPECT_MAX = 2.0f
        // reliable-area gate.
        private const val RELIABLE_AREA = 0.002f
        // smaller faces are accepted only at a higher confidence.
        private const val SMALL_FACE_AREA = 0.0008f
        private const val SMALL_FACE_SCORE = 0.5f
        private val STRIDES = intArrayOf(8, 16, 32)
    }
}
