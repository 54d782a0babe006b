package cn.garleria.sdk.beauty

import android.graphics.Bitmap
import cn.garleria.sdk.ChromaSkinRetouchEngine

/**
 * 皮肤内局部祛斑 / 祛痘。
 *
 * ## 按连通块局部推理
 *
 * 把皮肤 α 掩模分连通块，取每块 bbox → 按 [ROI_PAD_FRAC] 外扩 → 长边缩到 ≤[INFER_MAX_EDGE] →
 * 单块经 [ChromaSkinRetouchEngine] 推理 → 取该块残差写回其 bbox 区域。
 *
 * ## α 即权重
 *
 * 写回时以皮肤 [SkinMask.SkinAlpha] 双线性采样的 α 乘 strength 作为混合权重。
 *
 * ## 运行线程
 *
 * 推理同步调用 [ChromaSkinRetouchEngine.retouch]。
 */
object SkinRetouch {

    /** 连通块阈值：α≥该值的像素算"皮肤区域"候选。 */
    private const val ROI_ALPHA_THRESHOLD = 0.3f

    /** 过滤杂点：连通块像素数 < 掩图总像素×此比例（且至少 4）时丢弃。 */
    private const val MIN_BLOB_FRAC = 0.0015f

    /** 最多处理的连通块数。 */
    private const val MAX_FACES = 5

    /** 每块 ROI 送推理前缩放到的最大长边。 */
    private const val INFER_MAX_EDGE = 384

    /** bbox 外扩比例。 */
    private const val ROI_PAD_FRAC = 0.18f

    /** strength 乘到残差混合权重上的增益。 */
    private const val RETOUCH_GAIN = 1.0f

    /** strength 与混合权重的上限。 */
    private const val MAX_BLEND = 1.0f

    /**
     * 按皮肤 α 掩模对 [graded] 做 AI 祛斑。
     *
     * @param graded ARGB_8888 底图，**不改不回收**，返回新 bitmap（无可写回的块或非 ARGB_8888 时原样返回）。
     * @param alpha 皮肤 α；为 null/空 → 原样返回。
     * @param strength 0..1 全局力度；≤0 → 原样返回。
     * @param engine [ChromaSkinRetouchEngine]；null → 原样返回。
     */
    fun apply(
        graded: Bitmap,
        alpha: SkinMask.SkinAlpha?,
        strength: Float,
        engine: ChromaSkinRetouchEngine?,
    ): Bitmap {
        val s = strength.coerceIn(0f, MAX_BLEND)
        if (engine == null || s <= 0f || alpha == null || alpha.data.isEmpty()) return graded
        if (graded.config != Bitmap.Config.ARGB_8888) return graded
        val W = graded.width
        val H = graded.height
        if (W <= 0 || H <= 0) return graded
        val mw = alpha.width
        val mh = alpha.height
        if (mw <= 0 || mh <= 0) return graded

        val blobs = skinBlobs(alpha)
        if (blobs.isEmpty()) return graded

        // Work on a copy and crop each ROI from the untouched graded, so overlapping ROIs always
        // infer on original pixels, never on an earlier blob's output.
        val out = graded.copy(Bitmap.Config.ARGB_8888, true)
        var applied = false
        for (b in blobs) if (retouchBlobInto(out, graded, alpha, b, s, engine)) applied = true
        // Free the unused copy so callers can compare the result with graded to tell whether
        // anything changed.
        if (!applied) { out.recycle(); return graded }
        return out
    }

    /** 连通块：α≥[ROI_ALPHA_THRESHOLD] 的 8-邻域联通域（栈式遍历）。超过 [MAX_FACES] 块时按面积降序取前 [MAX_FACES] 块。 */
    private fun skinBlobs(alpha: SkinMask.SkinAlpha): List<Blob> {
        val w = alpha.width
        val h = alpha.height
        val d = alpha.data
        val total = w * h
        val visited = IntArray(total) { -1 }
        val queue = ArrayDeque<Int>()
        val blobs = ArrayList<Blob>()
        // For a 256×256 mask, 65536 × 0.0015 = 98.3, so blobs under 98 pixels are dropped.
        val minPixels = maxOf(4, (total * MIN_BLOB_FRAC).toInt())
        for (start in 0 until total) {
            if (visited[start] != -1 || d[start] < ROI_ALPHA_THRESHOLD) continue
            val id = blobs.size
            // Pixels are marked when pushed, not when popped, so each pixel enters the stack at
            // most once.
            visited[start] = id
            queue.clear()
            queue.addLast(start)
            val sx = start % w
            val sy = start / w
            var minX = sx; var maxX = sx; var minY = sy; var maxY = sy
            var count = 0
            while (queue.isNotEmpty()) {
                val idx = queue.removeLast()
                val x = idx % w
                val y = idx / w
                count++
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
                for (ny in (y - 1)..(y + 1)) {
                    for (nx in (x - 1)..(x + 1)) {
                        if ((nx == x && ny == y) || nx < 0 || nx >= w || ny < 0 || ny >= h) continue
                        val nidx = ny * w + nx
                        if (visited[nidx] == -1 && d[nidx] >= ROI_ALPHA_THRESHOLD) {
                            visited[nidx] = id
                            queue.addLast(nidx)
                        }
                    }
                }
            }
            // Dropped blobs keep their pixels marked visited, so the outer scan never restarts
            // inside them.
            if (count >= minPixels) blobs.add(Blob(minX, minY, maxX, maxY, count))
        }
        if (blobs.size > MAX_FACES) {
            blobs.sortByDescending { it.area }
            return blobs.subList(0, MAX_FACES)
        }
        return blobs
    }

