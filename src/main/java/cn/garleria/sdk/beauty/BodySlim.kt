/*
 * Slims and lengthens the body in a photo by building a displacement field on a grid whose long
 * edge is at most 768 pixels, then resampling the full-size bitmap through it. apply samples the
 * person mask onto the grid and scales the pose keypoints into grid coordinates. It then asks the
 * body, arm and leg builders for horizontal offsets and the long-leg builder for vertical offsets.
 * Body offsets seed the field, and arm and leg offsets replace a cell only when their magnitude is
 * larger. remap enlarges the field bilinearly and, inside the bounding box of non-zero cells,
 * pulls each output pixel from its displaced source position; every other pixel is copied
 * unchanged.
 */
package cn.garleria.sdk.beauty

import android.graphics.Bitmap
import android.util.Log
import kotlin.math.max
import kotlin.math.min

/**
 * 瘦身整形引擎
 *
 * 在长边 768px 的工作空间里，根据人体分割 mask 与 pose 关键点构建位移场，
 * 双线性插值放大到原图分辨率做 remap。
 *
 * 各滑块独立，可同时生效：
 * - bodySlim  塑身：按人体分割边缘逐行收窄（每行根据躯干宽度比例缩）
 * - armSlim   手臂：按手臂关键点分段窄化
 * - thighSlim 大腿：按大腿关键点段窄化
 * - calfSlim  小腿：按小腿关键点段窄化
 * - longLeg   长腿：把髋↔踝段纵向拉长（画面中间往下压，"画面变长"的视觉效果）
 */
object BodySlim {

    private const val TAG = "chroma-body-slim"
    /**
     * Cap on the grid's long edge; images already smaller keep scale 1, so grid and pixel
     * coordinates coincide for them, apart from the minimum grid size of 8.
     */
    private const val WORK_EDGE = 768

    /**
     * Strengths of the five effects; each builder clamps its strength to 0..1, and apply ignores
     * values at or below 0.01.
     */
    data class Params(
        val bodySlim: Float = 0f,
        val armSlim: Float = 0f,
        val thighSlim: Float = 0f,
        val calfSlim: Float = 0f,
        val longLeg: Float = 0f,
    ) {
        /**
         * True when no slider is positive; a value such as 0.005 makes this false, yet apply
         * builds no field for it and returns the input after the displacement check.
         */
        val isIdentity: Boolean
            get() = bodySlim <= 0.0f && armSlim <= 0.0f &&
                thighSlim <= 0.0f && calfSlim <= 0.0f && longLeg <= 0.0f
    }

    /**
     * Pose data already in grid coordinates: kx, ky and ks are parallel per-keypoint arrays of x,
     * y and score, and each of the four y levels is -1 when the pose gave a negative value.
     */
    private class GridPose(
        val kx: FloatArray,
        val ky: FloatArray,
        val ks: FloatArray,
        val shoulderY: Float,
        val hipY: Float,
        val kneeY: Float,
        val ankleY: Float,
    )

    /** (上关节, 下关节, 最大窄化比例乘数, 是否用小腿参数) */
    private class LimbZoneDef(
        val topIdx: Int,
        val bottomIdx: Int,
        val ratioMul: Float,
        val useCalf: Boolean,
    )

    // 手臂前两段乘数 1.0，后两段 0.7；腿部后两段使用小腿参数
    private val ARM_ZONES = arrayOf(
        LimbZoneDef(11, 13, 1.0f, false),
        LimbZoneDef(12, 14, 1.0f, false),
        LimbZoneDef(13, 15, 0.7f, false),
        LimbZoneDef(14, 16, 0.7f, false),
    )

    /**
     * Same top/bottom index pairing as ARM_ZONES; the last two pairs take the calf strength
     * instead of the thigh strength, and all use multiplier 1.0.
     */
    private val LEG_ZONES = arrayOf(
        LimbZoneDef(23, 25, 1.0f, false),
        LimbZoneDef(24, 26, 1.0f, false),
        LimbZoneDef(25, 27, 1.0f, true),
        LimbZoneDef(26, 28, 1.0f, true),
    )

