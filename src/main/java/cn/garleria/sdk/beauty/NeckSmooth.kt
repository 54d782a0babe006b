/*
 * Smooths the neck area under each detected face by adding a bilateral-blur colour offset to its
 * pixels, leaving the input bitmap unwritten. apply makes one mutable copy and passes it to
 * smoothNeckInto for every face in turn. Each call sets a neck box from the face geometry alone
 * and shrinks that crop. surfaceBlurDelta computes per-pixel colour offsets on the shrunk crop,
 * and they are added back at full size, weighted by the skin mask, vertical and horizontal fades,
 * and strength. Offsets always come from the untouched input but are added to the copy's current
 * pixels, so overlapping neck boxes accumulate.
 */
package cn.garleria.sdk.beauty

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 颈部平滑：颈部**区域**用纯几何从 [FaceLandmarks.FaceGeom] 算（脸宽、中心、下巴位置，不看像素），
 * 所以不会出现「皮肤分割轮廓不稳 → 磨皮边界忽闪」。**磨皮作用了多少**不用硬阈值切割——
 * 而是对每个像素做**软混合**：用域/值域**双边加权**的局部平均，在颈纹/阴影边处因跨越亮度差降权，
 * 既磨平肤色差又不描纹。
 */
object NeckSmooth {

    /**
     * Radius is in shrunk-crop pixels, giving at most a 13x13 window, clipped at the crop border;
     * on the full image the reach grows as the crop shrinks.
     */
    private const val BLUR_RADIUS = 6       // 双边滤波的空间半径
    /**
     * Triangle range kernel: a neighbour whose luminance differs from the centre by 0.06 gets
     * weight 0.5, and by 0.12 or more gets weight 0.
     */
    private const val RANGE_T = 0.12f       // 亮度值域阈值（跨过颈纹/阴影边时降权）
    /**
     * Caps blur cost: a 512x300 crop is scaled by 0.5 to 256x150, while crops of 256 or less on
     * the long side stay as they are.
     */
    private const val INFER_EDGE = 256      // 颈部区域按此长边缩小后做双边滤波，再放回

    // 颈部区域的相对几何（按 face.width 自适应）：
    private const val NECK_WIDTH_FRAC = 0.86f   // 颈部带宽 ≈ 0.86*faceWidth（边缘再由软权重平滑收边）
    /**
     * Lengths are multiples of the face width in pixels; with fw=300 the neck reaches 375 px below
     * the chin and the chin fade is 18 px.
     */
    private const val NECK_DROP_FRAC = 1.25f    // 下巴下缘再下探 1.25*faceWidth
    private const val CHIN_GUARD_FRAC = 0.06f   // 下巴处的过渡带宽度

    /** 对每张脸的颈部做平滑；无脸/无掩膜或没有可处理的颈部时直接返回原图。 */
    fun apply(
        graded: Bitmap,
        alpha: SkinMask.SkinAlpha?,
        faces: List<FaceLandmarks.FaceGeom>,
        strength: Float
    ): Bitmap {
        // Strength outside 0..1 is clamped, so any value of zero or below disables the effect.
        val s = strength.coerceIn(0f, 1f)
        if (s <= 0f || alpha == null || alpha.data.isEmpty() || faces.isEmpty()) return graded
        // The pixel packing and unpacking below assume ARGB_8888; other configs are returned
        // untouched.
        if (graded.config != Bitmap.Config.ARGB_8888) return graded
        val w = graded.width
        val h = graded.height
        if (w <= 0 || h <= 0) return graded

        val out = graded.copy(Bitmap.Config.ARGB_8888, true)
        var changed = false
        for (face in faces) {
            if (smoothNeckInto(out, graded, alpha, face, s)) {
                changed = true
            }
        }
        // When no face yields a usable box, the copy is freed and the very same input object is
        // returned.
        if (!changed) {
            out.recycle()
            return graded
        }
        return out
    }

