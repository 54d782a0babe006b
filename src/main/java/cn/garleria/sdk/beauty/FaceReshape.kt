/*
 * Reshapes faces in an ARGB_8888 bitmap by inverse mapping: for every output pixel near a face it
 * finds which source pixel to sample. For each face, LandmarkShifter turns the slider values in
 * Params into per-landmark pixel offsets. warpFace then pairs each moved landmark's new position
 * with its old one and pins a padded box around the face with fixed anchors. It evaluates mlsRigid
 * on a 64×64 grid over that box, and resamples every pixel in the box through the grid. All faces
 * read the same untouched source array and write into one shared output copy, so where two boxes
 * overlap, the later face in the list wins.
 */
package cn.garleria.sdk.beauty

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 美型：图像空间逆向映射。
 *
 * 把"想要的脸型"建模为目标点位驱动量 → 逐位移标志点 → MLS 刚性变形生成形变场
 * → 在脸部 ROI 内逐像素采样。每个标志点按其脸型语义方向发力
 * （瘦脸=内收、瘦下颚=内收上提、大眼=外扩、瘦鼻=收窄等），多点联动维持比例自然。
 */
object FaceReshape {

    /**
     * Nineteen slider strengths, with zero meaning no change; a negative value reverses the
     * direction each rule in LandmarkShifter.shift applies.
     */
    data class Params(
        val slimFace: Float = 0f, val slimJaw: Float = 0f, val slimCheekbone: Float = 0f,
        val slimTemple: Float = 0f, val smallHead: Float = 0f, val chin: Float = 0f,
        val foreheadHeight: Float = 0f, val bigEye: Float = 0f, val eyeDistance: Float = 0f,
        val openEyeCorner: Float = 0f, val slimNose: Float = 0f, val narrowNoseBridge: Float = 0f,
        val noseLength: Float = 0f, val smallMouth: Float = 0f, val lipThickness: Float = 0f,
        val smileCorner: Float = 0f, val philtrumLength: Float = 0f, val eyebrowHeight: Float = 0f,
        val eyebrowDistance: Float = 0f,
    ) {
        /**
         * True only when every slider is exactly 0f; apply uses it to skip all pixel work.
         */
        val isIdentity: Boolean
            get() = slimFace == 0f && slimJaw == 0f && slimCheekbone == 0f && slimTemple == 0f &&
                smallHead == 0f && chin == 0f && foreheadHeight == 0f && bigEye == 0f &&
                eyeDistance == 0f && openEyeCorner == 0f && slimNose == 0f && narrowNoseBridge == 0f &&
                noseLength == 0f && smallMouth == 0f && lipThickness == 0f && smileCorner == 0f &&
                philtrumLength == 0f && eyebrowHeight == 0f && eyebrowDistance == 0f
    }

    /**
     * Returns the input object itself when nothing changes, and otherwise a new mutable ARGB_8888
     * copy carrying the warped pixels.
     */
    fun apply(graded: Bitmap, faces: List<FaceLandmarks.FaceGeom>, p: Params): Bitmap {
        // Other pixel configs are returned untouched, because the sampler unpacks pixels as packed
        // ARGB ints.
        if (p.isIdentity || faces.isEmpty() || graded.config != Bitmap.Config.ARGB_8888) return graded
        val w = graded.width
        val h = graded.height
        if (w <= 0 || h <= 0) return graded
        val src = IntArray(w * h)
        graded.getPixels(src, 0, w, 0, 0, w, h)
        // Pixels outside every face box keep their source value, because dst starts as a full copy
        // and only box pixels are rewritten.
        val dst = src.copyOf(w * h)
        var changed = false
        for (face in faces) {
            // The shifter indexes landmarks up to 467, so a face with fewer than 468 points would
            // overrun the arrays and is skipped.
            if (face.pointCount < 468) continue
            if (warpFace(src, dst, w, h, face, p)) changed = true
        }
        // No face produced a moved landmark, so no copy is made.
        if (!changed) return graded
        return graded.copy(Bitmap.Config.ARGB_8888, true).also { it.setPixels(dst, 0, w, 0, 0, w, h) }
    }

