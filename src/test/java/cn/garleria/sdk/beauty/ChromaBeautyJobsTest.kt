package cn.garleria.sdk.beauty

import android.graphics.Bitmap
import android.graphics.Color
import cn.garleria.sdk.ChromaAutoColorParams40
import cn.garleria.sdk.ChromaBitmapProcessor
import cn.garleria.sdk.ChromaManualAdjust
import cn.garleria.sdk.NativeBridge
import org.junit.Assert.assertEquals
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
}