    /** 把一个人的颈部就地平滑进 [out]；返回是否真的处理了（颈部可见 & 够大）。 */
    private fun smoothNeckInto(
        out: Bitmap,
        graded: Bitmap,
        mask: SkinMask.SkinAlpha,
        face: FaceLandmarks.FaceGeom,
        s: Float
    ): Boolean {
        val w = graded.width
        val h = graded.height
        // Face fields are multiplied by image size, so they are read as fractions; w=1000 and
        // face.width=0.3 give fw=300 and neckHalf=129.
        val fw = (face.width * w).coerceAtLeast(2f)
        val cx = face.centerX * w
        val chinY = face.chinY * h
        val neckHalf = fw * NECK_WIDTH_FRAC * 0.5f
        val neckBottom = chinY + fw * NECK_DROP_FRAC
        val guard = fw * CHIN_GUARD_FRAC

        // 颈部外接矩形（全图像素坐标），夹到画面内。
        val x0 = (cx - neckHalf * 1.1f).toInt().coerceIn(0, w - 1)
        // The box is 10% wider than the neck band, and the clamps keep x1>x0 and y1>y0, so it is
        // at least one pixel each way.
        val x1 = (cx + neckHalf * 1.1f).toInt().coerceIn(x0 + 1, w)
        val y0 = (chinY - guard).toInt().coerceIn(0, h - 1)
        val y1 = (neckBottom).toInt().coerceIn(y0 + 1, h)
        val rw = x1 - x0
        val rh = y1 - y0
        // Boxes under 8 pixels on either side, such as a chin at the bottom edge, are skipped and
        // count as unprocessed.
        if (rw < 8 || rh < 8) return false

        // 颈部 crop，按 INFER_EDGE 缩小后做双边滤波。
        val raw = Bitmap.createBitmap(graded, x0, y0, rw, rh)
        val long = maxOf(rw, rh)
        val factor = if (long > INFER_EDGE) INFER_EDGE.toFloat() / long else 1f
        val iw = (rw * factor).toInt().coerceAtLeast(1)
        val ih = (rh * factor).toInt().coerceAtLeast(1)
        // Without scaling, the crop itself is read, so only a separate scaled bitmap is recycled.
        val small = if (iw == rw && ih == rh) raw else Bitmap.createScaledBitmap(raw, iw, ih, true)
        val inputPixels = IntArray(iw * ih)
        small.getPixels(inputPixels, 0, iw, 0, 0, iw, ih)
        if (small !== raw) small.recycle()
        // A crop of the whole immutable input is the input itself, which stays.
        if (raw !== graded) raw.recycle()

        // 归一 RGB/亮度，跑「表面模糊偏移」。
        val r = FloatArray(iw * ih); val g = FloatArray(iw * ih); val b = FloatArray(iw * ih); val lum = FloatArray(iw * ih)
        for (i in inputPixels.indices) {
            val c = inputPixels[i]
            val cr = ((c ushr 16) and 0xFF) / 255f
            val cg = ((c ushr 8) and 0xFF) / 255f
            val cb = (c and 0xFF) / 255f
            r[i] = cr; g[i] = cg; b[i] = cb
            // Rec. 601 luma weights; this luminance drives only the range kernel.
            lum[i] = 0.299f * cr + 0.587f * cg + 0.114f * cb
        }
        val (dR, dG, dB) = surfaceBlurDelta(r, g, b, lum, iw, ih)

        // 贴回原 bitmap 的颈部矩形，按（几何形状 × 分割轮廓）加权，**双线性**采样低分辨偏移图。
        val opixels = IntArray(rw * rh)
        // The base pixels come from out, not graded, so offsets stack on earlier faces' edits.
        out.getPixels(opixels, 0, rw, x0, y0, rw, rh)

        // 全局坐标 → mask / 低分辨偏移图 的低分辨坐标系（预先算好比例）。
        val mw = mask.width
        val mh = mask.height
        // Corner-aligned mapping: pixel 0 maps to 0 and pixel w-1 to mw-1.
        val maskSx = if (w > 1) (mw - 1f) / (w - 1f) else 0f
        val maskSy = if (h > 1) (mh - 1f) / (h - 1f) else 0f
        // Same end-to-end mapping into the offset grid; rw=512 and iw=256 give 255/511, about
        // 0.499.
        val dScaleX = if (rw > 1) (iw - 1f) / (rw.toFloat() - 1f) else 0f
        val dScaleY = if (rh > 1) (ih - 1f) / (rh.toFloat() - 1f) else 0f

        // 逐行并行：行内读写 opixels（分块不重叠），deltas/mask 只读，行间无依赖。
        BeautyParallel.forRange(0, rh) { rFrom, rTo ->
            for (yi in rFrom until rTo) {
                val fy = (y0 + yi).toFloat()
                val rowOff = yi * rw
                val dfy = yi * dScaleY
                // 垂直软裁切：下巴下渐显、颈底渐退。
                val vy = smoothstep(chinY - guard, chinY + guard, fy) *
                    (1f - smoothstep(neckBottom - guard * 2f, neckBottom, fy))
                // Rows above chinY-guard or at or below neckBottom have zero weight and are
                // skipped.
                if (vy <= 0f) continue
                val my = (y0 + yi) * maskSy
                for (xi in 0 until rw) {
                    val fx = (x0 + xi).toFloat()
                    // 水平形状约束：离中轴越远越淡出，到 neckHalf 处归零。
                    val dx = abs(fx - cx)
                    // Full strength out to 0.8*neckHalf, fading to zero at neckHalf; with
                    // neckHalf=129 that is 103 to 129 px from the axis.
                    val hx = 1f - smoothstep(neckHalf * 0.8f, neckHalf, dx)
                    if (hx <= 0f) continue
                    // 这块颈部的肤色置信（分割轮廓的柔性）。
                    val certainty = sampleAlpha(mask, fx * maskSx, my)
                    val wgt = certainty * vy * hx * s
                    if (wgt <= 0f) continue
                    val dfx = xi * dScaleX
                    val idx = rowOff + xi
                    val cur = opixels[idx]
                    // Offsets are in 0..1 units, so they are scaled to 0..255; wgt=0.5 applies
                    // half of the blur shift.
                    val nr = ((cur ushr 16) and 0xFF) + sampleF(dR, iw, ih, dfx, dfy) * wgt * 255f
                    val ng = ((cur ushr 8) and 0xFF) + sampleF(dG, iw, ih, dfx, dfy) * wgt * 255f
                    val nb = (cur and 0xFF) + sampleF(dB, iw, ih, dfx, dfy) * wgt * 255f
                    // Alpha is forced to opaque, and each channel is clamped after truncation.
                    opixels[idx] = (0xFF shl 24) or
                        (nr.toInt().coerceIn(0, 255) shl 16) or
                        (ng.toInt().coerceIn(0, 255) shl 8) or nb.toInt().coerceIn(0, 255)
                }
            }
        }
        // Only the neck box is written back; the rest of out is unchanged.
        out.setPixels(opixels, 0, rw, x0, y0, rw, rh)
        return true
    }