    /** 把 body/arm/thigh/calf/longLeg 按独立参数顺序应用到 bitmap */
    fun apply(graded: Bitmap, pose: BodyPose.Result?, personMask: BodyProtect.PersonMask?, p: Params): Bitmap {
        /**
         * Nothing to do without a pose or with every slider off; the input bitmap itself is
         * returned, not a copy, as on every other early exit below.
         */
        if (p.isIdentity || pose == null) {
            Log.i(TAG, "apply skip: identity=${p.isIdentity} pose=${pose != null}")
            return graded
        }
        // 优先用 pose 自带的分割 mask 做人体边界；为空时回退到 personMask
        val maskRef = pose.segMask?.takeIf { it.data.isNotEmpty() } ?: personMask
        Log.i(TAG, "apply: poseSeg=${pose.segMask != null} fallbackMask=${personMask != null} shoulderY=${pose.shoulderY} hipY=${pose.hipY} kneeY=${pose.kneeY} ankleY=${pose.ankleY}")
        /**
         * Both mask sources are absent or empty; the builders need a body mask to find edges, so
         * no reshaping happens.
         */
        if (maskRef == null || maskRef.data.isEmpty()) {
            // 没有人体 mask 就不做塑型
            Log.w(TAG, "apply skip: no body mask")
            return graded
        }
        /**
         * remap reads pixels as packed ARGB ints and writes an ARGB_8888 result, so bitmaps in
         * other configs are passed through untouched.
         */
        if (graded.config != Bitmap.Config.ARGB_8888) return graded

        val width = graded.width
        val height = graded.height
        if (width <= 0 || height <= 0) return graded

        val longEdge = maxOf(width, height)
        /**
         * Example: a 4000x3000 image gives scale 0.192 and a 768x576 grid; a 600x400 image keeps
         * scale 1 and gets a 600x400 grid.
         */
        val scale = if (longEdge > WORK_EDGE) WORK_EDGE.toFloat() / longEdge else 1.0f
        val gw = (width * scale).toInt().coerceAtLeast(8)
        val gh = (height * scale).toInt().coerceAtLeast(8)
        val total = gw * gh

        // ── 工作空间中的人体 mask（从原图 mask 采样，>50% 视为人体）──
        val bodyMask = ByteArray(total)
        val mw = maskRef.width.toFloat()
        val mh = maskRef.height.toFloat()
        /**
         * The step maps grid column 0 to mask column 0 and the last grid column to the last mask
         * column, so both edges line up at any mask resolution.
         */
        val ms = if (gw > 1) (mw - 1f) / (gw - 1) else 0f
        val mts = if (gh > 1) (mh - 1f) / (gh - 1) else 0f
        for (gy in 0 until gh) {
            val rowOff = gy * gw
            val srcY = gy * mts
            for (gx in 0 until gw) {
                val srcX = gx * ms
                // A bilinear mask value above 0.5 marks the cell as body; all other cells stay 0.
                if (sampleMask(maskRef.data, maskRef.width, maskRef.height, srcX, srcY) > 0.5f) {
                    bodyMask[rowOff + gx] = 1
                }
            }
        }

        // ── 把 pose 关键点缩到工作空间 ──
        // 关键点为归一化坐标，乘以工作空间尺寸 gw×gh。
        val ptsX = FloatArray(pose.keypoints.size) { pose.keypoints[it].x * gw }
        val ptsY = FloatArray(pose.keypoints.size) { pose.keypoints[it].y * gh }
        val ptsS = FloatArray(pose.keypoints.size) { pose.keypoints[it].score }
        /**
         * Negative levels mean the pose gave no value; they stay negative so the builders can test
         * for presence with a > 0 check.
         */
        fun toGy(cropY: Float): Float = if (cropY < 0) -1f else cropY * gh
        val gp = GridPose(
            kx = ptsX,
            ky = ptsY,
            ks = ptsS,
            shoulderY = toGy(pose.shoulderY),
            hipY = toGy(pose.hipY),
            kneeY = toGy(pose.kneeY),
            ankleY = toGy(pose.ankleY),
        )

        // ── 构建水平位移场（累加各区） ──
        val dx = FloatArray(total)

        /**
         * Body offsets are added to a zero field, so after this step dx equals the body field.
         */
        if (p.bodySlim > 0.01f) {
            val bd = buildBodyDisplacement(bodyMask, gp, gw, gh, p.bodySlim)
            for (i in 0 until total) dx[i] += bd[i]
        }
        if (p.armSlim > 0.01f) {
            val ad = buildLimbDisplacement(bodyMask, gp, gw, gh, ARM_ZONES, p.armSlim, 0f, 0.25f, 3, 4)
            // Arm offsets are not summed with the body's: in each cell the larger magnitude wins,
            // so an overlapping torso edit and arm edit never double the squeeze.
            for (i in 0 until total) if (kotlin.math.abs(ad[i]) > kotlin.math.abs(dx[i])) dx[i] = ad[i]
        }
        if (p.thighSlim > 0.01f || p.calfSlim > 0.01f) {
            // Thigh and calf share one build; a zone whose own strength is zero drops out inside
            // buildLimbDisplacement because its ratio falls below 0.001.
            val ld = buildLimbDisplacement(bodyMask, gp, gw, gh, LEG_ZONES, p.thighSlim, p.calfSlim, 0.3f, 5, 5)
            for (i in 0 until total) if (kotlin.math.abs(ld[i]) > kotlin.math.abs(dx[i])) dx[i] = ld[i]
        }
        // 长腿：纵向位移场（髋↔踝段拉长）
        val retargetDy = if (p.longLeg > 0.01f) {
            buildLongLegRemap(gp, gw, gh, p.longLeg)
        } else null

        // 位移场是否全零（整幅没改动就直接返回原图）
        var maxDx = 0f
        for (i in 0 until total) if (kotlin.math.abs(dx[i]) > maxDx) maxDx = kotlin.math.abs(dx[i])
        /**
         * The threshold is in grid pixels; when every offset is at or below 0.01 the input is
         * returned as is.
         */
        val hasDisp = maxDx > 0.01f || (retargetDy != null &&
            run {
                var any = false
                for (v in retargetDy) if (kotlin.math.abs(v) > 0.01f) { any = true; break }
                any
            })
        Log.i(TAG, "apply: grid=${gw}x$gh maxDispX=$maxDx hasDisp=$hasDisp params=$p")
        if (!hasDisp) return graded

        // ── 上采样到原图分辨率做 remap ──
        return remap(graded, dx, retargetDy, gw, gh)
    }