    /**
     * Padding around the landmark bounds as a fraction of face width; with a 200 px span between
     * points 454 and 234 it adds 110 px on every side.
     */
    private const val ROI_PAD_FRAC = 0.55f

    /**
     * Side of the square displacement grid; mlsRigid runs GRID×GRID = 4096 times per face instead
     * of once per pixel.
     */
    private const val GRID = 64

    /**
     * Returns false without touching dst when no landmark moved; otherwise it overwrites dst
     * inside the face box and returns true.
     */
    private fun warpFace(src: IntArray, dst: IntArray, w: Int, h: Int, face: FaceLandmarks.FaceGeom, p: Params): Boolean {
        val n = face.pointCount
        // Landmark coordinates are scaled by bitmap width and height, so every later offset and
        // bound is in pixels.
        val px = FloatArray(n) { face.lx(it) * w }
        val py = FloatArray(n) { face.ly(it) * h }
        val dx = FloatArray(n)
        val dy = FloatArray(n)
        // Must run before control points are built: it fills dx/dy, which start at zero and
        // receive the sum of every active slider.
        LandmarkShifter.shift(px, py, dx, dy, p)

        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (i in 0 until n) {
            if (px[i] < minX) minX = px[i]
            if (px[i] > maxX) maxX = px[i]
            if (py[i] < minY) minY = py[i]
            if (py[i] > maxY) maxY = py[i]
        }
        // The padding uses the unshifted x span between points 454 and 234, floored at 1 px so a
        // degenerate face still gets a box.
        val pad = max(abs(px[454] - px[234]), 1f) * ROI_PAD_FRAC
        val rx0 = (minX - pad).coerceIn(0f, (w - 1).toFloat())
        // The lower bound rx0 + 1 keeps the box at least 1 px wide, so invCol below never divides
        // by zero; the same applies to ry1.
        val rx1 = (maxX + pad).coerceIn(rx0 + 1f, w.toFloat())
        val ry0 = (minY - pad).coerceIn(0f, (h - 1).toFloat())
        val ry1 = (maxY + pad).coerceIn(ry0 + 1f, h.toFloat())

        val cp = ArrayList<Float>(160)
        val cpY = ArrayList<Float>(160)
        val cq = ArrayList<Float>(160)
        val cqY = ArrayList<Float>(160)
        // Anchors have identical source and target, so the mapping is the identity there and the
        // warp fades out toward the box edge.
        fun addAnchor(x: Float, y: Float) { cp.add(x); cpY.add(y); cq.add(x); cqY.add(y) }
        for (i in 0 until n) {
            // Only moved landmarks become control points: cp holds the shifted position (where the
            // feature should appear) and cq the original (where to sample it from).
            if (dx[i] != 0f || dy[i] != 0f) {
                cp.add(px[i] + dx[i]); cpY.add(py[i] + dy[i])
                cq.add(px[i]); cqY.add(py[i])
            }
        }
        // Every slider can leave all offsets at zero (for example, only points sitting on the
        // nose-tip midline were moved), so there is nothing to warp.
        if (cp.isEmpty()) return false
        // ROI 边框上的固定锚点，使形变不越出 ROI
        for (i in 0..5) {
            // Six evenly spaced x positions on both the top and bottom edges plus four interior y
            // positions on both sides give 20 anchors, with the corners counted once.
            val tx = rx0 + (rx1 - rx0) * (i / 5f)
            addAnchor(tx, ry0); addAnchor(tx, ry1)
        }
        for (i in 1..4) {
            val ty = ry0 + (ry1 - ry0) * (i / 5f)
            addAnchor(rx0, ty); addAnchor(rx1, ty)
        }
        // m is the moved-landmark count plus 20 anchors; plain arrays keep the inner loops of
        // mlsRigid free of boxing.
        val m = cp.size
        val CPx = FloatArray(m) { cp[it] }; val CPy = FloatArray(m) { cpY[it] }
        val CQx = FloatArray(m) { cq[it] }; val CQy = FloatArray(m) { cqY[it] }

        val gx = FloatArray(GRID * GRID)
        val gy = FloatArray(GRID * GRID)
        // Each range call fills whole grid rows a until b, and no two rows share an index in
        // gx/gy.
        BeautyParallel.forRange(0, GRID) { a, b ->
            for (gyi in a until b) {
                // Grid node 0 lies on the box edge and node 63 on the opposite edge, so nodes are
                // spaced (ry1 − ry0) / 63 apart.
                val vy = ry0 + (ry1 - ry0) * (gyi / (GRID - 1f))
                for (gxi in 0 until GRID) {
                    val vx = rx0 + (rx1 - rx0) * (gxi / (GRID - 1f))
                    val out = mlsRigid(CPx, CPy, CQx, CQy, m, vx, vy)
                    val idx = gyi * GRID + gxi
                    gx[idx] = out[0]; gy[idx] = out[1]
                }
            }
        }

        // Integer pixel range of the box; xe and ye are exclusive and kept at least one past the
        // start.
        val xs = rx0.toInt().coerceIn(0, w - 1)
        val xe = rx1.toInt().coerceIn(xs + 1, w)
        val ys = ry0.toInt().coerceIn(0, h - 1)
        val ye = ry1.toInt().coerceIn(ys + 1, h)
        // Converts a pixel offset from the box edge into grid units; with a 126 px tall box, a
        // pixel 63 px down maps to grid row 31.5.
        val invRow = (GRID - 1f) / (ry1 - ry0)
        val invCol = (GRID - 1f) / (rx1 - rx0)
        BeautyParallel.forRange(ys, ye) { y0, y1 ->
            for (y in y0 until y1) {
                val row = y * w
                // Takes the pixel centre (+0.5) so the grid is sampled at the same continuous
                // coordinate the nodes were computed at.
                val vy = (y + 0.5f - ry0) * invRow
                for (x in xs until xe) {
                    val vx = (x + 0.5f - rx0) * invCol
                    // The grid holds continuous coordinates; subtracting 0.5 converts them back to
                    // pixel-index space for sampleBilinear.
                    val fx = bilinearGrid(gx, vx, vy) - 0.5f
                    val fy = bilinearGrid(gy, vx, vy) - 0.5f
                    // Always reads from src, never from dst, so an earlier face's warp does not
                    // feed into this one's sampling.
                    dst[row + x] = sampleBilinear(src, w, h, fx, fy)
                }
            }
        }
        return true
    }

