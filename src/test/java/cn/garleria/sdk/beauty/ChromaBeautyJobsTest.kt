package cn.garleria.sdk.beauty

import android.graphics.Bitmap
import android.graphics.Color
import cn.garleria.sdk.ChromaAutoColorParams40
import cn.garleria.sdk.ChromaBitmapProcessor
import cn.garleria.sdk.ChromaManualAdjust
import cn.garleria.sdk.ChromaSkinRetouchEngine
import cn.garleria.sdk.NativeBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

internal val SKIN = Color.rgb(224, 172, 140)
internal val SPOT = Color.rgb(150, 90, 70)
internal val SHIRT = Color.rgb(40, 70, 150)
internal val RED_THING = Color.rgb(200, 30, 30)

/**
 * A person on a grey-green background: a skin-toned face ellipse centred at (cx, cy) with a dark
 * spot left of its centre, a blue shirt from a little below the chin to the bottom, and a red
 * block in the top-left corner.
 */
internal fun person(w: Int, h: Int, cx: Int, cy: Int, rx: Int, ry: Int): Bitmap {
    val px = IntArray(w * h) { i ->
        val x = i % w
        val y = i / w
        val dx = (x - cx).toFloat() / rx
        val dy = (y - cy).toFloat() / ry
        when {
            x == cx - rx / 3 && y == cy -> SPOT
            dx * dx + dy * dy <= 1f -> SKIN
            y > cy + ry + ry / 3 && kotlin.math.abs(x - cx) < rx * 1.6f -> SHIRT
            x < 6 && y < 6 -> RED_THING
            else -> Color.rgb(120, 140, 120)
        }
    }
    return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
}

internal fun countInRow(b: Bitmap, y: Int, color: Int) = (0 until b.width).count { b.getPixel(it, y) == color }