    /**
     * 对每像素反向采样：out(x,y) = src(x+bilerp(dx,gx,gy)*sx, y+bilerp(dy,gx,gy)*sy)。
     * 只在有位移的包围盒内循环，其余像素直接拷贝原图。
     */
    private fun remap(
        graded: Bitmap,
        gdx: FloatArray,
        gdy: FloatArray?,
        gw: Int,
        gh: Int,
    ): Bitmap {
        val width = graded.width
        val height = graded.height
        val total = width * height
        // Source pixels are read once into an array; each row written in the parallel loop reads
        // only src and writes only its own row of dst, so row chunks never depend on each other.
        val src = IntArray(total).also { graded.getPixels(it, 0, width, 0, 0, width, height) }
        // 复制一份作为基线（无位移区域直接保留）
        val dst = src.copyOf()

        // This pixel-to-grid step maps pixel 0 to grid 0 and the last pixel to the last grid cell,
        // matching the way the mask was sampled.
        val ws = if (width > 1) (gw - 1f) / (width - 1) else 0f
        val hs = if (height > 1) (gh - 1f) / (height - 1) else 0f
        val dxMul = width.toFloat() / gw   // 工作空间位移 -> 原图像素位移
        val dyMul = height.toFloat() / gh

        // 位移包围盒（只在这个范围内做采样）
        val box = displacementPixelBounds(gdx, gdy, gw, gh, width, height, ws, hs)
        // Only rows y0 until y1 and columns x0 until x1 are resampled; dst outside that box keeps
        // the copied source pixels.
        BeautyParallel.forRange(box.y0, box.y1) { rowStart, rowEnd ->
            for (y in rowStart until rowEnd) {
                val oy = y.toFloat()
                val gby = oy * hs
                val rowOff = y * width
                for (x in box.x0 until box.x1) {
                    val ox = x.toFloat()
                    val gbx = ox * ws
                    // The grid offset is scaled to pixels; with width 3000 and gw 768, a grid
                    // offset of 2 becomes about 7.8 pixels.
                    val sdx = bilinear(gdx, gw, gh, gbx, gby) * dxMul
                    val sdy = if (gdy != null) bilinear(gdy, gw, gh, gbx, gby) * dyMul else 0f
                    // Backward mapping: the output takes the colour found at the displaced source
                    // point, so a positive offset pulls in content from the right or from below.
                    dst[rowOff + x] = sampleBitmap(src, width, height, ox + sdx, oy + sdy)
                }
            }
        }
        return Bitmap.createBitmap(dst, width, height, Bitmap.Config.ARGB_8888)
    }

    /** 在工作空间中找出所有含位移像素的包围盒，映射回原图像素范围。 */
    private fun displacementPixelBounds(
        gdx: FloatArray,
        gdy: FloatArray?,
        gw: Int,
        gh: Int,
        width: Int,
        height: Int,
        ws: Float,
        hs: Float,
    ): PixelBox {
        // The box starts empty, with each min at the far edge and each max at -1, so the first
        // non-zero cell sets all four bounds.
        var minX = gw; var maxX = -1
        var minY = gh; var maxY = -1
        for (gy in 0 until gh) {
            val off = gy * gw
            for (gx in 0 until gw) {
                val i = off + gx
                // The non-zero test is exact, so even the small tails spread by smoothing count
                // toward the box.
                if (gdx[i] != 0f || (gdy != null && gdy[i] != 0f)) {
                    if (gx < minX) minX = gx
                    if (gx > maxX) maxX = gx
                    if (gy < minY) minY = gy
                    if (gy > maxY) maxY = gy
                }
            }
        }
        // When no cell is non-zero, the box falls back to the whole image.
        if (maxX < 0) return PixelBox(0, 0, width, height)
        // 工作空间包围盒 -> 原图像素包围盒（向外扩 1 像素余量）
        val x0 = if (ws > 0) ((minX - 1) / ws).toInt().coerceIn(0, width - 1) else 0
        val y0 = if (hs > 0) ((minY - 1) / hs).toInt().coerceIn(0, height - 1) else 0
        // The end bound is exclusive, gets two extra pixels, and is at least one past the start,
        // so the box is never empty.
        val x1 = if (ws > 0) ((maxX + 1) / ws).toInt().plus(2).coerceIn(x0 + 1, width) else width
        val y1 = if (hs > 0) ((maxY + 1) / hs).toInt().plus(2).coerceIn(y0 + 1, height) else height
        return PixelBox(x0, y0, x1, y1)
    }

