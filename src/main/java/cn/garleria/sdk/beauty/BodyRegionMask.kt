/*
 * Builds a soft person mask from body-pose keypoints by painting feathered capsules for limbs,
 * torso, neck and head into a float grid whose longer edge is at most 256 cells, with values from
 * 0 to 1. fromPoses sizes the grid and rasterizes every pose into one shared array. Overlaps keep
 * the per-cell maximum, so drawing order doesn't change the result. union merges a second mask
 * into the first mask's grid by bilinear resampling and the same per-cell maximum.
 */
package cn.garleria.sdk.beauty

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object BodyRegionMask {

    /**
     * Keypoints scoring below this count as not visible, both for the shoulder check and for each
     * limb end.
     */
    private const val VIS_MIN = 0.3f
    private const val MASK_EDGE = 256

    fun fromPose(
        pose: BodyPose.Result,
        bmpW: Int,
        bmpH: Int,
    ): BodyProtect.PersonMask? = fromPoses(listOf(pose), bmpW, bmpH)

    fun fromPoses(
        poses: List<BodyPose.Result>,
        bmpW: Int,
        bmpH: Int,
    ): BodyProtect.PersonMask? {
        // Returns null for no poses or a non-positive bitmap size, and further down when no pose
        // passed the checks, so this never returns an all-zero mask.
        if (poses.isEmpty() || bmpW <= 0 || bmpH <= 0) return null
        val m = max(bmpW, bmpH)
        // Only downscales: 1024x768 gives scale 0.25 and a 256x192 grid, while 200x100 stays
        // 200x100. Keypoints are later multiplied by the grid size, so they are read as fractions
        // of the image.
        val scale = if (m > MASK_EDGE) MASK_EDGE.toFloat() / m else 1f
        val w = (bmpW * scale).toInt().coerceAtLeast(1)
        val h = (bmpH * scale).toInt().coerceAtLeast(1)

        // Shared by all poses; capsules keep the per-cell maximum, so several people merge without
        // going above 1.
        val region = FloatArray(w * h)
        var any = false
        for (pose in poses) {
            if (rasterizePose(pose, w, h, region)) any = true
        }
        if (!any) return null
        return BodyProtect.PersonMask(region, w, h)
    }

    fun union(
        base: BodyProtect.PersonMask?,
        other: BodyProtect.PersonMask?,
    ): BodyProtect.PersonMask? {
        // If either mask is null the other is returned as is; otherwise the result takes base's
        // size.
        if (base == null) return other
        if (other == null) return base
        val w = base.width
        val h = base.height
        val out = FloatArray(w * h)
        // Maps base corners onto other's corners, e.g. base width 256 and other width 128 give sx
        // = 127/255 ≈ 0.498. A base width of 1 always samples column 0.
        val sx = if (w > 1) (other.width - 1f) / (w - 1f) else 0f
        val sy = if (h > 1) (other.height - 1f) / (h - 1f) else 0f
        for (y in 0 until h) {
            val otherY = y * sy
            val base0 = y * w
            for (x in 0 until w) {
                val v = sampleBilinear(other, x * sx, otherY)
                val i = base0 + x
                // Per-cell maximum, the same merge rule the capsules use.
                out[i] = if (v > base.data[i]) v else base.data[i]
            }
        }
        return BodyProtect.PersonMask(out, w, h)
    }

    private fun sampleBilinear(m: BodyProtect.PersonMask, fx: Float, fy: Float): Float {
        val w = m.width
        val h = m.height
        // Clamping, and capping x1/y1 at the last column or row, keeps reads in bounds; at the far
        // edge both samples are equal, so tx or ty has no effect.
        val x0 = fx.toInt().coerceIn(0, w - 1)
        val y0 = fy.toInt().coerceIn(0, h - 1)
        val x1 = (x0 + 1).coerceAtMost(w - 1)
        val y1 = (y0 + 1).coerceAtMost(h - 1)
        val tx = fx - x0
        val ty = fy - y0
        val v00 = m.data[y0 * w + x0]
        val v10 = m.data[y0 * w + x1]
        val v01 = m.data[y1 * w + x0]
        val v11 = m.data[y1 * w + x1]
        val a = v00 + (v10 - v00) * tx
        val b = v01 + (v11 - v01) * tx
        return a + (b - a) * ty
    }

    private fun rasterizePose(
        pose: BodyPose.Result,
        gw: Int,
        gh: Int,
        region: FloatArray,
    ): Boolean {
        val kpts = pose.keypoints
        // A pose is skipped unless it has at least 33 keypoints and both shoulder points are
        // visible; false tells fromPoses that nothing was drawn.
        if (kpts.size < 33) return false
        if (kpts[11].score < VIS_MIN || kpts[12].score < VIS_MIN) return false

        val x = FloatArray(kpts.size) { kpts[it].x * gw }
        val y = FloatArray(kpts.size) { kpts[it].y * gh }
        val s = FloatArray(kpts.size) { kpts[it].score }

        val shoulderW = hypot(x[11] - x[12], y[11] - y[12])
        val hipW = hypot(x[23] - x[24], y[23] - y[24])
        val shoulderMidX = (x[11] + x[12]) * 0.5f
        val shoulderMidY = (y[11] + y[12]) * 0.5f
        val hipMidX = (x[23] + x[24]) * 0.5f
        val hipMidY = (y[23] + y[24]) * 0.5f
        val torsoLen = hypot(shoulderMidX - hipMidX, shoulderMidY - hipMidY)

        // Every radius is a multiple of this unit. Taking the largest of shoulder width, hip
        // width, 45% of torso length and 1% of the longer grid edge keeps shapes from collapsing
        // for a side-on or tiny person.
        val unit = maxOf(shoulderW, hipW, 0.45f * torsoLen, gw.coerceAtLeast(gh) * 0.01f)

        for ((a, b, rk) in LIMBS) {
            // Each limb capsule needs both ends visible.
            if (s[a] < VIS_MIN || s[b] < VIS_MIN) continue
            addCapsule(gw, gh, region, x[a], y[a], x[b], y[b], rk * unit)
        }

        addCapsule(gw, gh, region, shoulderMidX, shoulderMidY, hipMidX, hipMidY, 0.40f * unit)

        var sumX = 0f
        var sumY = 0f
        var count = 0
        // The head centre is the mean of the visible keypoints 0 to 8; with none visible it sits
        // 0.6 units above the shoulder midpoint.
        for (i in 0..8) {
            if (i >= s.size) continue
            if (s[i] >= VIS_MIN) {
                sumX += x[i]
                sumY += y[i]
                count++
            }
        }
        val headX: Float
        val headY: Float
        if (count > 0) {
            headX = sumX / count
            headY = sumY / count
        } else {
            headX = shoulderMidX
            headY = shoulderMidY - 0.6f * unit
        }
        addCapsule(gw, gh, region, shoulderMidX, shoulderMidY, headX, headY, 0.17f * unit)
        // Equal end points draw a disc, because addCapsule falls back to point distance when the
        // segment length is near zero.
        addCapsule(gw, gh, region, headX, headY, headX, headY, 0.55f * unit)
        return true
    }

    private fun addCapsule(
        gw: Int,
        gh: Int,
        region: FloatArray,
        x0: Float,
        y0: Float,
        x1: Float,
        y1: Float,
        radius: Float,
    ) {
        if (radius <= 0f) return
        // The soft edge is 30% of the radius but at least one cell wide, so thin capsules still
        // fade out.
        val feather = max(0.30f * radius, 1.0f)
        // The capsule's bounding box, clamped to the grid, limits the loop to cells it can reach.
        val minX = (min(x0, x1) - radius).toInt().coerceIn(0, gw - 1)
        val maxX = (max(x0, x1) + radius).toInt().coerceIn(0, gw - 1)
        val minY = (min(y0, y1) - radius).toInt().coerceIn(0, gh - 1)
        val maxY = (max(y0, y1) + radius).toInt().coerceIn(0, gh - 1)

        val dx = x1 - x0
        val dy = y1 - y0
        val len2 = dx * dx + dy * dy
        for (py in minY..maxY) {
            val row = py * gw
            val fy = py.toFloat()
            for (px in minX..maxX) {
                val fx = px.toFloat()
                val dist = if (len2 < 1e-6f) {
                    hypot(fx - x0, fy - y0)
                } else {
                    // Projects the cell onto the segment and clamps t to [0,1], so the distance is
                    // to the nearest segment point and the ends come out rounded.
                    var t = ((fx - x0) * dx + (fy - y0) * dy) / len2
                    if (t < 0f) t = 0f else if (t > 1f) t = 1f
                    hypot(fx - (x0 + t * dx), fy - (y0 + t * dy))
                }
                // Gives 1 inside radius minus feather and 0 at the radius and beyond; with radius
                // 10 the feather is 3, so dist 7 gives 1, dist 8.5 gives 0.5 and dist 10 gives 0.
                val v = 1f - smoothstep(radius - feather, radius, dist)
                val i = row + px
                if (v > region[i]) region[i] = v
            }
        }
    }

    private fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
        // A zero or negative span becomes a hard step at edge0 rather than a division by zero.
        if (edge1 <= edge0) return if (x < edge0) 0f else 1f
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    // Keypoint index pairs joined by a capsule, with the radius as a fraction of the body unit.
    private val LIMBS: Array<Triple<Int, Int, Float>> = arrayOf(
        Triple(11, 12, 0.34f),
        Triple(23, 24, 0.34f),
        Triple(11, 23, 0.30f),
        Triple(12, 24, 0.30f),
        Triple(11, 24, 0.30f),
        Triple(12, 23, 0.30f),
        Triple(11, 13, 0.17f),
        Triple(13, 15, 0.14f),
        Triple(12, 14, 0.17f),
        Triple(14, 16, 0.14f),
        Triple(23, 25, 0.22f),
        Triple(25, 27, 0.15f),
        Triple(24, 26, 0.22f),
        Triple(26, 28, 0.15f),
        Triple(27, 31, 0.10f),
        Triple(28, 32, 0.10f),
    )
}
