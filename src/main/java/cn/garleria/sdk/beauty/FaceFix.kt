package cn.garleria.sdk.beauty

import android.graphics.Bitmap

/**
 * Local post-grade fix pass for two skin concerns:
 *
 *  * 去油光 (de-oil) — dims locally bright specular shine on the skin.
 *  * 去黑色素（黑眼圈）(dark-circle lightening) — lifts the under-eye area toward
 *    the low-frequency tone of the surrounding clean skin.
 *
 * Both work on the **already-graded** output, inside a padded face ROI, weighted by
 * the skin mask and kept off the eyes, mouth and nose by a feature exclusion mask.
 * Bitmap/float only, no OpenCV.
 */
object FaceFix {

    /** FaceMesh landmark indices for the eyes. */
    private const val L_EYE_OUT = 33
    private const val L_EYE_IN = 133
    private const val L_EYE_TOP = 159
    private const val L_EYE_BOT = 145
    private const val R_EYE_OUT = 263
    private const val R_EYE_IN = 362
    private const val R_EYE_TOP = 386
    private const val R_EYE_BOT = 374

    /** Extra landmarks for the feature exclusion. */
    private const val MOUTH_L = 61
    private const val MOUTH_R = 291
    private const val NOSE_ALA_L = 98
    private const val NOSE_ALA_R = 327

    /** ROI padding around the face box, as a fraction of face width. */
    private const val ROI_PAD_FRAC = 0.12f

    /** ROI cap for the inference pass (longest side). */
    private const val INFER_EDGE = 640

    /** Max 去油光 luma compression. */
    private const val DEOIL_MAX = 0.50f

    /** Minimum 去黑色素（黑眼圈）fill radius, as a fraction of the longest ROI side. */
    private const val DC_FILL_FRAC = 0.05f

    /** 去黑色素（黑眼圈）low-frequency radius (fraction of max ROI dim) — local luminance. */
    private const val DC_LF_FRAC = 0.006f

    fun apply(
        graded: Bitmap,
        alpha: SkinMask.SkinAlpha?,
        faces: List<FaceLandmarks.FaceGeom>,
        deoilStrength: Float,
        darkCircleStrength: Float
    ): Bitmap {
        val oStr = deoilStrength.coerceIn(0f, 1f)
        val dcStr = darkCircleStrength.coerceIn(0f, 1f)
        if (oStr <= 0f && dcStr <= 0f) return graded
        // Without a skin mask or faces there is nothing to weight the edits by, so the input is
        // returned as is.
        if (alpha == null || alpha.data.isEmpty() || faces.isEmpty()) return graded
        // Guard: the in-place writeback only round-trips 8888 exactly; other configs
        // would be garbled by the Int getPixels/setPixels round trip, so the graded
        // bitmap is returned unchanged instead.
        if (graded.config != Bitmap.Config.ARGB_8888) return graded
        val imgW = graded.width
        val imgH = graded.height
        if (imgW <= 0 || imgH <= 0) return graded

        // Each face ROI is written straight into the mutable copy `result`; `graded`
        // stays the read-only source of the ROI crops. The copy is dropped if no face
        // changed anything.
        val result = graded.copy(Bitmap.Config.ARGB_8888, /* isMutable */ true)
        var any = false
        for (face in faces) {
            // Every landmark index used below is under 468, so partial meshes are skipped rather
            // than indexed out of range.
            if (face.pointCount < 468) continue // needs the full face mesh
            if (processFaceInto(result, graded, alpha, face, oStr, dcStr)) any = true
        }
        return if (any) result else {
            result.recycle()
            graded
        }
    }