    // ══════════════════════════════════════════════════════
    //  1. 塑身位移场
    // ══════════════════════════════════════════════════════
    private fun buildBodyDisplacement(
        bodyMask: ByteArray,
        gp: GridPose,
        w: Int,
        h: Int,
        intensity: Float,
    ): FloatArray {
        val slim = intensity.coerceIn(0f, 1f)
        // Per-row strength taken from the shoulder and hip levels; rows outside the torso get
        // little or none.
        val zoneFactors = getZoneFactors(gp, h)
        val (leftB, rightB, centerX) = buildBodyBoundaries(bodyMask, w, h)

        val displace = FloatArray(w * h)
        // At full strength and a zone factor of 1, the body's half width shrinks by 28%.
        val maxNarrow = 0.28f
        for (y in 0 until h) {
            val left = leftB[y]
            val right = rightB[y]
            // Rows with no body, or with a body narrower than 10 grid pixels, are left untouched.
            if (left < 0 || right - left < 10) continue
            val cx = centerX[y]
            val halfW = (right - left) * 0.5f
            val factor = maxNarrow * slim * zoneFactors[y]
            if (factor < 0.001f) continue

            // Example: halfW 50 with factor 0.28 gives targetW 36 and invRatio about 1.39, so
            // column cx + 36 samples cx + 50, the smoothed body edge, and the edge moves 14 grid
            // pixels inward.
            val targetW = (1f - factor) * halfW
            val invRatio = halfW / targetW
            val innerLeft = cx - targetW
            val innerRight = cx + targetW
            for (x in 0 until w) {
                val fx = x.toFloat()
                val sx = when {
                    // Inside the narrowed band the body is sampled outward from its centre, so its
                    // full width is squeezed into 2 * targetW.
                    fx in innerLeft..innerRight -> cx + (fx - cx) * invRatio
                    fx < innerLeft -> {
                        // Background left of the body is resampled so x = 0 stays fixed and
                        // innerLeft samples the body edge at left, keeping the map continuous at
                        // the band boundary.
                        if (innerLeft > 0.5f) fx * left / innerLeft else fx
                    }
                    else -> {
                        // This mirrors the left side: the last column stays fixed and innerRight
                        // samples the right edge.
                        val tail = (w - 1) - innerRight
                        if (tail > 0.5f) {
                            val remain = (w - 1).toFloat() - right
                            right + (fx - innerRight) * remain / tail
                        } else {
                            fx
                        }
                    }
                }
                displace[y * w + x] = sx - fx
            }
        }
        // Vertical smoothing over 6 rows each way blends the per-row offsets, so edges do not step
        // from one row to the next.
        smoothDisplacement(displace, w, h, 6)
        return displace
    }