    // ---------- CPU 双边加权「表面模糊偏移」 ----------

    private fun surfaceBlurDelta(
        r: FloatArray, g: FloatArray, b: FloatArray, lum: FloatArray, w: Int, h: Int
    ): Triple<FloatArray, FloatArray, FloatArray> {
        // Offset arrays start at zero, so a pixel keeps zero offset unless a weighted average is
        // computed.
        val dR = FloatArray(w * h); val dG = FloatArray(w * h); val dB = FloatArray(w * h)
        val radius = BLUR_RADIUS
        val invRange = 1f / RANGE_T
        // 逐行并行（只读公用 r/g/b/lum，写各自 dR/dG/dB）。
        BeautyParallel.forRange(0, h) { rFrom, rTo ->
            for (y in rFrom until rTo) {
                val y0 = max(0, y - radius); val y1 = min(h - 1, y + radius)
                for (x in 0 until w) {
                    val i = y * w + x
                    val cl = lum[i]
                    val x0 = max(0, x - radius); val x1 = min(w - 1, x + radius)
                    var wsum = 0f; var sr = 0f; var sg = 0f; var sb = 0f
                    for (yy in y0..y1) {
                        val row = yy * w
                        for (xx in x0..x1) {
                            val n = row + xx
                            // 三角值域核：该邻点亮度越接近中心越高权（跨颈纹/阴影边时极小 → 边缘被「看见」不模糊）。
                            val weight = 1f - abs(lum[n] - cl) * invRange
                            if (weight > 0f) { wsum += weight; sr += r[n] * weight; sg += g[n] * weight; sb += b[n] * weight }
                        }
                    }
                    // The offset is the weighted neighbourhood mean minus the centre value; the
                    // centre always adds weight 1, so the sum is positive.
                    if (wsum > 0f) { dR[i] = sr / wsum - r[i]; dG[i] = sg / wsum - g[i]; dB[i] = sb / wsum - b[i] }
                }
            }
        }
        return Triple(dR, dG, dB)
    }

    /**
     * Bilinear lookup: interpolates along x on rows y0 and y1, then blends those by ty; at the
     * last column or row the neighbour index clamps onto itself.
     */
    private fun sampleF(d: FloatArray, w: Int, h: Int, x: Float, y: Float): Float {
        val x0 = x.toInt().coerceIn(0, w - 1); val y0 = y.toInt().coerceIn(0, h - 1)
        val x1 = (x0 + 1).coerceAtMost(w - 1); val y1 = (y0 + 1).coerceAtMost(h - 1)
        val tx = x - x0; val ty = y - y0
        return (d[y0 * w + x0] + (d[y0 * w + x1] - d[y0 * w + x0]) * tx) +
            ((d[y1 * w + x0] + (d[y1 * w + x1] - d[y1 * w + x0]) * tx) -
                (d[y0 * w + x0] + (d[y0 * w + x1] - d[y0 * w + x0]) * tx)) * ty
    }

    /**
     * Same bilinear lookup on mask data; a mask with no width or height gives 0, so that pixel
     * gets no smoothing.
     */
    private fun sampleAlpha(m: SkinMask.SkinAlpha, mx: Float, my: Float): Float {
        val w = m.width
        val h = m.height
        if (w <= 0 || h <= 0) return 0f
        val x0 = mx.toInt().coerceIn(0, w - 1); val y0 = my.toInt().coerceIn(0, h - 1)
        val x1 = (x0 + 1).coerceAtMost(w - 1); val y1 = (y0 + 1).coerceAtMost(h - 1)
        val tx = mx - x0; val ty = my - y0
        val d = m.data
        return (d[y0 * w + x0] + (d[y0 * w + x1] - d[y0 * w + x0]) * tx) +
            ((d[y1 * w + x0] + (d[y1 * w + x1] - d[y1 * w + x0]) * tx) -
                (d[y0 * w + x0] + (d[y0 * w + x1] - d[y0 * w + x0]) * tx)) * ty
    }

    /**
     * Hermite smoothstep; t=0.25 gives 0.15625 and t=0.5 gives 0.5; equal or reversed edges act as
     * a hard step at edge0.
     */
    private fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
        if (edge1 <= edge0) return if (x < edge0) 0f else 1f
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }
}