    /**
     * [srcGraded] is the immutable graded input (ROI read source); [dst] is the
     * mutable bitmap edited in place.
     */
    private fun processFaceInto(
        dst: Bitmap,
        srcGraded: Bitmap,
        alpha: SkinMask.SkinAlpha,
        face: FaceLandmarks.FaceGeom,
        oStr: Float,
        dcStr: Float
    ): Boolean {
        val imgW = srcGraded.width
        val imgH = srcGraded.height

        // Landmark bounding box in pixels.
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (i in 0 until face.pointCount) {
            val lx = face.lx(i); val ly = face.ly(i)
            if (lx < minX) minX = lx
            if (lx > maxX) maxX = lx
            if (ly < minY) minY = ly
            if (ly > maxY) maxY = ly
        }
        val faceW = face.width
        val pad = faceW * ROI_PAD_FRAC
        // The padded box is in landmark units, then scaled to pixels. The clamps keep x1 > x0 and
        // y1 > y0, so the ROI is at least 1 px before the 16-px check.
        val x0 = ((minX - pad) * imgW).toInt().coerceIn(0, imgW - 1)
        val x1 = ((maxX + pad) * imgW).toInt().coerceIn(x0 + 1, imgW)
        val y0 = ((minY - pad) * imgH).toInt().coerceIn(0, imgH - 1)
        val y1 = ((maxY + pad) * imgH).toInt().coerceIn(y0 + 1, imgH)
        val roiW = x1 - x0
        val roiH = y1 - y0
        if (roiW < 16 || roiH < 16) return false

        // ROI crop + bilinear downsample for the local-luminance pass.
        val crop = Bitmap.createBitmap(srcGraded, x0, y0, roiW, roiH)
        val longest = maxOf(roiW, roiH)
        // Only large ROIs are shrunk. For example, 1280×960 gives scale 0.5 and a 640×480 grid.
        val scale = if (longest > INFER_EDGE) INFER_EDGE.toFloat() / longest else 1f
        val mw = (roiW * scale).toInt().coerceAtLeast(1)
        val mh = (roiH * scale).toInt().coerceAtLeast(1)
        val small = if (mw == roiW && mh == roiH) crop
        else Bitmap.createScaledBitmap(crop, mw, mh, true)
        val pix = IntArray(mw * mh)
        small.getPixels(pix, 0, mw, 0, 0, mw, mh)
        // crop and small are freed once their pixels are copied out. Only the float arrays are
        // used after this. A crop of the whole immutable input is the input itself, which stays.
        if (small !== crop) small.recycle()
        if (crop !== srcGraded) crop.recycle()

        val n = mw * mh
        val r0 = FloatArray(n); val g0 = FloatArray(n); val b0 = FloatArray(n)
        for (i in 0 until n) {
            val c = pix[i]
            r0[i] = ((c shr 16) and 0xFF).toFloat()
            g0[i] = ((c shr 8) and 0xFF).toFloat()
            b0[i] = (c and 0xFF).toFloat()
        }

        val aw = alpha.width; val ah = alpha.height
        // Maps image pixels onto the alpha grid with the corners aligned. For example, imgW=1080
        // and aw=270 give 269/1079, so the last column maps to 269.
        val fxR = if (imgW > 1) (aw - 1).toFloat() / (imgW - 1) else 0f
        val fyR = if (imgH > 1) (ah - 1).toFloat() / (imgH - 1) else 0f

        // α (skin 面皮) bilinear-sampled per ROI pixel.
        val av = FloatArray(n)
        for (y in 0 until mh) {
            // A small-grid row is taken back to its image row first, then onto the alpha grid.
            val srcY = (y0 + y.toFloat() * roiH / mh) * fyR
            for (x in 0 until mw) {
                val srcX = (x0 + x.toFloat() * roiW / mw) * fxR
                av[y * mw + x] = sampleAlpha(alpha, srcX, srcY)
            }
        }

        // Working RGB; each effect adds its delta with its own confined mask.
        val r = r0.copyOf(); val g = g0.copyOf(); val b = b0.copyOf()

        if (oStr > 0f) {
            val featExcl = buildFeatureExclusion(face, x0, y0, roiW, roiH, mw, mh, imgW, imgH)
            val wDeoil = FloatArray(n) { av[it] * featExcl[it] } // 面皮 − features: no eyes/mouth/nose
            deOil(r, g, b, wDeoil, mw, mh, oStr)
        }
        if (dcStr > 0f) {
            // 去黑色素（黑眼圈） works on the working RGB, i.e. after de-oil when both are on.
            liftDarkCircles(r, g, b, av, face, x0, y0, roiW, roiH, mw, mh, imgW, imgH, dcStr)
        }

        // Upsample the small-res deltas and blend them, weighted by α, into the
        // ROI of `dst`; pixels outside the skin mask are left as they are.
        val pixels = IntArray(roiW * roiH)
        dst.getPixels(pixels, 0, roiW, x0, y0, roiW, roiH)
        val dR = FloatArray(n); val dG = FloatArray(n); val dB = FloatArray(n)
        var changed = false
        for (i in 0 until n) {
            val a = r[i] - r0[i]; dR[i] = a
            val c = g[i] - g0[i]; dG[i] = c
            val e = b[i] - b0[i]; dB[i] = e
            // Channel deltas within half a level count as no change. A face whose deltas are all
            // that small returns false and skips the full-resolution writeback.
            if (!changed && (kotlin.math.abs(a) > 0.5f || kotlin.math.abs(c) > 0.5f || kotlin.math.abs(e) > 0.5f)) {
                changed = true
            }
        }
        if (!changed) return false
        // Corner-aligned map from the full ROI onto the small grid. For example, roiH=960 and
        // mh=480 give 479/959, so row 959 lands on row 479.
        val syScale = if (roiH > 1) (mh - 1).toFloat() / (roiH - 1).toFloat() else 0f
        val sxScale = if (roiW > 1) (mw - 1).toFloat() / (roiW - 1).toFloat() else 0f
        // Row-parallel: each row writes a disjoint slice of `pixels`.
        BeautyParallel.forRange(0, roiH) { lo, hi ->
        for (y in lo until hi) {
            val syR = y.toFloat() * syScale
            val fyAlpha = (y0 + y) * fyR
            val rowBase = y * roiW
            for (x in 0 until roiW) {
                val ax = (x0 + x) * fxR
                val sa = sampleAlpha(alpha, ax, fyAlpha)
                // Where the skin weight is zero, the pixel keeps its dst value.
                if (sa <= 0f) continue
                val sxR = x.toFloat() * sxScale
                val idx = rowBase + x
                val src = pixels[idx]
                val nr = (((src shr 16) and 0xFF) + sa * sampleF(dR, mw, mh, sxR, syR)).toInt().coerceIn(0, 255)
                val ng = (((src shr 8) and 0xFF) + sa * sampleF(dG, mw, mh, sxR, syR)).toInt().coerceIn(0, 255)
                val nbB = ((src and 0xFF) + sa * sampleF(dB, mw, mh, sxR, syR)).toInt().coerceIn(0, 255)
                // Alpha is written as 0xFF, so edited pixels come out opaque.
                pixels[idx] = (0xFF shl 24) or (nr shl 16) or (ng shl 8) or nbB
            }
        }
        }
        dst.setPixels(pixels, 0, roiW, x0, y0, roiW, roiH)
        return true
    }