    // ══════════════════════════════════════════════════════
    //  2. 手臂/大腿/小腿位移场
    // ══════════════════════════════════════════════════════
    private fun buildLimbDisplacement(
        bodyMask: ByteArray,
        gp: GridPose,
        w: Int,
        h: Int,
        zones: Array<LimbZoneDef>,
        tA: Float,
        tB: Float,
        maxRatio: Float,
        yPad: Int,
        smoothR: Int,
    ): FloatArray {
        val displace = FloatArray(w * h)
        for (zone in zones) {
            // Zones are skipped when the pose lacks their keypoint indices or when either endpoint
            // scored under 0.3.
            if (zone.topIdx >= gp.kx.size || zone.bottomIdx >= gp.kx.size) continue
            if (gp.ks[zone.topIdx] < 0.3f || gp.ks[zone.bottomIdx] < 0.3f) continue
            // useCalf selects the second strength, so thigh and calf zones can differ within one
            // call.
            val lam = if (zone.useCalf) tB else tA
            val lamClamped = lam.coerceIn(0f, 1f)
            // Example: arm strength 1 gives a ratio of 0.25 for the first two zones and 0.175 for
            // the last two with multiplier 0.7; leg strength 1 gives 0.3.
            val narrowRatio = lamClamped * maxRatio * zone.ratioMul
            if (narrowRatio < 0.001f) continue

            val topX = gp.kx[zone.topIdx]
            val topY = gp.ky[zone.topIdx]
            val botX = gp.kx[zone.bottomIdx]
            val botY = gp.ky[zone.bottomIdx]

            // The row span covers both joints plus yPad rows on each side, clamped to the grid.
            val minY = max(0, min(topY, botY).toInt() - yPad)
            val maxY = min(h - 1, max(topY, botY).toInt() + yPad)
            if (maxY <= minY) continue

            // Edges are searched only near the line between the two joints, so other body parts
            // elsewhere in the same row are not taken for this limb.
            val bounds = buildLimbBounds(bodyMask, w, h, minY, maxY, topX, botX)
            for (yi in minY..maxY) {
                val i = yi - minY
                val left = bounds.left[i]
                val right = bounds.right[i]
                val cx = bounds.center[i]
                // Rows with no edges found, or with a limb narrower than 3 grid pixels, are
                // skipped.
                if (left < 0 || right - left < 3) continue
                val halfW = (right - left) * 0.5f
                val targetW = (1f - narrowRatio) * halfW
                val invRatio = halfW / targetW
                val innerLeft = cx - targetW
                val innerRight = cx + targetW
                // The remapped band reaches half the limb width past each edge; outside it this
                // zone contributes nothing.
                val x0 = max(0, (left - halfW).toInt())
                val x1 = min(w - 1, (right + halfW).toInt())
                for (x in x0..x1) {
                    val fx = x.toFloat()
                    val sx = when {
                        fx in innerLeft..innerRight -> cx + (fx - cx) * invRatio
                        fx < innerLeft -> {
                            // 左侧背景区线性压缩: x0..innerLeft samples x0..left, so the band's
                            // outer column keeps zero displacement and meets the pixels past it.
                            val leftMargin = (if (left < 1f) 1f else (left - x0) / (innerLeft - x0))
                            left - (innerLeft - fx) * leftMargin
                        }
                        else -> {
                            // innerRight..x1 samples right..x1, mirroring the left side.
                            val t2 = x1.toFloat()
                            val t3 = max(1f, t2 - innerRight)
                            val k = (t2 - right) / t3
                            val r = (fx - innerRight) * k
                            right + r
                        }
                    }
                    // 取更大位移（避免重叠区域相互抵消）
                    val idx = yi * w + x
                    val v = sx - fx
                    // Keeping the larger magnitude lets neighbouring zones overlap at a joint
                    // without summing or cancelling.
                    if (kotlin.math.abs(v) > kotlin.math.abs(displace[idx])) displace[idx] = v
                }
            }
        }
        // apply passes radius 4 for arms and 5 for legs.
        smoothDisplacement(displace, w, h, smoothR)
        return displace
    }

    // ══════════════════════════════════════════════════════
    //  3. 长腿：把髋↔踝段纵向拉伸（最多 8%）
    //  画面中间往下压 → 视觉上"画面变长"。返回 w×h 的 dy 位移（每行相同）。
    // ══════════════════════════════════════════════════════
    private fun buildLongLegRemap(
        gp: GridPose,
        w: Int,
        h: Int,
        tLeg: Float,
    ): FloatArray {
        // 逐行构造目标行号表，再按行广播成位移场。
        val out = FloatArray(w * h)
        if (tLeg < 0.01f) return out
        var hy = gp.hipY
        var ky = gp.kneeY
        var ay = gp.ankleY
        // Levels are -1 when missing, so > 0 tests presence; at least a knee or an ankle is
        // required.
        val hasA = ay > 0f
        val hasK = ky > 0f
        if (!hasK && !hasA) return out
        // With no hip, it is placed above the knee by 1.2 times the knee-to-ankle length, or by
        // 0.18 * h when the ankle is missing too.
        if (hy <= 0f && hasK) {
            val legLen = if (hasA) (ay - ky) else (h * 0.15f)
            hy = ky - legLen * 1.2f
        }
        // With no ankle, it is placed below the knee by 0.6 times the hip-to-knee distance.
        if (ay <= 0f && hasK) {
            val legLen = (ky - hy) * 0.6f
            ay = ky + legLen
        }
        // 分段线性：0..top 轻微下移；top..end 拉伸；end..底边 压缩
        val top = max(0f, hy)
        val end = min((h - 1f), ay)
        // A stretch zone that collapses after clamping to the grid produces no change.
        if (end <= top) return out
        val maxStretch = 0.08f
        // Example: hip at 300, ankle at 700 and full strength give dyAdd = 0.08 * 400 = 32 rows.
        val dyAdd = tLeg.coerceIn(0f, 1f) * maxStretch * (end - top)
        // 生成每行的目标行号映射
        val rowTarget = FloatArray(h)
        for (y in 0 until h) {
            val fy = y.toFloat()
            val v = when {
                // Above the hip, rows map linearly from 0 to top + 0.15 * dyAdd, so row 0 stays
                // fixed and the hip row samples 4.8 rows lower in the example.
                fy <= top -> {
                    val t = if (top > 0) fy / top else 0f
                    val offset = dyAdd * 0.15f
                    t * (top + offset)
                }
                // Between hip and ankle, the 400 output rows of the example read source rows 304.8
                // to 672.8, a span of 368, so the legs appear about 8.7% longer.
                fy <= end -> {
                    val t = (fy - top) / (end - top)
                    val offset = dyAdd * 0.15f
                    val start = top + offset
                    val range = (end - dyAdd * 0.85f) - start
                    start + t * range
                }
                else -> {
                    // Below the ankle the remaining rows are compressed until they reach the last
                    // source row, so the bottom edge stays fixed; max(1, ...) guards against an
                    // ankle on the last row.
                    val t = (fy - end) / max(1f, (h - 1f) - end)
                    val start = end - dyAdd * 0.85f
                    val range = (h - 1f) - start
                    start + t * range
                }
            }
            rowTarget[y] = v
        }
        // 位移 = 目标行 - 当前行
        for (y in 0 until h) {
            // Every column of a row gets the same offset, so the whole image is stretched
            // vertically, not just the legs.
            val disp = rowTarget[y] - y
            for (x in 0 until w) out[y * w + x] = disp
        }
        return out
    }