    /** Moving Least Squares（刚性形变）：给定控制点 p→q（目标点在源处采样、源点落到目标点），
     *  求 f(v) 使 f 在每个控制点处为"保长局部刚性 + 平移"变换，返回 v 处的采样源坐标。 */
    private fun mlsRigid(cpx: FloatArray, cpy: FloatArray, cqx: FloatArray, cqy: FloatArray, m: Int, vxq: Float, vyq: Float): FloatArray {
        // Weights are 1/d² from the query point to each target-side control point, so near control
        // points dominate.
        var wsum = 0f; var prxc = 0f; var pryc = 0f; var qrxc = 0f; var qryc = 0f
        for (i in 0 until m) {
            val ddx = cpx[i] - vxq; val ddy = cpy[i] - vyq
            val d2 = ddx * ddx + ddy * ddy
            // Returns the source point directly here, avoiding division by a near-zero distance.
            if (d2 < 1e-6f) return floatArrayOf(cqx[i], cqy[i]) // 精确落在控制点
            val wv = 1f / d2
            wsum += wv; prxc += cpx[i] * wv; pryc += cpy[i] * wv; qrxc += cqx[i] * wv; qryc += wv * cqy[i]
        }
        // pc and qc are the weighted centroids of the target-side and source-side points; the
        // fitted mapping sends pc to qc.
        val pcx = prxc / wsum; val pcy = pryc / wsum
        val qcx = qrxc / wsum; val qcy = qryc / wsum
        val vpx = vxq - pcx; val vpy = vyq - pcy
        var frx = 0f; var fry = 0f
        for (i in 0 until m) {
            val pax = cpx[i] - pcx; val pay = cpy[i] - pcy
            val qax = cqx[i] - qcx; val qay = cqy[i] - qcy
            val ddx = cpx[i] - vxq; val ddy = cpy[i] - vyq
            val wi = 1f / (ddx * ddx + ddy * ddy)
            // a and b are the dot and cross products of a control point's offset with v − pc; each
            // summand contributes that control point's source offset rotated into the frame of v −
            // pc.
            val a = pax * vpx + pay * vpy
            val b = pax * vpy - pay * vpx
            frx += (qax * a - qay * b) * wi
            fry += wi * (qax * b + qay * a)
        }
        // Only the direction of the summed vector is kept; the length is replaced by |v − pc|,
        // which is what makes the local map length-preserving.
        val frLen = sqrt(frx * frx + fry * fry)
        // A vanishing sum gives no usable direction, so the query point maps to itself.
        if (frLen < 1e-7f) return floatArrayOf(vxq, vyq)
        val vplen = sqrt(vpx * vpx + vpy * vpy)
        // Result = qc + |v − pc| · fr/|fr|; with v on pc, vplen is 0 and the result is qc exactly.
        val fx = qcx + frx * vplen / frLen
        val fy = qcy + vplen * fry / frLen
        return floatArrayOf(fx, fy)
    }