    // ──────────────────────────────── 去油光 (de-oil) ────────────────────────────────
    private fun deOil(
        r: FloatArray, g: FloatArray, b: FloatArray,
        av: FloatArray, w: Int, h: Int, strength: Float
    ) {
        val n = w * h
        val short = maxOf(w, h)
        val luma = FloatArray(n) { 0.299f * r[it] + 0.587f * g[it] + 0.114f * b[it] }
        // The low-pass radius never drops below 4, so small grids still separate shine from its
        // surroundings.
        val sigma = maxOf(4, (short * 0.04f).toInt())
        val lpL = luma.copyOf()
        gaussianApprox(lpL, w, h, sigma)
        BeautyParallel.forRange(0, n) { lo, hi -> for (i in lo until hi) {
            val a = av[i]
            if (a <= 0f) continue
            val L = luma[i]
            val det = L - lpL[i]                      // local-contrast term: isolates specular
            if (det <= 0f) continue
            // Only pixels brighter than mid-gray (127.5) are considered, reaching full weight at
            // 242.
            val w1 = smoothstep(127.5f, 242f, L)    // bright tail only
            val w2 = smoothstep(4f, 22f, det)       // ramps in with the local excess over the low-pass
            val wgt = w1 * w2 * a                   // 面皮 − features
            if (wgt <= 0f) continue
            // Removes half of the local excess, scaled by strength and weight, then turns that
            // into a gain. With L=230, det=20 and strength=wgt=1: (230−10)/230 ≈ 0.957. maxOf(L,
            // 1) keeps black pixels from dividing by zero.
            val comp = (L - 0.5f * strength * wgt * det) / maxOf(L, 1f) // compress part of the local excess
            // The floor caps any single pixel's dimming at 40%, whatever the strength.
            val gain = comp.coerceIn(0.6f, 1f)
            r[i] = (r[i] * gain).coerceIn(0f, 255f)
            g[i] = (g[i] * gain).coerceIn(0f, 255f)
            b[i] = (b[i] * gain).coerceIn(0f, 255f)
        } }
    }