    // ── 身体边界扫描 ──
    private data class Boundaries(val left: FloatArray, val right: FloatArray, val center: FloatArray)

    /**
     * Takes the first and last body cells of each row, so any body cell in the row, such as an arm
     * held away from the torso, widens that row.
     */
    private fun buildBodyBoundaries(bodyMask: ByteArray, w: Int, h: Int): Boundaries {
        val leftRaw = FloatArray(h) { -1f }
        val rightRaw = FloatArray(h) { -1f }
        for (y in 0 until h) {
            val off = y * w
            for (x in 0 until w) {
                if (bodyMask[off + x] > 0) {
                    if (leftRaw[y] < 0) leftRaw[y] = x.toFloat()
                    rightRaw[y] = x.toFloat()
                }
            }
        }
        val leftB = FloatArray(h) { -1f }
        val rightB = FloatArray(h) { -1f }
        val centerX = FloatArray(h)
        /**
         * Edges are averaged over up to 10 rows above and below, counting only rows that have
         * body, which removes jagged mask steps; rows without body stay -1.
         */
        val smoothR = 10
        for (y in 0 until h) {
            if (leftRaw[y] < 0) continue
            var lSum = 0f; var rSum = 0f; var count = 0
            for (dy in -smoothR..smoothR) {
                val ny = y + dy
                if (ny in 0 until h && leftRaw[ny] >= 0) {
                    lSum += leftRaw[ny]; rSum += rightRaw[ny]; count++
                }
            }
            if (count > 0) {
                leftB[y] = lSum / count
                rightB[y] = rSum / count
                centerX[y] = (leftB[y] + rightB[y]) * 0.5f
            }
        }
        return Boundaries(leftB, rightB, centerX)
    }

    // ── 肢体逐行边界 ──
    private class RawRows(val left: FloatArray, val right: FloatArray)
    private data class LimbBounds(val left: FloatArray, val right: FloatArray, val center: FloatArray)

    private fun buildLimbBounds(
        bodyMask: ByteArray,
        w: Int,
        h: Int,
        yStart: Int,
        yEnd: Int,
        topX: Float,
        botX: Float,
    ): LimbBounds {
        val rowCount = yEnd - yStart + 1
        val span = max((yEnd - yStart).toFloat(), 1f)
        val rawCenters = FloatArray(rowCount)
        /**
         * Initial guess of the limb centre per row: a straight line from topX at the first row to
         * botX at the last. span is at least 1, so a single row does not divide by zero.
         */
        for (i in 0 until rowCount) {
            val t = i.toFloat() / span
            rawCenters[i] = topX + (botX - topX) * t
        }

        /**
         * Two passes: a wide search of ±16% of grid width finds rough edges, their smoothed
         * midpoints recentre the search, and a narrower ±12% search gives the final edges.
         */
        val preScan = scanLimbRows(bodyMask, w, yStart, yEnd, rawCenters, w * 0.16f)
        val refinedCenters = smoothCenters(preScan, rowCount)
        val finalRows = scanLimbRows(bodyMask, w, yStart, yEnd, refinedCenters, w * 0.12f)

        val leftB = FloatArray(rowCount) { -1f }
        val rightB = FloatArray(rowCount) { -1f }
        val center = FloatArray(rowCount)
        val smoothR = 4
        /**
         * Edges are averaged over up to 4 rows each way, counting only rows where edges were
         * found.
         */
        for (i in 0 until rowCount) {
            if (finalRows.left[i] < 0) continue
            var lSum = 0f; var rSum = 0f; var count = 0
            for (dy in -smoothR..smoothR) {
                val ni = i + dy
                if (ni in 0 until rowCount && finalRows.left[ni] >= 0) {
                    lSum += finalRows.left[ni]; rSum += finalRows.right[ni]; count++
                }
            }
            if (count > 0) {
                leftB[i] = lSum / count
                rightB[i] = rSum / count
                center[i] = (leftB[i] + rightB[i]) * 0.5f
            }
        }
        return LimbBounds(leftB, rightB, center)
    }

