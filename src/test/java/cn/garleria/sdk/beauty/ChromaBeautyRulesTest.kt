package cn.garleria.sdk.beauty

import android.graphics.Bitmap
import android.graphics.Color
import cn.garleria.sdk.ChromaAutoColorParams40
import cn.garleria.sdk.ChromaManualAdjust
import cn.garleria.sdk.NativeBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicIntegerArray

/** The rules the beauty jobs rest on: mask blending, the person's params, which inputs each step needs, the slicing. */
@RunWith(RobolectricTestRunner::class)
class ChromaBeautyRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun row(vararg colors: Int) = Bitmap.createBitmap(colors, colors.size, 1, Bitmap.Config.ARGB_8888)

    @Test
    fun compositeFollowsMaskConfidenceAndBrightPersonPixels() {
        val dark = Color.rgb(10, 20, 30)
        val light = Color.rgb(210, 220, 230)
        val bg = row(dark, dark, dark)
        val person = row(light, light, light)

        // at or below 0.35 the background, at or above 0.75 the person, in between a blend
        val out = BodyProtect.compositeBodyProtect(bg, person, BodyProtect.PersonMask(floatArrayOf(0.3f, 0.55f, 0.9f), 3, 1))
        assertEquals(listOf(dark, Color.rgb(110, 120, 130), light), (0 until 3).map { out.getPixel(it, 0) })
        // a mask of another size is stretched corner to corner over the image
        val stretched = BodyProtect.compositeBodyProtect(row(dark, dark, dark, dark, dark), row(light, light, light, light, light),
            BodyProtect.PersonMask(floatArrayOf(0f, 1f), 2, 1))
        assertEquals(dark, stretched.getPixel(0, 0))
        assertEquals(light, stretched.getPixel(4, 0))
        assertTrue(Color.red(stretched.getPixel(2, 0)) in 11..209)
        // without a mask the background stays, unless bright person pixels are to be kept
        assertSame(bg, BodyProtect.compositeBodyProtect(bg, person, BodyProtect.EMPTY_MASK))
        val kept = BodyProtect.compositeBodyProtect(bg, row(light, Color.rgb(50, 50, 50), light), BodyProtect.EMPTY_MASK, boostBrightAvoid = true)
        assertEquals(listOf(light, dark, light), (0 until 3).map { kept.getPixel(it, 0) })
        // images of different sizes are not blended
        assertSame(bg, BodyProtect.compositeBodyProtect(bg, row(light, light), BodyProtect.PersonMask(floatArrayOf(1f), 1, 1)))
    }

    @Test
    fun personParamsTakeTheScaledAutoBandsPlusManual() {
        val bg = NativeBridge.ProcessParams(exposure = 0.4f, hslBandSaturation = List(8) { 0.5f }, hslBandLightness = List(8) { -0.5f })
        assertEquals(bg, BodyProtect.personProcessParams(bg, null, 0.3f, ChromaManualAdjust.IDENTITY))

        val auto = ChromaAutoColorParams40(
            exposure = 1f,
            hslBandSaturation = List(8) { 0.8f },
            hslBandLightness = List(8) { if (it == 0) -0.6f else 0f },
        )
        val manual = ChromaManualAdjust(hslBandSaturation = List(8) { if (it == 0) 0.9f else -0.1f })
        val out = BodyProtect.personProcessParams(bg, auto, 0.5f, manual)

        // 0.8 × 0.5 + 0.9 is held at the slider's end; the other bands are 0.4 − 0.1
        assertArrayEquals(floatArrayOf(1f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f), out.hslBandSaturation.toFloatArray(), 1e-6f)
        assertArrayEquals(floatArrayOf(-0.3f, 0f, 0f, 0f, 0f, 0f, 0f, 0f), out.hslBandLightness.toFloatArray(), 1e-6f)
        assertEquals(0.4f, out.exposure)
    }

    @Test
    fun stepsRunOnlyWithTheirInputs() {
        val src = person(96, 160, 48, 25, 10, 13)
        val faces = FaceLandmarks.Detector(context).detect(src)
        val pose = BodyPose.Detector(context).detect(src)
        val params = BeautyPipeline.Params(
            skinRetouch = 0f, skinWhiten = 1f, skinRosy = 0f, neckSmooth = 0f, deoil = 0f, darkCircle = 0f,
            reshape = FaceReshape.Params(slimFace = 1f), bodySlim = BodySlim.Params(bodySlim = 1f),
        )

        // no skin alpha: no whitening, but the face is still reshaped; no person mask: no body slim
        val out = BeautyPipeline.apply(src, null, faces, pose, null, params, null)
        assertEquals(SKIN, out.getPixel(48, 20))
        assertTrue(countInRow(out, 33, SKIN) < countInRow(src, 33, SKIN))
        assertEquals(countInRow(src, 77, SHIRT), countInRow(out, 77, SHIRT))

        // two people: their poses are not matched to faces, so the bodies stay as they are
        val left = person(80, 160, 40, 25, 10, 13)
        val right = person(80, 160, 36, 30, 10, 13)
        val px = IntArray(160 * 160) { i -> val x = i % 160; val y = i / 160; if (x < 80) left.getPixel(x, y) else right.getPixel(x - 80, y) }
        val two = Bitmap.createBitmap(px, 160, 160, Bitmap.Config.ARGB_8888)
        val slimOnly = params.copy(skinWhiten = 0f, reshape = FaceReshape.Params())
        assertSame(two, ChromaBeautyEngine(context).process(two, slimOnly))
    }

    @Test
    fun parallelSlicesCoverTheRangeOnceAndPassOnFailures() {
        val hits = AtomicIntegerArray(1000)
        BeautyParallel.forRange(7, 1000) { a, b -> for (i in a until b) hits.incrementAndGet(i) }
        for (i in 0 until 1000) assertEquals(if (i < 7) 0 else 1, hits[i])

        assertThrows(RuntimeException::class.java) {
            BeautyParallel.forRange(0, 1000) { _, b -> check(b < 1000) }
        }
    }
}