    // ──────────────────────────────── 去黑色素（黑眼圈） (dark-circle lift) ────────────────────────────────
    private fun liftDarkCircles(
        r: FloatArray, g: FloatArray, b: FloatArray,
        av: FloatArray, face: FaceLandmarks.FaceGeom,
        x0: Int, y0: Int, roiW: Int, roiH: Int, w: Int, h: Int,
        imgW: Int, imgH: Int, strength: Float
    ) {
        val n = w * h
        val ue = FloatArray(n)
        addUnderEye(ue, face, L_EYE_OUT, L_EYE_IN, L_EYE_BOT, x0, y0, roiW, roiH, w, h, imgW, imgH)
        addUnderEye(ue, face, R_EYE_OUT, R_EYE_IN, R_EYE_BOT, x0, y0, roiW, roiH, w, h, imgW, imgH)
        // If neither eye contributes any weight, nothing is changed.
        if (ue.none { it > 0f }) return

        val short = maxOf(w, h)
        // Softened under-eye weight.
        val ueBlur = ue.copyOf()
        gaussianApprox(ueBlur, w, h, maxOf(2, (short * 0.012f).toInt()))

        // Fill radius follows the wider eye's width, with a floor relative to the ROI.
        val sxr = w.toFloat() / roiW
        val eyeExtent = maxOf(
            kotlin.math.abs(pixelX(face, imgW, x0, sxr, L_EYE_OUT) - pixelX(face, imgW, x0, sxr, L_EYE_IN)),
            kotlin.math.abs(pixelX(face, imgW, x0, sxr, R_EYE_OUT) - pixelX(face, imgW, x0, sxr, R_EYE_IN)),
            2f
        )
        // For example, eyeExtent=40 and a 480-px side give max(30, 24) = 30, so fillR=30.
        val maskExtent = maxOf(eyeExtent * 0.75f, short * DC_FILL_FRAC)
        val fillR = maxOf(2, maskExtent.toInt())
        // With a 480-px side, 480×0.006 = 2.88 truncates to 2, the floor.
        val lfR = maxOf(2, (short * DC_LF_FRAC).toInt())
        // Clean source weight: skin outside the under-eye area and away from features.
        val feat = buildFeatureExclusion(face, x0, y0, roiW, roiH, w, h, imgW, imgH)
        // Clean weight is zero on the under-eye area, off-skin and on features. Only ordinary
        // cheek skin feeds the fill.
        val wclean = FloatArray(n) { (1f - ue[it].coerceIn(0f, 1f)) * av[it].coerceIn(0f, 1f) * feat[it] }
        val wb = wclean.copyOf()
        gaussianApprox(wb, w, h, fillR)
        fillLowBand(r, g, b, ueBlur, av, wclean, wb, w, h, lfR, fillR, strength)
    }

    private fun pixelX(f: FaceLandmarks.FaceGeom, imgW: Int, x0: Int, sxr: Float, p: Int): Float =
        (f.lx(p) * imgW - x0) * sxr

    private fun pixelY(f: FaceLandmarks.FaceGeom, imgH: Int, y0: Int, syr: Float, p: Int): Float =
        (f.ly(p) * imgH - y0) * syr