    /** 双线性采样形变网格（钳位到边界）。 */
    private fun bilinearGrid(g: FloatArray, fx: Float, fy: Float): Float {
        // Clamping makes lookups past the box edge reuse the edge nodes; for fx = 62.5 the lookup
        // blends nodes 62 and 63 half and half.
        val cx = fx.coerceIn(0f, (GRID - 1).toFloat())
        val cy = fy.coerceIn(0f, (GRID - 1).toFloat())
        val x0 = cx.toInt(); val y0 = cy.toInt()
        // At the last node (fx = 63) x1 equals x0, so the index stays within the grid and the
        // weight a is 0.
        val x1 = min(x0 + 1, GRID - 1); val y1 = min(y0 + 1, GRID - 1)
        val a = cx - x0; val b = cy - y0
        val top = g[y0 * GRID + x0] + (g[y0 * GRID + x1] - g[y0 * GRID + x0]) * a
        val bot = g[y1 * GRID + x0] + (g[y1 * GRID + x1] - g[y1 * GRID + x0]) * a
        return top + (bot - top) * b
    }

    /** 双线性采样（源坐标钳位到边界，结果 alpha 置满）。 */
    private fun sampleBilinear(src: IntArray, w: Int, h: Int, fx: Float, fy: Float): Int {
        // Coordinates outside the bitmap are clamped, which repeats the border pixels.
        val cx = fx.coerceIn(0f, (w - 1).toFloat())
        val cy = fy.coerceIn(0f, (h - 1).toFloat())
        val x0 = cx.toInt(); val y0 = cy.toInt()
        val x1 = min(x0 + 1, w - 1); val y1 = min(y0 + 1, h - 1)
        val dx = cx - x0; val dy = cy - y0
        val p00 = src[y0 * w + x0]; val p10 = src[y0 * w + x1]
        val p01 = src[y1 * w + x0]; val p11 = src[y1 * w + x1]
        val r = lerp2((p00 shr 16) and 0xFF, (p10 shr 16) and 0xFF, (p01 shr 16) and 0xFF, (p11 shr 16) and 0xFF, dx, dy)
        val gg = lerp2((p00 shr 8) and 0xFF, (p10 shr 8) and 0xFF, (p01 shr 8) and 0xFF, (p11 shr 8) and 0xFF, dx, dy)
        val bb = lerp2(p00 and 0xFF, p10 and 0xFF, p01 and 0xFF, p11 and 0xFF, dx, dy)
        // Alpha is forced to 255 for every resampled pixel; the source alpha is not interpolated.
        return (0xFF shl 24) or (r shl 16) or (gg shl 8) or bb
    }