    private fun scanLimbRows(
        bodyMask: ByteArray,
        w: Int,
        yStart: Int,
        yEnd: Int,
        centers: FloatArray,
        searchR: Float,
    ): RawRows {
        val rowCount = yEnd - yStart + 1
        val left = FloatArray(rowCount) { -1f }
        val right = FloatArray(rowCount) { -1f }
        for (yi in yStart..yEnd) {
            val i = yi - yStart
            val cx = centers[i]
            val off = yi * w
            // The window is clamped to the grid; the first and last body cells inside it become
            // the row's edges, or -1 when there are none.
            val searchStart = max(0, (cx - searchR).toInt())
            val searchEnd = min(w - 1, (cx + searchR).toInt())
            for (x in searchStart..searchEnd) {
                if (bodyMask[off + x] > 0) {
                    if (left[i] < 0) left[i] = x.toFloat()
                    right[i] = x.toFloat()
                }
            }
        }
        return RawRows(left, right)
    }

    private fun smoothCenters(raw: RawRows, rowCount: Int): FloatArray {
        val temp = FloatArray(rowCount) { -1f }
        for (i in 0 until rowCount) {
            if (raw.left[i] >= 0) temp[i] = (raw.left[i] + raw.right[i]) * 0.5f
        }
        // A forward fill and then a backward fill copy the nearest found midpoint into rows that
        // have none; if no row found body, all stay -1 and the result is 0 everywhere.
        var lastValid = -1f
        for (i in 0 until rowCount) {
            if (temp[i] >= 0) lastValid = temp[i]
            else if (lastValid >= 0) temp[i] = lastValid
        }
        lastValid = -1f
        for (i in rowCount - 1 downTo 0) {
            if (temp[i] >= 0) lastValid = temp[i]
            else if (lastValid >= 0) temp[i] = lastValid
        }
        val result = FloatArray(rowCount)
        val smoothR = 6
        // Centres are averaged over up to 6 rows each way.
        for (i in 0 until rowCount) {
            var sum = 0f; var c = 0
            for (dy in -smoothR..smoothR) {
                val ni = i + dy
                if (ni in 0 until rowCount && temp[ni] >= 0) { sum += temp[ni]; c++ }
            }
            result[i] = if (c > 0) sum / c else 0f
        }
        return result
    }

    // ══════════════════════════════════════════════════════
    //  区域渐变因子
    // ══════════════════════════════════════════════════════
    private fun getZoneFactors(gp: GridPose, h: Int): FloatArray {
        val factors = FloatArray(h)
        val shoulderY = gp.shoulderY
        val hipY = gp.hipY

        // With neither shoulder nor hip known, every factor is 0 and the torso is not slimmed.
        if (shoulderY <= 0 && hipY <= 0) {
            factors.fill(0f)
            return smoothFactors(factors, h)
        }
        for (y in 0 until h) {
            factors[y] = when {
                // Rows above the shoulders get a small factor of 0.05.
                shoulderY > 0 && y < shoulderY -> 0.05f
                shoulderY > 0 && hipY > 0 && y >= shoulderY && y <= hipY -> {
                    val progress = (y - shoulderY).toFloat() / (hipY - shoulderY)
                    when {
                        // The factor ramps from 0.4 at the shoulders to 1.0 at 20% of the way
                        // down, holds full strength to 60%, then eases to 0.8 at the hip; below
                        // the hip, or when the hip is unknown, it is 0.
                        progress < 0.2f -> 0.4f + progress * 3.0f
                        progress < 0.6f -> 1.0f
                        else -> 1.0f - (progress - 0.6f) * 0.5f
                    }
                }
                else -> 0f
            }
        }
        // Box smoothing over 12 rows each way turns the steps at shoulder and hip into gradual
        // transitions.
        return smoothFactors(factors, h)
    }