    /** Additive under-eye lift toward the low-frequency tone of the surrounding clean skin;
     * only changes that raise luma are applied. */
    private fun fillLowBand(
        r: FloatArray, g: FloatArray, b: FloatArray,
        ue: FloatArray, av: FloatArray, wclean: FloatArray, wb: FloatArray,
        w: Int, h: Int, lfR: Int, fillR: Int, strength: Float
    ) {
        val n = w * h
        // Low-frequency estimate of each channel.
        val lr = r.copyOf(); gaussianApprox(lr, w, h, lfR)
        val lg = g.copyOf(); gaussianApprox(lg, w, h, lfR)
        val lb = b.copyOf(); gaussianApprox(lb, w, h, lfR)
        // Weighted low-pass of the clean skin only; normalized by the blurred weight below.
        val cleanR = FloatArray(n) { lr[it] * wclean[it] }; gaussianApprox(cleanR, w, h, fillR)
        val cleanG = FloatArray(n) { lg[it] * wclean[it] }; gaussianApprox(cleanG, w, h, fillR)
        val cleanB = FloatArray(n) { lb[it] * wclean[it] }; gaussianApprox(cleanB, w, h, fillR)
        BeautyParallel.forRange(0, n) { lo, hi -> for (i in lo until hi) {
            val wt = ue[i] * av[i] * strength
            if (wt <= 0f) continue
            // Normalized convolution: cleanR/wb is the weighted mean tone of nearby clean skin, so
            // the missing under-eye and feature pixels do not pull it toward zero. The 1e-4 floor
            // stops a division by zero where no clean skin is within reach.
            val invc = 1f / maxOf(wb[i], 1e-4f)
            val dr = wt * (cleanR[i] * invc - lr[i])
            val dg = wt * (cleanG[i] * invc - lg[i])
            val db = wt * (cleanB[i] * invc - lb[i])
            // Only deltas that raise luma are applied, so the fill can lighten the under-eye area
            // but never darken it.
            if (0.299f * dr + 0.587f * dg + 0.114f * db <= 0f) continue // additive luma-raise only
            r[i] = (r[i] + dr).coerceIn(0f, 255f)
            g[i] = (g[i] + dg).coerceIn(0f, 255f)
            b[i] = (b[i] + db).coerceIn(0f, 255f)
        } }
    }

    /** Add an under-eye falloff (max-combined into [ue]) centered just under [botIdx]. */
    private fun addUnderEye(
        ue: FloatArray, face: FaceLandmarks.FaceGeom,
        outIdx: Int, inIdx: Int, botIdx: Int,
        x0: Int, y0: Int, roiW: Int, roiH: Int, w: Int, h: Int, imgW: Int, imgH: Int
    ) {
        val sxr = w.toFloat() / roiW
        val sx = pixelX(face, imgW, x0, sxr, outIdx)
        val ex = pixelX(face, imgW, x0, sxr, inIdx)
        val ey = pixelY(face, imgH, y0, h.toFloat() / roiH, botIdx)
        val cx = (sx + ex) * 0.5f
        val eyeW = kotlin.math.abs(sx - ex).coerceAtLeast(2f)
        // For eyeW=40, the center sits 8.8 px below the landmark, with rx=28, ry=23.2 and a 6.4-px
        // fade-in.
        val cy = ey + eyeW * 0.22f // centered a bit below the bottom landmark
        val rx = eyeW * 0.70f
        val ry = eyeW * 0.58f
        // Short fade-in just under the eye.
        val belowEdge = eyeW * 0.16f

        val x0i = (cx - rx).toInt().coerceIn(0, w - 1)
        val x1i = (cx + rx).toInt().coerceIn(0, w - 1)
        val y0i = (cy - ry).toInt().coerceIn(0, h - 1)
        val y1i = (cy + ry).toInt().coerceIn(0, h - 1)
        for (y in y0i..y1i) {
            val py = y.toFloat()
            val dy = (py - cy) / ry
            // Zero at or above the bottom landmark, so the lid and the eye itself get no lift.
            val topFade = smoothstep(0f, belowEdge, py - ey)
            if (topFade <= 0f) continue
            for (x in x0i..x1i) {
                val dx = (x - cx) / rx
                val d2 = dx * dx + dy * dy
                if (d2 >= 1f) continue
                // Full weight for d2 ≤ 0.25 (within half the radii), falling to 0 at the ellipse
                // edge.
                val fall = (1f - smoothstep(0.25f, 1f, d2)) * topFade
                // Max-combine keeps the weight in 0..1 where the two eyes' ellipses overlap.
                if (fall > ue[y * w + x]) ue[y * w + x] = fall
            }
        }
    }