/** Issue 7, jobs 5 and 6: the beauty pipeline and the person/background split grading. */
@RunWith(RobolectricTestRunner::class)
class ChromaBeautyJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun beautyEngineReshapesSmoothsAndSlimsAPerson() {
        val engine = ChromaBeautyEngine(context)
        val params = BeautyPipeline.Params(
            skinRetouch = 1f, skinWhiten = 0f, skinRosy = 0f, neckSmooth = 0f, deoil = 0f, darkCircle = 0f,
            reshape = FaceReshape.Params(slimFace = 1f), bodySlim = BodySlim.Params(bodySlim = 1f),
        )
        fun check(w: Int, h: Int, cx: Int, cy: Int, rx: Int, ry: Int) {
            val src = person(w, h, cx, cy, rx, ry)
            val out = engine.process(src, params)

            assertEquals(w, out.width)
            // skin smoothing: the spot is blended into the skin around it
            assertTrue(Color.red(out.getPixel(cx - rx / 3, cy)) > Color.red(SPOT) + 20)
            // face reshape: the lower face is narrower
            val jaw = cy + ry * 2 / 3
            assertTrue(countInRow(out, jaw, SKIN) < countInRow(src, jaw, SKIN))
            // body slim: the torso between shoulders and hips is narrower
            val waist = cy + ry * 4
            assertTrue(countInRow(out, waist, SHIRT) < countInRow(src, waist, SHIRT))
        }
        check(96, 160, 48, 25, 10, 13)
        check(120, 200, 70, 34, 13, 17)
        // without a face-like region nothing is found and the image comes back as it was
        for (plain in listOf(
            Bitmap.createBitmap(IntArray(80 * 60) { Color.rgb(60 + it % 80, 90, 140) }, 80, 60, Bitmap.Config.ARGB_8888),
            person(64, 64, -100, -100, 10, 10),
        )) {
            assertSame(plain, engine.process(plain, params))
        }
    }

    @Test
    fun bodyProtectGradesPersonAndBackgroundApart() {
        val segmenter = BodyProtect.BodyMaskSegmenter(context)
        // the auto-colour look pulls warm colours down hard; the person keeps a quarter of it
        val warmDown = List(8) { if (it < 2) -0.8f else 0f }
        val background = NativeBridge.ProcessParams(hslBandSaturation = warmDown)
        val personParams = BodyProtect.personProcessParams(
            background, ChromaAutoColorParams40(hslBandSaturation = warmDown), 0.25f, ChromaManualAdjust.IDENTITY,
        )
        for ((w, h, cx, cy) in listOf(listOf(96, 120, 48, 40), listOf(140, 100, 90, 36))) {
            val src = person(w, h, cx, cy, 14, 18)
            val mask = segmenter.segment(src)!!
            val bgOut = ChromaBitmapProcessor.processBitmapSrgbSmoke(src, background).outputBitmap!!
            val personOut = ChromaBitmapProcessor.processBitmapSrgbSmoke(src, personParams).outputBitmap!!

            val out = BodyProtect.compositeBodyProtect(bgOut, personOut, mask)

            // the face keeps more of its colour than the background grade would leave it
            val face = out.getPixel(cx + 4, cy)
            assertEquals(personOut.getPixel(cx + 4, cy), face)
            assertTrue(Color.red(face) - Color.blue(face) > Color.red(bgOut.getPixel(cx + 4, cy)) - Color.blue(bgOut.getPixel(cx + 4, cy)))
            // the red block in the background takes the background grade
            assertEquals(bgOut.getPixel(2, 2), out.getPixel(2, 2))
            assertNotEquals(personOut.getPixel(2, 2), out.getPixel(2, 2))
        }
    }

    @Test
    fun slimFaceAndJawSqueezeTheChinEvenlyFromBothSides() {
        // a face whose blue rises one level a pixel to the right, so each pixel's sideways shift shows in its blue
        val px = IntArray(200 * 240) { i ->
            val x = i % 200
            val dx = (x - 100) / 50f
            val dy = (i / 200 - 90) / 64f
            if (dx * dx + dy * dy <= 1f) Color.rgb(224, 172, 40 + x) else Color.rgb(120, 140, 40 + x)
        }
        val src = Bitmap.createBitmap(px, 200, 240, Bitmap.Config.ARGB_8888)
        val faces = FaceLandmarks.Detector(context).detect(src)
        for (reshape in listOf(FaceReshape.Params(slimFace = 1f), FaceReshape.Params(slimJaw = 1f))) {
            val out = FaceReshape.apply(src, faces, reshape)
            fun shift(x: Int, y: Int) = Color.blue(out.getPixel(x, y)) - Color.blue(src.getPixel(x, y))
            // around the chin tip, on the midline, each pixel moves as far as its mirror pixel, the other way
            for (y in 140..160) for (t in 0..10) {
                assertTrue("$reshape at $y, ±$t", kotlin.math.abs(shift(100 - t, y) + shift(101 + t, y)) <= 2)
            }
        }
    }

    @Test
    fun armSlimLeavesNoTearBesideTheArm() {
        // an upright arm, 20 pixels wide, from shoulder (11) to elbow (13), over a background whose red rises to the right
        val w = 200
        val h = 100
        val src = Bitmap.createBitmap(IntArray(w * h) { Color.rgb(it % w, 100, 100) }, w, h, Bitmap.Config.ARGB_8888)
        val mask = BodyProtect.PersonMask(FloatArray(w * h) { if (it % w in 90..109 && it / w in 20..80) 1f else 0f }, w, h)
        val keypoints = List(33) { i -> if (i == 11 || i == 13) BodyPose.Keypoint(0.5f, if (i == 11) 0.2f else 0.8f, 1f) else BodyPose.Keypoint(0f, 0f, 0f) }
        val pose = BodyPose.Result(keypoints, shoulderY = -1f, hipY = -1f, kneeY = -1f, ankleY = -1f)

        val out = BodySlim.apply(src, pose, mask, BodySlim.Params(armSlim = 1f))

        // the arm is narrowed, and along the row the picture still reads left to right without a step back
        val row = (0 until w).map { Color.red(out.getPixel(it, 50)) }
        assertTrue(row[93] < 93 && row[106] > 106)
        for (x in 1 until w) assertTrue("at $x: $row", row[x] >= row[x - 1])
    }

    @Test
    fun stepsGivenTheWholeFrameLeaveTheCallersBitmap() {
        // immutable input whose padded region is the whole frame: cropping it gives back the input itself
        val skin = SkinMask.SkinAlpha(FloatArray(8 * 8) { 1f }, 8, 8)
        // landmarks on the frame's corners; a chin at the top edge and a face wider than the frame
        val face = FaceLandmarks.FaceGeom(0.5f, 0f, 1.2f, FloatArray(468 * 2) { (it / 2 % 2).toFloat() })
        val steps = listOf<(Bitmap) -> Bitmap>(
            { FaceFix.apply(it, skin, listOf(face), 1f, 0f) },
            { SkinRetouch.apply(it, skin, 1f, ChromaSkinRetouchEngine.fromAsset(context)!!) },
            { NeckSmooth.apply(it, skin, listOf(face), 1f) },
        )
        for ((i, step) in steps.withIndex()) {
            val src = person(40, 40, 20, 14, 12, 12)
            val out = step(src)
            assertFalse("step $i", src.isRecycled)
            assertFalse("step $i", out.isRecycled)
            assertEquals(40, out.width)
        }
    }

    @Test
    fun overlappingSkinRegionsTakeOneRetouch() {
        // two skin patches one mask column apart, so their padded regions overlap; a dark spot in the
        // overlap, inside the left patch
        val w = 128
        val h = 64
        val src = Bitmap.createBitmap(IntArray(w * h) { if (it == 32 * w + 56) SPOT else SKIN }, w, h, Bitmap.Config.ARGB_8888)
        fun patches(right: Boolean) = SkinMask.SkinAlpha(FloatArray(64 * 32) { i ->
            val x = i % 64
            val y = i / 64
            if (y in 4..27 && (x in 2..29 || right && x in 31..61)) 1f else 0f
        }, 64, 32)
        val engine = ChromaSkinRetouchEngine.fromAsset(context)!!

        val alone = SkinRetouch.apply(src, patches(right = false), 1f, engine).getPixel(56, 32)
        val both = SkinRetouch.apply(src, patches(right = true), 1f, engine).getPixel(56, 32)

        // the spot is retouched once, as when the left patch is alone
        assertTrue(Color.red(alone) > Color.red(SPOT) + 10)
        for (channel in listOf(Color::red, Color::green, Color::blue)) {
            assertTrue("${channel(alone)} ${channel(both)}", kotlin.math.abs(channel(alone) - channel(both)) <= 2)
        }
    }
}