    /**
     * Blends along x first, then along y; for v00=100, v10=200, dx=0.25 the top row gives 125.
     */
    private fun lerp2(v00: Int, v10: Int, v01: Int, v11: Int, dx: Float, dy: Float): Int {
        val top = v00 + (v10 - v00) * dx
        val bot = v01 + (v11 - v01) * dx
        // toInt truncates toward zero and the clamp keeps each channel within one byte.
        return (top + (bot - top) * dy).toInt().coerceIn(0, 255)
    }

    /** 高层位移规则：每个 slider 按脸型语义，把对应区域标志点在合适方向上移动。 */
    private object LandmarkShifter {
        // 脸轮廓环（顺序）
        val FACE_OVAL = intArrayOf(
            10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288,
            397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136,
            172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109
        )
        /**
         * Cheek points get a fixed-sign pull with no midline fade, unlike FACE_OVAL.
         */
        private val CHEEK = intArrayOf(123, 50, 205, 206, 216, 212, 92, 98, 352, 280, 425, 426, 436, 432, 322, 327)
        // 眼环（顺序）
        private val LEFT_EYE = intArrayOf(263, 249, 390, 373, 374, 380, 381, 382, 362, 398, 384, 385, 386, 387, 388, 466, 359, 467, 260, 259, 257, 258, 286, 414)
        private val RIGHT_EYE = intArrayOf(33, 246, 161, 160, 159, 158, 157, 173, 133, 155, 154, 153, 145, 144, 163, 7, 130, 247, 30, 29, 27, 28, 56, 190)
        // 下颚轮廓及权重；瘦下颚：内收 + 轻微上提
        private val JAW = intArrayOf(397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136, 172, 288, 361, 323, 58, 132, 93)
        /**
         * One weight per JAW entry, matched by position, so both arrays must keep the same length
         * and order; CHIN_W, NOSE_LEN_W and SMILE_W pair the same way.
         */
        private val JAW_W = floatArrayOf(0.6f, 0.8f, 0.9f, 1.0f, 1.0f, 0.9f, 0.7f, 0.9f, 1.0f, 1.0f, 0.9f, 0.8f, 0.6f, 0.5f, 0.6f, 0.5f, 0.5f, 0.6f, 0.5f)
        // 下巴/下唇缘及权重
        private val CHIN = intArrayOf(152, 377, 400, 378, 379, 365, 397, 148, 176, 149, 150, 136, 172, 175, 171, 396)
        private val CHIN_W = floatArrayOf(1.0f, 0.7f, 0.6f, 0.5f, 0.4f, 0.3f, 0.2f, 0.7f, 0.6f, 0.5f, 0.4f, 0.3f, 0.2f, 0.9f, 0.5f, 0.5f)
        // 鼻子：翼（瘦鼻=向内收）
        private val NOSE_L = intArrayOf(48, 115, 220, 45, 64, 240, 75, 60, 98, 219, 218, 79)
        private val NOSE_R = intArrayOf(278, 344, 440, 275, 294, 460, 305, 290, 327, 439, 438, 309)
        // 颧骨侧点（瘦颧骨=向内收）
        private val CHEEKBONE_L = intArrayOf(389, 356, 454, 323)
        private val CHEEKBONE_R = intArrayOf(162, 127, 234, 93)
        // 太阳穴（瘦太阳穴=向内收）
        private val TEMPLE_L = intArrayOf(338, 297, 332, 284, 251)
        private val TEMPLE_R = intArrayOf(109, 67, 103, 54, 21)
        // 额头（向上推）
        private val FOREHEAD = intArrayOf(10, 338, 297, 109, 67, 103, 151, 108, 69, 104, 68, 71)
        // 眉毛（顺序，用于抬眉/间距）
        private val LEFT_EYEBROW = intArrayOf(276, 283, 282, 295, 285, 300, 293, 334, 296, 336)
        private val RIGHT_EYEBROW = intArrayOf(46, 53, 52, 65, 55, 70, 63, 105, 66, 107)
        // 内眼角（开眼角用：向外张开）
        private val EYE_INNER_L = intArrayOf(362, 382, 398)
        private val EYE_INNER_R = intArrayOf(133, 173, 155)
        // 鼻梁两侧点（鼻梁窄：向中线收）
        private val BRIDGE_L = intArrayOf(193, 122, 196, 3, 51, 45)
        private val BRIDGE_R = intArrayOf(417, 351, 419, 248, 281, 275)
        // 鼻长（鼻梁→鼻尖）
        private val NOSE_LEN = intArrayOf(1, 4, 5, 195, 197, 6, 19, 94, 2, 164)
        private val NOSE_LEN_W = floatArrayOf(1.0f, 1.0f, 0.8f, 0.6f, 0.5f, 0.4f, 0.9f, 0.9f, 0.8f, 0.7f)
        // 嘴：外唇 / 内唇 轮廓
        private val OUTER_LIP = intArrayOf(61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0, 37, 39, 40, 185)
        private val INNER_LIP = intArrayOf(78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415, 310, 311, 312, 13, 82, 81, 80, 191)
        /**
         * Concatenation of outer and inner contours, 40 indices; the mouth centroid used by
         * smallMouth averages all of them.
         */
        private val ALL_LIPS = OUTER_LIP + INNER_LIP
        private val UPPER_LIP_TOP = intArrayOf(0, 267, 269, 270, 37, 39, 40, 185, 409, 291, 61)        // stretch up
        private val LOWER_LIP_BOT = intArrayOf(17, 84, 181, 91, 146, 314, 405, 321, 375)                // stretch down
        // 嘴角及权重
        private val SMILE = intArrayOf(61, 185, 40, 291, 409, 270)
        private val SMILE_W = floatArrayOf(1.0f, 0.7f, 0.4f, 1.0f, 0.7f, 0.4f)