    // ──────────────────────────── Feature exclusion ────────────────────────────
    /** Full-ROI multiplicative feature mask: 0 at eyes/mouth/nose (circles), 1 on clean 面皮. */
    private fun buildFeatureExclusion(
        face: FaceLandmarks.FaceGeom,
        x0: Int, y0: Int, roiW: Int, roiH: Int, w: Int, h: Int, imgW: Int, imgH: Int
    ): FloatArray {
        val n = w * h
        val feat = FloatArray(n) { 1f }
        val sxr = w.toFloat() / roiW
        val syr = h.toFloat() / roiH
        // (x landmarks a, b; y landmarks a, b; radius as a fraction of the a–b x span).
        fun ex(ax: Int, bx: Int, ay: Int, by: Int, growFrac: Float) {
            val cx = (pixelX(face, imgW, x0, sxr, ax) + pixelX(face, imgW, x0, sxr, bx)) * 0.5f
            val cy = (pixelY(face, imgH, y0, syr, ay) + pixelY(face, imgH, y0, syr, by)) * 0.5f
            // The radius comes from the x span alone. For mouth and nose the same pair also sets
            // the vertical center.
            val rad = kotlin.math.abs(pixelX(face, imgW, x0, sxr, ax) - pixelX(face, imgW, x0, sxr, bx))
                .coerceAtLeast(2f) * growFrac
            val x0i = (cx - rad).toInt().coerceIn(0, w - 1); val x1i = (cx + rad).toInt().coerceIn(0, w - 1)
            val y0i = (cy - rad).toInt().coerceIn(0, h - 1); val y1i = (cy + rad).toInt().coerceIn(0, h - 1)
            val inv = 1f / rad
            for (y in y0i..y1i) {
                val dy = (y - cy) * inv
                for (x in x0i..x1i) {
                    val dx = (x - cx) * inv
                    val d = kotlin.math.sqrt(dx * dx + dy * dy)
                    // d ≤ 0.75 gives 0 (fully excluded) and d ≥ 1.10 gives 1. Pixels outside the
                    // ±rad box keep their current value.
                    val t = smoothstep(0.75f, 1.10f, d) // 0 inside core, →1 at ~rad
                    val idx = y * w + x
                    // Min-combine lets overlapping circles keep the strongest exclusion.
                    if (t < feat[idx]) feat[idx] = t
                }
            }
        }
        // Eyes 1.15; mouth 0.70; nose-alar 0.60.
        ex(L_EYE_OUT, L_EYE_IN, L_EYE_TOP, L_EYE_BOT, 1.15f)
        ex(R_EYE_OUT, R_EYE_IN, R_EYE_TOP, R_EYE_BOT, 1.15f)
        // Mouth centered between the lip corners.
        ex(MOUTH_L, MOUTH_R, MOUTH_L, MOUTH_R, 0.70f)
        // Nose: centered between the alar wings, radius 0.60 of their span.
        ex(NOSE_ALA_L, NOSE_ALA_R, NOSE_ALA_L, NOSE_ALA_R, 0.60f)
        return feat
    }

