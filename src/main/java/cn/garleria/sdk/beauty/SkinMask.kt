/*
 * Estimates a per-pixel skin strength map and applies skin effects with it. build samples the
 * image on a grid whose long edge is at most 256. It multiplies a bilinearly sampled person-mask
 * confidence by a colour-based skin score, then opens and box-blurs the result into a SkinAlpha.
 * excludeFacialFeatures can then remove eyes, mouth, nose wings and brows using landmark geometry.
 * whiten and visualize stretch that low-resolution map over the full-size bitmap with
 * endpoint-aligned bilinear sampling. Each stage returns a new array or bitmap, or returns its
 * input unchanged when the map is empty or the effect is off.
 */
package cn.garleria.sdk.beauty

import android.graphics.Bitmap

/**
 * 皮肤区域遮罩：在人体掩膜内用 RGB 色彩规则判定哪些像素是皮肤、强度多大。
 */
object SkinMask {

    /** 单通道 [0,1] 皮肤强度，W×H。 */
    data class SkinAlpha(val data: FloatArray, val width: Int, val height: Int) {
        /** 强度 >= 0.5 的像素占比；0 表示没起作用。 */
        fun coverage(): Float {
            // An empty map counts as zero coverage, which also avoids dividing by zero. For
            // example, data [0.6, 0.2, 0.1, 0.9] gives 2/4 = 0.5.
            if (data.isEmpty()) return 0f
            var n = 0
            for (v in data) {
                if (v >= 0.5f) {
                    n++
                }
            }
            return n.toFloat() / data.size
        }

        /** 强度 >= 0.15（含羽化过渡带）的像素占比。 */
        fun touchedFraction(): Float {
            // This uses the same counting as coverage with a lower threshold, so feathered edges
            // count too. For [0.6, 0.2, 0.1, 0.9] it returns 3/4 = 0.75.
            if (data.isEmpty()) return 0f
            var n = 0
            for (v in data) {
                if (v >= 0.15f) {
                    n++
                }
            }
            return n.toFloat() / data.size
        }
    }

    /** 掩膜估算分辨率的长边上限，与输入 bitmap 大小无关。 */
    private const val MASK_EDGE = 256

    /** 在人体掩膜内按色彩判定皮肤强度：长边缩到 MASK_EDGE 估算，再做开运算和盒式模糊。 */
    fun build(bitmap: Bitmap, personMask: BodyProtect.PersonMask): SkinAlpha {
        // An empty person mask yields a 0×0 map, and every later stage treats that as "no skin"
        // and returns its input.
        if (personMask.data.isEmpty()) return SkinAlpha(FloatArray(0), 0, 0)
        // 长边锁到 MASK_EDGE，下游只处理缩小后的尺寸。
        val srcEdge = kotlin.math.max(bitmap.width, bitmap.height)
        // The image is only shrunk, never enlarged. For example, 1024×768 gives scale 0.25 and a
        // 256×192 grid, while 200×150 keeps scale 1.
        val scale = if (srcEdge > MASK_EDGE) MASK_EDGE.toFloat() / srcEdge else 1f
        val gw = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val gh = (bitmap.height * scale).toInt().coerceAtLeast(1)
        // The bitmap is resampled only when the grid size differs, so a small input is read
        // directly without a copy.
        val source =
            if (gw != bitmap.width || gh != bitmap.height) Bitmap.createScaledBitmap(bitmap, gw, gh, true)
            else bitmap
        val samples = IntArray(gw * gh)
        source.getPixels(samples, 0, gw, 0, 0, gw, gh)

        val raw = FloatArray(samples.size)
        // This maps grid columns onto person-mask columns so both end pixels line up. For a
        // 128-wide mask and gw 256, x 255 lands on 255 × 127/255 = 127. A one-column grid uses
        // scale 0 and samples column 0.
        val mxScale = if (gw > 1) (personMask.width - 1f) / (gw - 1f) else 0f
        val myScale = if (gh > 1) (personMask.height - 1f) / (gh - 1f) else 0f
        for (y in 0 until gh) {
            val rowBase = y * gw
            val my = y * myScale
            for (x in 0 until gw) {
                val body =
                    sampleBilinear(
                        personMask.data, personMask.width, personMask.height, x * mxScale, my
                    )
                // 人体置信度 > 0.02 的像素才参与；皮肤强度 = 人体置信度 × 色彩置信度。
                if (body <= 0.02f) continue
                // Channels are unpacked from the ARGB int; alpha is ignored.
                val argb = samples[rowBase + x]
                val color = skinColorConf(argb shr 16 and 0xFF, argb shr 8 and 0xFF, argb and 0xFF)
                raw[rowBase + x] = body * color
            }
        }
        // 开运算（先腐蚀后膨胀，各 OPEN_RADIUS）去掉孤立噪点。
        val opened = morph(morph(raw, gw, gh, OPEN_RADIUS, true), gw, gh, OPEN_RADIUS, false)
        // The blur radius of 2 softens the edges of the opened map over a 5-pixel window, which
        // creates the transition band counted by touchedFraction.
        val blurred = boxBlur(opened, gw, gh, FEATHER_RADIUS)
        return SkinAlpha(blurred, gw, gh)
    }