    /**
     * 对一块做「外扩 ROI → 长边缩放 → 推理 → 残差写回」。
     *
     * @return true 若已写回。
     */
    private fun retouchBlobInto(
        out: Bitmap,
        graded: Bitmap,
        alpha: SkinMask.SkinAlpha,
        blob: Blob,
        strength: Float,
        engine: ChromaSkinRetouchEngine,
    ): Boolean {
        val W = graded.width
        val H = graded.height
        val mw = alpha.width
        val mh = alpha.height
        // mask bbox (mask coords) -> canvas coords
        val sx = W.toFloat() / mw
        val sy = H.toFloat() / mh
        var roiX0 = (blob.gx0 * sx).toInt()
        var roiY0 = (blob.gy0 * sy).toInt()
        // gx1 is inclusive, so +1 gives an exclusive edge. With mask width 64 and canvas 1024 (sx
        // = 16), gx0 = 10 and gx1 = 20 map to 160..336.
        val roiX1p = ((blob.gx1 + 1) * sx).toInt()
        val roiY1p = ((blob.gy1 + 1) * sy).toInt()
        // pad by ROI_PAD_FRAC and clamp to the canvas.
        val padW = ((roiX1p - roiX0) * ROI_PAD_FRAC).toInt()
        val padH = ((roiY1p - roiY0) * ROI_PAD_FRAC).toInt()
        roiX0 = (roiX0 - padW).coerceIn(0, W - 1)
        roiY0 = (roiY0 - padH).coerceIn(0, H - 1)
        // The lower bound roiX0 + 1 keeps the width at least 1 even after clamping.
        val roiX1 = (roiX1p + padW).coerceIn(roiX0 + 1, W)
        val roiY1 = (roiY1p + padH).coerceIn(roiY0 + 1, H)
        val roiW = roiX1 - roiX0
        val roiH = roiY1 - roiY0
        if (roiW < 8 || roiH < 8) return false

        // A crop of the whole immutable input is graded itself, so it is recycled only if new.
        val crop = Bitmap.createBitmap(graded, roiX0, roiY0, roiW, roiH)
        // downscale 到 ≤ INFER_MAX_EDGE
        val long = maxOf(roiW, roiH)
        // A 960×640 ROI gets scale 0.4 and is inferred at 384×256; ROIs up to 384 are sent at full
        // size.
        val scale = if (long > INFER_MAX_EDGE) INFER_MAX_EDGE.toFloat() / long else 1f
        val inW = (roiW * scale).toInt().coerceAtLeast(1)
        val inH = (roiH * scale).toInt().coerceAtLeast(1)
        val input = if (scale < 1f) {
            Bitmap.createScaledBitmap(crop, inW, inH, true)
        } else crop
        // On a null result, free every temporary bitmap and report nothing written.
        val res = engine.retouch(input) ?: run { if (input != crop) input.recycle(); if (crop !== graded) crop.recycle(); return false }
        // 残差：(res - input) ~ [-1,1]，在 input 原图尺寸算好，再 bilinear 到 ROI 尺寸写回。
        val n = inW * inH
        val rIn = IntArray(n); input.getPixels(rIn, 0, inW, 0, 0, inW, inH)
        // The result is read as an inW×inH region with the input's stride, so it must be at least
        // the input's size.
        val rOut = IntArray(n); res.getPixels(rOut, 0, inW, 0, 0, inW, inH)
        res.recycle()
        if (input != crop) input.recycle()
        if (crop !== graded) crop.recycle()

        // Per-channel differences in -1..1; the alpha channel of both bitmaps is ignored.
        val resid = FloatArray(n * 3)
        for (i in 0 until n) {
            val a = rIn[i]; val b = rOut[i]
            val r = ((b shr 16) and 0xff) - ((a shr 16) and 0xff)
            val g = ((b shr 8) and 0xff) - ((a shr 8) and 0xff)
            val bb = (b and 0xff) - (a and 0xff)
            val off = i * 3
            resid[off] = r / 255f
            resid[off + 1] = g / 255f
            resid[off + 2] = bb / 255f
        }

        // 写回：逐 ROI 像素，bilinear 取 input 残差 (srcX,srcY)，α 填混；按行分段并行。
        // The residual is added to graded's pixels, not out's, so where two ROIs overlap the later
        // blob's result replaces the earlier one instead of adding a second residual on top.
        val outPx = IntArray(roiW * roiH)
        graded.getPixels(outPx, 0, roiW, roiX0, roiY0, roiW, roiH)
        // Maps are corner-aligned: canvas 0 maps to mask 0 and canvas W-1 to mask mw-1, so samples
        // stay inside the mask.
        val roiYScale = if (H > 1) (mh - 1f) / (H - 1f) else 0f
        // ROI row roiH-1 maps to input row inH-1, so y0 never passes the last residual row.
        val invRoiH = if (roiH > 1) (inH - 1).toFloat() / (roiH - 1) else 0f
        val maskXScale = if (W > 1) (mw - 1f) / (W - 1f) else 0f
        val invRoiW = if (roiW > 1) (inW - 1).toFloat() / (roiW - 1) else 0f
        // Each chunk writes only rows from..to of outPx, so chunks never touch the same entries.
        BeautyParallel.forRange(0, roiH) { from, to ->
            for (y in from until to) {
                val my = (roiY0 + y) * roiYScale
                val srcY0 = y * invRoiH
                val y0 = srcY0.toInt()
                val ay = srcY0 - y0
                for (x in 0 until roiW) {
                    var aw = sampleAlpha(alpha, (roiX0 + x) * maskXScale, my) * strength * RETOUCH_GAIN
                    // A pixel with zero weight keeps graded's value, which no other blob changes either.
                    if (aw <= 0f) continue
                    if (aw > MAX_BLEND) aw = MAX_BLEND
                    val srcX0 = x * invRoiW
                    val x0 = srcX0.toInt()
                    val ax = srcX0 - x0
                    // bilinear 残差（按通道独立 lerp）
                    val dr = lerp(resid, inW, inH, x0, y0, ax, ay) * aw
                    val dg = lerp(resid, inW, inH, x0, y0, ax, ay, chan = 1) * aw
                    val db = lerp(resid, inW, inH, x0, y0, ax, ay, chan = 2) * aw
                    val oi = y * roiW + x
                    val px = outPx[oi]
                    val r = (((px shr 16) and 0xff) + dr * 255f).toInt().coerceIn(0, 255)
                    val g = (((px shr 8) and 0xff) + dg * 255f).toInt().coerceIn(0, 255)
                    val b = ((px and 0xff) + db * 255f).toInt().coerceIn(0, 255)
                    // Every pixel that gets a residual is written fully opaque, whatever its
                    // original alpha.
                    outPx[oi] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
        }
        out.setPixels(outPx, 0, roiW, roiX0, roiY0, roiW, roiH)
        return true
    }

    /** bilinear：在 (x0+ax, y0+ay) 处对 resid 的第 chan 通道（0/1/2）采样，ax/ay 为已算的分数步长。 */
    private fun lerp(
        resid: FloatArray, mw: Int, mh: Int, x0: Int, y0: Int, ax: Float, ay: Float, chan: Int = 0,
    ): Float {
        // At the last column or row, x1 = x0 (or y1 = y0), so the fraction multiplies a zero
        // difference.
        val x1 = (x0 + 1).coerceAtMost(mw - 1)
        val y1 = (y0 + 1).coerceAtMost(mh - 1)
        val c00 = resid[(y0 * mw + x0) * 3 + chan]
        val c10 = resid[(y0 * mw + x1) * 3 + chan]
        val c01 = resid[(y1 * mw + x0) * 3 + chan]
        val c11 = resid[(y1 * mw + x1) * 3 + chan]
        val top = c00 + (c10 - c00) * ax
        val bot = c01 + (c11 - c01) * ax
        return top + (bot - top) * ay
    }

    /** 双线性采 alpha（mask 坐标 fx/fy）。 */
    private fun sampleAlpha(alpha: SkinMask.SkinAlpha, fx: Float, fy: Float): Float {
        val mw = alpha.width
        val mh = alpha.height
        if (mw <= 0 || mh <= 0) return 0f
        val x0 = fx.toInt().coerceIn(0, mw - 1)
        val y0 = fy.toInt().coerceIn(0, mh - 1)
        val x1 = (x0 + 1).coerceAtMost(mw - 1)
        val y1 = (y0 + 1).coerceAtMost(mh - 1)
        val ax = fx - x0
        val ay = fy - y0
        val d = alpha.data
        val c00 = d[y0 * mw + x0]
        val c10 = d[y0 * mw + x1]
        val c01 = d[y1 * mw + x0]
        val c11 = d[y1 * mw + x1]
        val top = c00 + (c10 - c00) * ax
        val bot = c01 + (c11 - c01) * ax
        return top + (bot - top) * ay
    }

    /**
     * Bounds are mask coordinates with gx1/gy1 inclusive; area is the blob's pixel count, not its
     * bbox area.
     */
    private class Blob(var gx0: Int, var gy0: Int, var gx1: Int, var gy1: Int, var area: Int)
}