    private fun smoothFactors(factors: FloatArray, h: Int): FloatArray {
        val smoothed = FloatArray(h)
        val smoothR = 12
        for (y in 0 until h) {
            // The window is clipped at the grid edges, and the sum is divided by the window's
            // actual row count.
            val y0 = max(0, y - smoothR); val y1 = min(h - 1, y + smoothR)
            var sum = 0f; var c = 0
            for (ny in y0..y1) { sum += factors[ny]; c++ }
            smoothed[y] = sum / c
        }
        return smoothed
    }

    // ── 位移场平滑（纵向盒式滤波） ──
    private fun smoothDisplacement(displace: FloatArray, w: Int, h: Int, radius: Int) {
        // Smoothing works in place: results go to temp first so every window reads unsmoothed
        // values, and are then copied back.
        if (radius <= 0) return
        val temp = FloatArray(w * h)
        for (x in 0 until w) {
            var sum = 0f
            var count = 0
            // 初始窗口
            val init = min(radius, h - 1)
            for (dy in 0..init) { sum += displace[dy * w + x]; count++ }
            for (y in 0 until h) {
                temp[y * w + x] = sum / count
                val outRow = y - radius
                val inRow = y + radius + 1
                if (inRow < h) { sum += displace[inRow * w + x]; count++ }
                if (outRow >= 0) { sum -= displace[outRow * w + x]; count-- }
            }
        }
        System.arraycopy(temp, 0, displace, 0, w * h)
    }

    // ── 单通道双线性采样 ──
    private fun bilinear(g: FloatArray, w: Int, h: Int, fx: Float, fy: Float): Float {
        // Coordinates are clamped into the grid, so samples past the edge repeat the border
        // values.
        val cx = fx.coerceIn(0f, (w - 1).toFloat())
        val cy = fy.coerceIn(0f, (h - 1).toFloat())
        val x0 = cx.toInt(); val y0 = cy.toInt()
        val x1 = min(x0 + 1, w - 1); val y1 = min(y0 + 1, h - 1)
        val tx = cx - x0; val ty = cy - y0
        val v00 = g[y0 * w + x0]; val v01 = g[y0 * w + x1]
        val v10 = g[y1 * w + x0]; val v11 = g[y1 * w + x1]
        return v00 + (v01 - v00) * tx + (v10 + (v11 - v10) * tx - (v00 + (v01 - v00) * tx)) * ty
    }

    private fun sampleMask(data: FloatArray, mw: Int, mh: Int, fx: Float, fy: Float): Float {
        // Unlike bilinear, only the cell indices are clamped here, not the coordinates; apply
        // passes positions within the mask.
        val x0 = fx.toInt().coerceIn(0, mw - 1)
        val y0 = fy.toInt().coerceIn(0, mh - 1)
        val x1 = (x0 + 1).coerceAtMost(mw - 1); val y1 = (y0 + 1).coerceAtMost(mh - 1)
        val tx = fx - x0; val ty = fy - y0
        val v00 = data[y0 * mw + x0]; val v01 = data[y0 * mw + x1]
        val v10 = data[y1 * mw + x0]; val v11 = data[y1 * mw + x1]
        return v00 + (v01 - v00) * tx + (v10 + (v11 - v10) * tx - (v00 + (v01 - v00) * tx)) * ty
    }

    // ── 单像素 ARGB 双线性采样 ──
    private fun sampleBitmap(src: IntArray, w: Int, h: Int, fx: Float, fy: Float): Int {
        // Clamping gives points pulled from outside the image the nearest border colour.
        val cx = fx.coerceIn(0f, (w - 1).toFloat())
        val cy = fy.coerceIn(0f, (h - 1).toFloat())
        val x0 = cx.toInt(); val y0 = cy.toInt()
        val x1 = min(x0 + 1, w - 1); val y1 = min(y0 + 1, h - 1)
        val c00 = src[y0 * w + x0]; val c01 = src[y0 * w + x1]
        val c10 = src[y1 * w + x0]; val c11 = src[y1 * w + x1]
        val tx = cx - x0; val ty = cy - y0
        fun ch(a: (Int) -> Int): Int {
            val v00 = a(c00); val v01 = a(c01); val v10 = a(c10); val v11 = a(c11)
            val f = v00 + (v01 - v00) * tx
            val v = f + (v10 + (v11 - v10) * tx - f) * ty
            // Each channel is interpolated separately, then truncated and clamped to 0..255.
            return v.toInt().coerceIn(0, 255)
        }
        val r = ch { (it shr 16) and 0xFF }
        val g = ch { (it shr 8) and 0xFF }
        val b = ch { it and 0xFF }
        // Alpha is always written as 255, whatever the source alpha.
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /** 包围盒（原图像素坐标）。 */
    private class PixelBox(val x0: Int, val y0: Int, val x1: Int, val y1: Int)
}