    /**
     * 调试可视化：按皮肤强度 × strength 把像素混向浅绿色。
     */
    fun visualize(
        graded: Bitmap,
        alpha: SkinAlpha,
        strength: Float,
    ): Bitmap {
        // With no skin map the same bitmap is returned, not a copy.
        if (alpha.data.isEmpty()) return graded
        val w = graded.width
        val h = graded.height
        val pixels = IntArray(w * h)
        graded.getPixels(pixels, 0, w, 0, 0, w, h)
        val clamped = strength.coerceIn(0f, 1f)
        // These map output pixels to skin-map coordinates with endpoints aligned, the same scheme
        // as in build.
        val rx = if (w > 1) (alpha.width - 1f) / (w - 1f) else 0f
        val ry = if (h > 1) (alpha.height - 1f) / (h - 1f) else 0f
        for (y in 0 until h) {
            val base = y * w
            for (x in 0 until w) {
                val a =
                    sampleBilinear(alpha.data, alpha.width, alpha.height, x * rx, y * ry) * clamped
                if (a <= 0f) {
                    continue
                }
                val color = pixels[base + x]
                val inv = 1f - a
                // Each channel is blended toward (40, 255, 80) by a. For example, red 200 with a =
                // 0.5 becomes 200 × 0.5 + 40 × 0.5 = 120.
                val nr = ((color shr 16 and 0xFF) * inv + 40f * a).toInt().coerceIn(0, 255)
                val ng = ((color shr 8 and 0xFF) * inv + 255f * a).toInt().coerceIn(0, 255)
                val nb = ((color and 0xFF) * inv + 80f * a).toInt().coerceIn(0, 255)
                pixels[base + x] = 0xFF000000.toInt() or (nr shl 16) or (ng shl 8) or nb
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * 把眼、嘴、鼻翼、眉毛从 skinAlpha 中排除（边界羽化）。没有有效人脸时原样返回。
     */
    fun excludeFacialFeatures(
        alpha: SkinAlpha,
        faces: List<FaceLandmarks.FaceGeom>,
    ): SkinAlpha {
        // With no map or no faces, the same SkinAlpha instance is returned.
        if (alpha.data.isEmpty() || faces.isEmpty()) {
            return alpha
        }
        val gw = alpha.width
        val gh = alpha.height
        val n = gw * gh
        // The gate is a multiplier per grid cell. Each feature only lowers it via min, so
        // overlapping features combine by their minimum, not their product.
        val gate = FloatArray(n)
        // 默认 1（全保留）。
        for (i in 0 until n) gate[i] = 1f
        // This stays false unless at least one face passes the point-count check. That lets the
        // method return the input instead of an identical copy.
        var anyFace = false
        for (geom in faces) {
            // Faces with fewer than 468 points are skipped, since the fixed landmark indices used
            // below must exist.
            if (geom.pointCount < 468) continue
            // 眼 / 嘴 / 鼻翼：以两点距离定半径的圆，径向羽化。
            excludeCircleG(gate, gw, gh, geom, L_EYE_OUT, L_EYE_IN, L_EYE_TOP, L_EYE_BOT, 0.95f, 1.6f)
            excludeCircleG(gate, gw, gh, geom, R_EYE_OUT, R_EYE_IN, R_EYE_TOP, R_EYE_BOT, 0.95f, 1.6f)
            excludeCircleG(gate, gw, gh, geom, MOUTH_L, MOUTH_R, MOUTH_L, MOUTH_R, 0.55f, 1.5f)
            excludeCircleG(gate, gw, gh, geom, NOSE_ALA_L, NOSE_ALA_R, NOSE_ALA_L, NOSE_ALA_R, 0.5f, 1.4f)
            // 眉毛：按关键点包围盒的椭圆，径向羽化。
            excludeEllipseG(gate, gw, gh, geom, LEFT_EYEBROW, 0.15f, 1.5f)
            excludeEllipseG(gate, gw, gh, geom, RIGHT_EYEBROW, 0.15f, 1.5f)
            anyFace = true
        }
        if (!anyFace) return alpha
        // The final alpha is the original strength times the gate, so an excluded centre becomes 0
        // and feathered rims are scaled down.
        val result = FloatArray(alpha.data.size)
        for (i in 0 until alpha.data.size) {
            result[i] = alpha.data[i] * gate[i]
        }
        return SkinAlpha(result, gw, gh)
    }

    /**
     * This lowers the gate inside a feathered circle. The centre is the midpoint of landmarks a
     * and b horizontally and of top and bot vertically. Landmark coordinates are scaled by the
     * grid width and height.
     */
    private fun excludeCircleG(
        feat: FloatArray,
        w: Int,
        h: Int,
        face: FaceLandmarks.FaceGeom,
        aIdx: Int,
        bIdx: Int,
        topIdx: Int,
        botIdx: Int,
        radFrac: Float,
        featherHi: Float,
    ) {
        val ax = face.lx(aIdx) * w
        val bx = face.lx(bIdx) * w
        val topY = face.ly(topIdx)
        val botY = face.ly(botIdx)
        val cx = (ax + bx) * 0.5f
        val cyTop = topY * h
        val cyBot = botY * h
        val cy = (cyTop + cyBot) * 0.5f
        // 半径取两点水平距离（至少 2 像素）× radFrac。
        val faceSpacing = kotlin.math.max(kotlin.math.abs(ax - bx), 2f)
        // For example, eye corners 20 px apart with radFrac 0.95 give radius 19; with featherHi
        // 1.6 the gate returns to 1 at 30.4 px.
        val radius = faceSpacing * radFrac
        if (radius <= 0f) return
        val featherEnd = radius * featherHi
        // The scan window is the feather square clamped to the grid. It may be empty when the
        // circle lies fully outside.
        val minX = (cx - featherEnd).toInt().coerceIn(0, w - 1)
        val maxX = (cx + featherEnd).toInt().coerceIn(0, w - 1)
        val minY = (cy - featherEnd).toInt().coerceIn(0, h - 1)
        val maxY = (cy + featherEnd).toInt().coerceIn(0, h - 1)
        if (maxX < minX || maxY < minY) return
        val invRadius = 1f / radius
        var yy = minY
        while (yy <= maxY) {
            val dy = yy - cy
            val dyN = dy * invRadius
            var xx = minX
            while (xx <= maxX) {
                val dx = xx - cx
                val dxN = dx * invRadius
                // The distance is in radius units, so featherHi is a multiple of the radius.
                val dist = kotlin.math.sqrt(dxN * dxN + dyN * dyN)
                // 中心为 0，向外到 featherHi 平滑回到 1；只取更小值。
                val g = smoothstep(0f, featherHi, dist)
                val idx = yy * w + xx
                if (g < feat[idx]) feat[idx] = g
                xx++
            }
            yy++
        }
    }

    /** 由关键点包围盒求椭圆，半轴放大 (1+padFrac) 倍（至少 1 像素），径向羽化。 */
    private fun excludeEllipseG(
        feat: FloatArray,
        w: Int,
        h: Int,
        face: FaceLandmarks.FaceGeom,
        idxs: IntArray,
        padFrac: Float,
        featherHi: Float,
    ) {
        // Starting from extreme values lets the first landmark set both ends of the box.
        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (i in idxs) {
            val px = face.lx(i) * w
            val py = face.ly(i) * h
            if (px < minX) minX = px
            if (px > maxX) maxX = px
            if (py < minY) minY = py
            if (py > maxY) maxY = py
        }
        // A box with zero width or height, such as all points in one column, leaves the gate
        // unchanged.
        if (maxX <= minX || maxY <= minY) return
        val cx = (minX + maxX) * 0.5f
        val cy = (minY + maxY) * 0.5f
        // The half-axes are padded by padFrac. For example, a 40×10 brow box with padFrac 0.15
        // gives rx 23 and ry 5.75, and featherHi 1.5 extends the scan to 34.5 × 8.6 px.
        val rxBase = (maxX - minX) * 0.5f * (1f + padFrac)
        val ryBase = (maxY - minY) * 0.5f * (1f + padFrac)
        val rx = kotlin.math.max(rxBase, 1f)
        val ry = kotlin.math.max(ryBase, 1f)
        val rxEnd = rx * featherHi
        val ryEnd = ry * featherHi
        val wxMin = (cx - rxEnd).toInt().coerceIn(0, w - 1)
        val wxMax = (cx + rxEnd).toInt().coerceIn(0, w - 1)
        val wyMin = (cy - ryEnd).toInt().coerceIn(0, h - 1)
        val wyMax = (cy + ryEnd).toInt().coerceIn(0, h - 1)
        if (wxMax < wxMin || wyMax < wyMin) return
        var yy = wyMin
        while (yy <= wyMax) {
            // Dividing each axis by its own half-axis turns the ellipse into a unit circle, so the
            // same smoothstep falloff as the circle applies.
            val dy = (yy - cy) / ry
            var xx = wxMin
            while (xx <= wxMax) {
                val dx = (xx - cx) / rx
                val dist = kotlin.math.sqrt(dx * dx + dy * dy)
                val g = smoothstep(0f, featherHi, dist)
                val idx = yy * w + xx
                if (g < feat[idx]) feat[idx] = g
                xx++
            }
            yy++
        }
    }

    /**
     * 在 OKLab 中对 skinAlpha 覆盖的皮肤区域提亮：L 向 1 推，a 乘红润增益，
     * b 按强度降色度、偏黄时再去黄，最后按 skinAlpha 与原色混合。
     */
    fun whiten(
        graded: Bitmap,
        alpha: SkinAlpha,
        whitenStrength: Float,
        rosyStrength: Float = 0f,
    ): Bitmap {
        if (alpha.data.isEmpty()) return graded
        val amt = whitenStrength.coerceIn(0f, 1f)
        val rosy = rosyStrength.coerceIn(0f, 1f)
        // When both strengths are zero or negative, the input bitmap is returned as-is.
        if (amt <= 0f && rosy <= 0f) return graded
        val w = graded.width
        val h = graded.height
        val pixels = IntArray(w * h)
        graded.getPixels(pixels, 0, w, 0, 0, w, h)
        // This sets how far L moves toward 1. At amt 1, L 0.6 becomes 0.6 + 0.4 × 0.28 = 0.712; at
        // amt 0 it is unchanged.
        val k = L_LIFT_K * amt
        // For example, rosy 1 multiplies OKLab a by 1.15, raising red versus green.
        val rosyGain = 1f + rosy * ROSY_A
        val yellowCut = 1f - DEYELLOW * amt // 只作用于 b > 0（偏黄）。
        // At full strength all b values are kept at 95%. Positive, yellow b is further multiplied
        // by 0.92.
        val chromaSave = 1f - amt * CHROMA_DOWN
        // Each row and column of the output maps onto the skin map with endpoints aligned. A
        // one-pixel dimension uses 0 and samples the first cell.
        val rx = if (w > 1) (alpha.width - 1f) / (w - 1f) else 0f
        val ry = if (h > 1) (alpha.height - 1f) / (h - 1f) else 0f
        // 只扫描 skinAlpha 非零区域对应的像素范围。
        val box = alphaPixelBounds(alpha, w, h, rx, ry)
        // Each row reads and writes only its own slice of pixels. This keeps the writes separate
        // for any split of rows into start..end ranges.
        BeautyParallel.forRange(box.y0, box.y1) { start, end ->
            for (y in start until end) {
                val base = y * w
                val my = y * ry
                for (x in box.x0 until box.x1) {
                    val a = sampleBilinear(alpha.data, alpha.width, alpha.height, x * rx, my)
                    if (a <= 0f) continue
                    val c = pixels[base + x]
                    val ri = c shr 16 and 0xFF
                    val gi = c shr 8 and 0xFF
                    val bi = c and 0xFF
                    // ① sRGB → 线性。
                    val rl = srgbToLinear(ri / 255f)
                    val gl = srgbToLinear(gi / 255f)
                    val bl = srgbToLinear(bi / 255f)
                    // ② 线性 RGB → LMS，再取立方根。
                    val l = cbrt(0.41222146f * rl + 0.53633255f * gl + 0.051445995f * bl)
                    val m = cbrt(0.2119035f * rl + 0.6806995f * gl + 0.10739696f * bl)
                    val s = cbrt(0.08830246f * rl + 0.28171885f * gl + 0.6299787f * bl)
                    val okL = 0.21045426f * l + 0.7936178f * m - 0.004072047f * s
                    val aOK = 1.9779985f * l - 2.4285922f * m + 0.4505937f * s
                    val byOK = 0.025904037f * l + 0.78277177f * m - 0.80867577f * s
                    // 提亮 L、a 乘红润增益、b 降色度并在偏黄时去黄。
                    val labL = okL + (1f - okL) * k
                    val labA = aOK * rosyGain
                    var labB = byOK * chromaSave
                    if (labB > 0f) labB *= yellowCut
                    // ③ OKLab → 立方根域 LMS。
                    val l2 = labL + 0.39633778f * labA + 0.21580376f * labB
                    val m2 = labL - 0.105561346f * labA - 0.06385417f * labB
                    val s2 = labL - 0.08948418f * labA - 1.2914855f * labB
                    // ④ 立方恢复线性 LMS。
                    val l3 = l2 * l2 * l2
                    val m3 = m2 * m2 * m2
                    val s3 = s2 * s2 * s2
                    // ⑤ LMS → 线性 RGB。
                    val rr = 4.0767417f * l3 - 3.3077116f * m3 + 0.23096994f * s3
                    val gg = -1.268438f * l3 + 2.6097574f * m3 - 0.34131938f * s3
                    val bb =
                        -0.0041960864f * l3 - 0.7034186f * m3 + 1.7076147f * s3
                    // ⑥ 线性 → sRGB，并按 a 与原色混合。
                    val nr = linearToSrgb(rr)
                    val ng = linearToSrgb(gg)
                    val nb = linearToSrgb(bb)
                    val nrI = lerp255(ri, nr, a)
                    val ngI = lerp255(gi, ng, a)
                    val nbI = lerp255(bi, nb, a)
                    // Output pixels are forced opaque whatever the input alpha was.
                    pixels[base + x] = 0xFF000000.toInt() or (nrI shl 16) or (ngI shl 8) or nbI
                }
            }
        }
        // A new ARGB_8888 bitmap is built from the edited pixel array; graded is not modified.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    /** skinAlpha 非零区域在目标图上的像素范围（x0/y0 含、x1/y1 不含），四周略放宽。 */
    private class PixelBox(val x0: Int, val y0: Int, val x1: Int, val y1: Int)

    private fun alphaPixelBounds(
        alpha: SkinAlpha,
        w: Int,
        h: Int,
        rx: Float,
        ry: Float,
    ): PixelBox {
        val aw = alpha.width
        val ah = alpha.height
        val data = alpha.data
        /**
         * Min starts at the far edge and max at -1, so a map with no positive cell leaves maxX at
         * -1.
         */
        var minX = aw
        var minY = ah
        var maxX = -1
        var maxY = -1
        for (ay in 0 until ah) {
            val base = ay * aw
            for (ax in 0 until aw) {
                if (data[base + ax] > 0f) {
                    if (ax < minX) minX = ax
                    if (ax > maxX) maxX = ax
                    if (ay < minY) minY = ay
                    if (ay > maxY) maxY = ay
                }
            }
        }
        /**
         * With no positive cell the full image is scanned, and every pixel is then skipped by the
         * a <= 0 check.
         */
        if (maxX < 0) return PixelBox(0, 0, w, h)
        /**
         * Alpha cells map back to pixels by dividing by the pixel-to-cell scale, padded by one
         * cell and, at the far end, 2 more pixels. For example, rx ≈ 0.2493 (256 cells over 1024
         * pixels) and minX 100 give x0 = 99/0.2493 ≈ 397.
         */
        val x0 = if (rx > 0f) ((minX - 1) / rx).toInt().coerceIn(0, w - 1) else 0
        val y0 = if (ry > 0f) ((minY - 1) / ry).toInt().coerceIn(0, h - 1) else 0
        /**
         * The far bound is exclusive and coerced to at least x0 + 1, so the range is never empty.
         */
        val x1 = if (rx > 0f) (((maxX + 1) / rx).toInt() + 2).coerceIn(x0 + 1, w) else w
        val y1 = if (ry > 0f) (((maxY + 1) / ry).toInt() + 2).coerceIn(y0 + 1, h) else h
        return PixelBox(x0, y0, x1, y1)
    }

    /**
     * whitened01 is on a 0..1 scale and orig on 0..255. For example, orig 200, new 0.9 and a 0.5
     * give 100 + 114.75 → 214 after truncation.
     */
    private fun lerp255(
        orig: Int,
        whitened01: Float,
        a: Float,
    ): Int = (orig * (1f - a) + whitened01 * 255f * a).toInt().coerceIn(0, 255)

    /** sRGB 伽玛 ↔ 线性。 */
    private fun srgbToLinear(c: Float): Float =
        if (c <= 0.04045f) c / 12.92f else Math.pow(((c + 0.055f) / 1.055f).toDouble(), 2.4).toFloat()

    /**
     * Clamping guards pow against negative input and keeps the result in 0..1.
     */
    private fun linearToSrgb(c: Float): Float {
        val cc = c.coerceIn(0f, 1f)
        return if (cc <= 0.0031308f) cc * 12.92f
        else 1.055f * Math.pow(cc.toDouble(), 1.0 / 2.4).toFloat() - 0.055f
    }

    private fun cbrt(x: Float): Float = Math.cbrt(x.toDouble()).toFloat()

    // ----------------------------------------------------------------------------------
    // 肤色判定。
    // ----------------------------------------------------------------------------------

    /**
     * 以色彩判定皮肤置信度：YCbCr 软区间、HSV 色相/饱和度/亮度、RGB 经验规则
     * 三项相加后平滑映射到 [0,1]。
     */
    private fun skinColorConf(
        r: Int,
        g: Int,
        b: Int,
    ): Float {
        // The score adds three terms. The YCbCr band product and the HSV product each lie in 0..1,
        // and the rule term is 0 or 1, so the total runs from 0 to 3.
        val rf = r.toFloat()
        val gf = g.toFloat()
        val bf = b.toFloat()
        // 第一项：亮度 + 两个色差通道的软区间，相乘。
        val luma = 0.299f * rf + 0.587f * gf + 0.114f * bf
        // For example, luma 82 gives t = 0.5 and a score of 0.5; below 72 it is 0, and above 92 it
        // is 1.
        val scoreY = smoothstep(72f, 92f, luma)
        val cr = 128f - 0.169f * rf - 0.331f * gf + 0.5f * bf
        val scoreCr = softBox(cr, 80f, 125f, 8f)
        val cb = 128f + 0.5f * rf - 0.419f * gf - 0.081f * bf
        val scoreCb = softBox(cb, 135f, 172f, 8f)
        val sol = scoreY * scoreCr * scoreCb
        // 第二项：HSV 色相 + 饱和度 + 亮度。
        val mx = kotlin.math.max(r, kotlin.math.max(g, b))
        val mn = kotlin.math.min(r, kotlin.math.min(g, b))
        val chroma = mx - mn
        val hue: Float
        hue =
            if (chroma == 0) {
                0f
            } else if (mx == r) {
                // Kotlin's float % keeps the dividend's sign, so this branch can be negative. The
                // let below adds 360 to fold it into 0..360.
                60f * (((gf - bf) / chroma) % 6f)
            } else if (mx == g) {
                60f * (((bf - rf) / chroma) + 2f)
            } else {
                60f * (((rf - gf) / chroma) + 4f)
            }.let { if (it < 0f) it + 360f else it }
        // Black pixels get saturation 0 instead of dividing by zero.
        val sat = if (mx == 0) 0f else chroma.toFloat() / mx
        // Hues of 0–45° score 1. Hues just below 360 are not softened by the lower edge, since hue
        // never goes below 0.
        val scoreH = softBox(hue, 0f, 45f, 8f)
        val scoreS = softBox(sat, 0.23f, 0.68f, 0.06f)
        val scoreV = smoothstep(80f, 95f, mx.toFloat())
        val fq = scoreH * scoreS * scoreV
        // 第三项：RGB 经验规则，命中记 1。
        val specular =
            if (r > 95 && g > 40 && b > 20 && chroma > 15 && (r - g) > 15 && r > g &&
                r > b
            ) {
                1f
            } else {
                0f
            }
        // A sum of 2.0 or more scores 1, and 1.15 or less scores 0. So the rule term alone (1)
        // never qualifies, while rule plus one full band (2) gives full confidence.
        return smoothstep(1.15f, 2.0f, sol + fq + specular)
    }

    /** 软区间：[lo, hi] 内为 1，两侧在 e 宽度内平滑降到 0。 */
    private fun softBox(
        v: Float,
        lo: Float,
        hi: Float,
        e: Float,
    ): Float {
        // For example, v = 76 with lo 80 and e 8 gives smoothstep(72, 80, 76) = 0.5, and the upper
        // edge leaves it 1, so the result is 0.5.
        val up = smoothstep(lo - e, lo, v)
        val down = 1f - smoothstep(hi, hi + e, v)
        return up * down
    }

    private fun smoothstep(
        edge0: Float,
        edge1: Float,
        x: Float,
    ): Float {
        // Equal or reversed edges act as a hard step at edge0 instead of dividing by zero.
        if (edge1 <= edge0) return if (x < edge0) 0f else 1f
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    // ----------------------------------------------------------------------------------
    // 形态学。
    // ----------------------------------------------------------------------------------

    /** 可分离的腐蚀（erode）/ 膨胀，方形窗口半径 radius；radius <= 0 原样返回。 */
    private fun morph(
        src: FloatArray,
        w: Int,
        h: Int,
        radius: Int,
        erode: Boolean,
    ): FloatArray {
        // A zero radius returns the same array, not a copy.
        if (radius <= 0) return src
        val tmp = FloatArray(w * h)
        // 水平 pass。
        for (y in 0 until h) {
            val base = y * w
            for (x in 0 until w) {
                // The neutral start is MAX_VALUE for min and 0 for max. Windows are clipped at the
                // borders, so edges use only in-bounds cells rather than padding.
                var acc = if (erode) Float.MAX_VALUE else 0f
                val xs = (x - radius).coerceAtLeast(0)
                val xe = (x + radius).coerceAtMost(w - 1)
                for (k in xs..xe) {
                    val v = src[base + k]
                    acc = if (erode) kotlin.math.min(acc, v) else kotlin.math.max(acc, v)
                }
                tmp[base + x] = acc
            }
        }
        val out = FloatArray(w * h)
        // 垂直 pass。
        for (y in 0 until h) {
            // The vertical pass over the row-filtered tmp makes the result equal a (2r+1)-square
            // min or max.
            val ys = (y - radius).coerceAtLeast(0)
            val ye = (y + radius).coerceAtMost(h - 1)
            for (x in 0 until w) {
                var acc = if (erode) Float.MAX_VALUE else 0f
                for (k in ys..ye) {
                    val v = tmp[k * w + x]
                    acc = if (erode) kotlin.math.min(acc, v) else kotlin.math.max(acc, v)
                }
                out[y * w + x] = acc
            }
        }
        return out
    }

    /** 可分离盒式模糊（水平 + 垂直各一遍），用于羽化 alpha 边缘。 */
    private fun boxBlur(
        src: FloatArray,
        w: Int,
        h: Int,
        r: Int,
    ): FloatArray {
        // The cost is w × h × (2r + 1) per pass, since each window is summed directly.
        if (r <= 0) return src
        val tmp = FloatArray(w * h)
        for (y in 0 until h) {
            val base = y * w
            for (x in 0 until w) {
                val xs = (x - r).coerceAtLeast(0)
                val xe = (x + r).coerceAtMost(w - 1)
                var sum = 0f
                for (k in xs..xe) sum += src[base + k]
                // Dividing by the in-bounds count, not 2r + 1, keeps border averages from being
                // darkened by cells outside the grid.
                tmp[base + x] = sum / (xe - xs + 1)
            }
        }
        val out = FloatArray(w * h)
        for (y in 0 until h) {
            val ys = (y - r).coerceAtLeast(0)
            val ye = (y + r).coerceAtMost(h - 1)
            for (x in 0 until w) {
                var sum = 0f
                for (k in ys..ye) sum += tmp[k * w + x]
                out[y * w + x] = sum / (ye - ys + 1)
            }
        }
        return out
    }

    // ----------------------------------------------------------------------------------
    // FloatArray 双线性采样。
    // ----------------------------------------------------------------------------------

    private fun sampleBilinear(
        data: FloatArray,
        mw: Int,
        mh: Int,
        sx: Float,
        sy: Float,
    ): Float {
        // An empty map samples as 0 for every coordinate.
        if (data.isEmpty()) return 0f
        // The base cell is clamped and the neighbour is clamped to the last index. At the far edge
        // both corners coincide and fx is 0.
        val x0 = sx.toInt().coerceIn(0, mw - 1)
        val y0 = sy.toInt().coerceIn(0, mh - 1)
        val x1 = (x0 + 1).coerceAtMost(mw - 1)
        val y1 = (y0 + 1).coerceAtMost(mh - 1)
        // The fractional parts come from the unclamped coordinate minus the clamped base, so
        // in-range samples interpolate normally.
        val fx = sx - x0
        val fy = sy - y0
        val v00 = data[y0 * mw + x0]
        val v10 = data[y0 * mw + x1]
        val v01 = data[y1 * mw + x0]
        val v11 = data[y1 * mw + x1]
        val top = v00 + (v10 - v00) * fx
        val bot = v01 + (v11 - v01) * fx
        return top + (bot - top) * fy
    }

    // 开运算半径（像素）。
    private const val OPEN_RADIUS = 1

    // 盒式模糊半径（像素）。
    private const val FEATHER_RADIUS = 2

    // 提亮幅度（OKLab L）。
    private const val L_LIFT_K = 0.28f

    // 红润增益（OKLab a）。
    private const val ROSY_A = 0.15f

    // 去黄比例（OKLab b > 0 时）。
    private const val DEYELLOW = 0.08f
    /**
     * At full whiten strength all of OKLab b is cut by this fraction: b × (1 − 0.05 × amt).
     */
    private const val CHROMA_DOWN = 0.05f

    private const val L_EYE_OUT = 33  // 左眼外角（图左）
    private const val L_EYE_IN = 133  // 左眼内角（图右）
    private const val L_EYE_TOP = 159 // 上眼睑
    private const val L_EYE_BOT = 145 // 下眼睑
    private const val R_EYE_OUT = 263
    private const val R_EYE_IN = 362
    private const val R_EYE_TOP = 386
    private const val R_EYE_BOT = 374
    private const val MOUTH_L = 61
    private const val MOUTH_R = 291
    private const val NOSE_ALA_L = 98
    private const val NOSE_ALA_R = 327

    private const val WHITEN_EYE_RAD_FRAC = 0.95f
    private const val WHITEN_EYE_FEATHER_HI = 1.6f
    private const val WHITEN_BROW_PAD_FRAC = 0.15f
    private const val WHITEN_BROW_FEATHER_HI = 1.5f
    private const val WHITEN_MOUTH_RAD_FRAC = 0.55f
    private const val WHITEN_MOUTH_FEATHER_HI = 1.5f
    private const val WHITEN_NOSE_RAD_FRAC = 0.5f
    private const val WHITEN_NOSE_FEATHER_HI = 1.4f

    /**
     * The bounding boxes of these landmark indices give the two brow ellipses in excludeEllipseG.
     */
    private val LEFT_EYEBROW = intArrayOf(276, 283, 282, 295, 285, 300, 293, 334, 296, 336)
    private val RIGHT_EYEBROW = intArrayOf(46, 53, 52, 65, 55, 70, 63, 105, 66, 107)
}