        /**
         * Every slider adds to dx/dy with +=, so a point named in several groups (for example, one
         * in both FACE_OVAL and JAW) receives the sum of all its shifts.
         */
        fun shift(px: FloatArray, py: FloatArray, dx: FloatArray, dy: FloatArray, p: Params) {
            val noseX = px[4] // 鼻尖 x 作为脸中线
            // Scale references are floored at 1 px so a collapsed landmark set still yields
            // finite, non-zero offsets.
            val faceW = max(abs(px[454] - px[234]), 1f)
            val faceH = max(abs(py[152] - py[10]), 1f)
            val foreY = py[10]

            // 瘦脸：脸轮廓 + 颊 内收（横向），按区域加权以塑成 V 形轮廓
            if (p.slimFace != 0f) {
                // With a 200 px face and slimFace = 1, the base shift is 22 px.
                val base = faceW * 0.11f * p.slimFace
                for (i in FACE_OVAL) {
                    // The sign comes from which side of the nose-tip x the point lies on, so
                    // positive strength pulls toward the midline on both sides. Within 22% of
                    // face width of it the pull fades to zero, so a point on the midline (chin
                    // tip, forehead top) is pushed to neither side and none is pushed across it.
                    val inward = ((noseX - px[i]) / (faceW * 0.22f)).coerceIn(-1f, 1f)
                    // Weight grows from the top of point 10 downward: a point level with it is
                    // clamped to 0.15, a point halfway down gives 0.65, and the weight reaches 1.0
                    // from about 77% of face height.
                    val w = ((py[i] - foreY) / faceH * 1.3f).coerceIn(0.15f, 1.0f)
                    dx[i] += inward * base * w
                }
                for (i in CHEEK) {
                    // A point exactly on noseX gets −1 and moves toward −x.
                    val inward = if (noseX - px[i] > 0f) 1f else -1f
                    dx[i] += inward * base * 0.55f
                }
            }
            // 瘦下颚：下颚内收（横向）+ 轻微上提
            if (p.slimJaw != 0f) {
                val baseX = faceW * 0.07f * p.slimJaw
                val baseY = faceH * 0.025f * p.slimJaw
                for (k in JAW.indices) {
                    val i = JAW[k]
                    // As for slimFace, the pull fades to zero at the midline (the chin tip).
                    val inward = ((noseX - px[i]) / (faceW * 0.14f)).coerceIn(-1f, 1f)
                    dx[i] += inward * baseX * JAW_W[k]
                    // The vertical pull is negative y, which moves points up on screen for
                    // positive slimJaw.
                    dy[i] += -baseY * JAW_W[k]
                }
            }
            // 下巴：下巴点按权重纵向移动
            if (p.chin != 0f) {
                val base = faceH * 0.07f * p.chin
                // Positive chin moves the points down (+y), scaled by each weight, so point 152
                // moves the full amount.
                for (k in CHIN.indices) dy[CHIN[k]] += CHIN_W[k] * base
            }
            // 大眼：眼环向眼中心外扩
            if (p.bigEye != 0f) {
                val s = 0.22f * p.bigEye
                radialExpand(px, py, dx, dy, LEFT_EYE, s)
                radialExpand(px, py, dx, dy, RIGHT_EYE, s)
            }
            // 瘦鼻：鼻翼向内收
            if (p.slimNose != 0f) {
                // Base is 28% of the x span between points 48 and 278; NOSE_L points move +x and
                // NOSE_R points −x by the same amount.
                val alaW = max(abs(px[48] - px[278]), 1f)
                val base = alaW * 0.28f * p.slimNose
                for (i in NOSE_L) dx[i] += base
                for (i in NOSE_R) dx[i] -= base
            }
            // 瘦颧骨：颧骨侧向内收
            if (p.slimCheekbone != 0f) {
                val base = faceW * 0.055f * p.slimCheekbone
                // The direction depends only on which side of noseX each point lies, so either
                // list works on either side.
                for (i in CHEEKBONE_L) dx[i] += if (noseX - px[i] > 0f) base else -base
                for (i in CHEEKBONE_R) dx[i] += if (noseX - px[i] > 0f) base else -base
            }
            // 瘦太阳穴：太阳穴侧向内收
            if (p.slimTemple != 0f) {
                val base = faceW * 0.045f * p.slimTemple
                for (i in TEMPLE_L) dx[i] += if (noseX - px[i] > 0f) base else -base
                for (i in TEMPLE_R) dx[i] += if (noseX - px[i] > 0f) base else -base
            }
            // 小头：全脸轮廓向质心内收（等比缩小）
            if (p.smallHead != 0f) {
                // Every oval point moves 5.5% of its distance toward the oval's mean at smallHead
                // = 1, both horizontally and vertically.
                val s = 0.055f * p.smallHead
                var mx = 0f; var my = 0f
                for (i in FACE_OVAL) { mx += px[i]; my += py[i] }
                mx /= FACE_OVAL.size; my /= FACE_OVAL.size
                for (i in FACE_OVAL) { dx[i] += (mx - px[i]) * s; dy[i] += (my - py[i]) * s }
            }
            // 额头：额头区域向上推
            if (p.foreheadHeight != 0f) {
                val base = faceH * 0.05f * p.foreheadHeight
                for (i in FOREHEAD) dy[i] += -base
            }
            // 眼距：眼环 + 同侧眉毛向外移（拉开） / 收近
            if (p.eyeDistance != 0f) {
                val base = faceW * 0.04f * p.eyeDistance
                for (i in LEFT_EYE) dx[i] += base
                for (i in LEFT_EYEBROW) dx[i] += base
                for (i in RIGHT_EYE) dx[i] -= base
                for (i in RIGHT_EYEBROW) dx[i] -= base
            }
            // 开眼角：内眼角向外张开，幅度与眼宽联动
            if (p.openEyeCorner != 0f) {
                // Each corner shift scales with that eye's width, measured between points 263 and
                // 362 and between 33 and 133.
                val w = dist(px, py, 263, 362)
                val wr = dist(px, py, 33, 133)
                val s = 0.13f * p.openEyeCorner
                for (i in EYE_INNER_L) dx[i] += -w * s
                for (i in EYE_INNER_R) dx[i] += wr * s
            }
            // 鼻梁窄：两侧鼻梁点向中线靠（与"瘦鼻"收鼻翼区分）
            if (p.narrowNoseBridge != 0f) {
                val bw = max(abs(px[193] - px[417]), 1f)
                val base = bw * 0.20f * p.narrowNoseBridge
                for (i in BRIDGE_L) dx[i] += base
                for (i in BRIDGE_R) dx[i] -= base
            }
            // 鼻长：鼻梁→鼻尖 垂直拉长/缩短
            if (p.noseLength != 0f) {
                val base = faceH * 0.04f * p.noseLength
                for (k in NOSE_LEN.indices) dy[NOSE_LEN[k]] += NOSE_LEN_W[k] * base
            }
            // 小嘴：嘴轮廓向质心收拢
            if (p.smallMouth != 0f) {
                val s = 0.18f * p.smallMouth
                var mx = 0f; var my = 0f
                for (i in ALL_LIPS) { mx += px[i]; my += py[i] }
                mx /= ALL_LIPS.size; my /= ALL_LIPS.size
                for (i in ALL_LIPS) { dx[i] += (mx - px[i]) * s; dy[i] += (my - py[i]) * s }
            }
            // 唇厚：上唇往上推、下唇往下推
            if (p.lipThickness != 0f) {
                // Base is 24% of the vertical gap between points 0 and 17, floored at 1 px.
                val base = abs(py[0] - py[17]).coerceAtLeast(1f) * 0.24f * p.lipThickness
                for (i in UPPER_LIP_TOP) dy[i] += -base
                for (i in LOWER_LIP_BOT) dy[i] += base
            }
            // 嘴角上扬：嘴角向上提
            if (p.smileCorner != 0f) {
                val base = faceH * 0.028f * p.smileCorner
                for (k in SMILE.indices) dy[SMILE[k]] += -base * SMILE_W[k]
            }
            // 人中长：上唇整体下移拉长
            if (p.philtrumLength != 0f) {
                val base = faceH * 0.026f * p.philtrumLength
                // Moves the same UPPER_LIP_TOP points as lipThickness but downward, so the two
                // sliders can cancel on those points.
                for (i in UPPER_LIP_TOP) dy[i] += base
            }
            // 眉高：眉毛整条上移/下移
            if (p.eyebrowHeight != 0f) {
                val base = faceH * 0.04f * p.eyebrowHeight
                for (i in LEFT_EYEBROW) dy[i] += -base
                for (i in RIGHT_EYEBROW) dy[i] += -base
            }
            // 眉距：两眉向外分开 / 向中间靠拢
            if (p.eyebrowDistance != 0f) {
                val base = faceW * 0.028f * p.eyebrowDistance
                for (i in LEFT_EYEBROW) dx[i] += base
                for (i in RIGHT_EYEBROW) dx[i] -= base
            }
        }

        /**
         * Euclidean pixel distance between two landmarks.
         */
        private fun dist(px: FloatArray, py: FloatArray, a: Int, b: Int): Float {
            val dx = px[a] - px[b]; val dy = py[a] - py[b]
            return sqrt(dx * dx + dy * dy)
        }

        /**
         * Moves each point away from the group's mean by fraction s of its distance; s = 0.22
         * pushes a point 10 px from centre out by 2.2 px, and a negative s pulls points inward.
         */
        private fun radialExpand(px: FloatArray, py: FloatArray, dx: FloatArray, dy: FloatArray, ids: IntArray, s: Float) {
            var cx = 0f; var cy = 0f
            for (i in ids) { cx += px[i]; cy += py[i] }
            cx /= ids.size; cy /= ids.size
            for (i in ids) { dx[i] += (px[i] - cx) * s; dy[i] += (py[i] - cy) * s }
        }
    }
}