    // ───── Primitives — separable box blur. ─────
    private fun boxBlurH(src: FloatArray, dst: FloatArray, w: Int, h: Int, r: Int) {
        val diam = 2 * r + 1
        val inv = 1f / diam
        // Each y writes dst[y*w .. +w) — disjoint per row; src is read-only here.
        BeautyParallel.forRange(0, h) { lo, hi -> for (y in lo until hi) {
            val s = y * w
            var sum = 0f
            // Out-of-range taps clamp to the edge sample, so borders are replicated rather than
            // darkened.
            for (k in -r..r) sum += src[s + clampi(k, 0, w - 1)]
            dst[s] = sum * inv
            for (x in 1 until w) {
                // Sliding window: add the entering tap and drop the leaving one, so each pixel
                // costs O(1) regardless of r.
                sum += src[s + clampi(x + r, 0, w - 1)] - src[s + clampi(x - r - 1, 0, w - 1)]
                dst[s + x] = sum * inv
            }
        } }
    }

    private fun boxBlurV(src: FloatArray, dst: FloatArray, w: Int, h: Int, r: Int) {
        val diam = 2 * r + 1
        val inv = 1f / diam
        // Each x walks its own column and writes dst[y*w + x] — disjoint across x.
        BeautyParallel.forRange(0, w) { lo, hi -> for (x in lo until hi) {
            var sum = 0f
            for (k in -r..r) sum += src[clampi(k, 0, h - 1) * w + x]
            dst[x] = sum * inv
            for (y in 1 until h) {
                sum += src[clampi(y + r, 0, h - 1) * w + x] - src[clampi(y - r - 1, 0, h - 1) * w + x]
                dst[y * w + x] = sum * inv
            }
        } }
    }

    /**
     * Three box passes approximate a Gaussian. The result ends up back in buf, and a radius ≤ 0
     * leaves it untouched.
     */
    private fun gaussianApprox(buf: FloatArray, w: Int, h: Int, radius: Int) {
        if (radius <= 0) return
        val tmp = FloatArray(w * h)
        repeat(3) {
            boxBlurH(buf, tmp, w, h, radius)
            boxBlurV(tmp, buf, w, h, radius)
        }
    }

    private fun sampleF(d: FloatArray, mw: Int, mh: Int, fx: Float, fy: Float): Float {
        // Coordinates are clamped into the grid, and at the last row or column x1==x0 so the
        // weight has no effect.
        val x0 = fx.toInt().coerceIn(0, mw - 1)
        val y0 = fy.toInt().coerceIn(0, mh - 1)
        val x1 = (x0 + 1).coerceAtMost(mw - 1)
        val y1 = (y0 + 1).coerceAtMost(mh - 1)
        val tx = fx - x0
        val ty = fy - y0
        val top = d[y0 * mw + x0] + (d[y0 * mw + x1] - d[y0 * mw + x0]) * tx
        val bot = d[y1 * mw + x0] + (d[y1 * mw + x1] - d[y1 * mw + x0]) * tx
        return top + (bot - top) * ty
    }

    private fun sampleAlpha(alpha: SkinMask.SkinAlpha, fx: Float, fy: Float): Float {
        val mw = alpha.width
        val mh = alpha.height
        // An empty mask samples as 0, which means no skin and no edit.
        if (mw <= 0 || mh <= 0) return 0f
        val x0 = fx.toInt().coerceIn(0, mw - 1)
        val y0 = fy.toInt().coerceIn(0, mh - 1)
        val x1 = (x0 + 1).coerceAtMost(mw - 1)
        val y1 = (y0 + 1).coerceAtMost(mh - 1)
        val tx = fx - x0
        val ty = fy - y0
        val d = alpha.data
        val top = d[y0 * mw + x0] + (d[y0 * mw + x1] - d[y0 * mw + x0]) * tx
        val bot = d[y1 * mw + x0] + (d[y1 * mw + x1] - d[y1 * mw + x0]) * tx
        return top + (bot - top) * ty
    }

    private fun smoothstep(e0: Float, e1: Float, x: Float): Float {
        // Degenerate edges act as a hard step at e0.
        if (e1 <= e0) return if (x < e0) 0f else 1f
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    private fun clampi(v: Int, lo: Int, hi: Int): Int =
        if (v < lo) lo else if (v > hi) hi else v
}
